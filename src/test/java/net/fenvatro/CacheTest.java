package net.fenvatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import net.fenvatro.map.TileImage;

import org.junit.Test;

import stubs.Launcher;
import stubs.Phone;

public class CacheTest {
	@Test
	public void helpAboutAndTilesStoredInRmsAndFilesReadBackThenCleared() throws Exception {
		MapMain midlet = MapPhone.start();
		MapPhone.moreFun(midlet, 7);
		assertEquals("Help", midlet.infoForm.getTitle());
		Phone.command(midlet.infoForm, "Cancel");
		MapPhone.moreFun(midlet, 8);
		Form about = midlet.infoForm;
		assertTrue(((StringItem) about.get(0)).getText().endsWith("Ver:1.0.0\n"));

		Phone.command(midlet.mapScreen, "Param");
		((ChoiceGroup) midlet.optionsForm.get(0)).setSelectedIndex(4, true);
		((ChoiceGroup) midlet.optionsForm.get(0)).setSelectedIndex(7, true);
		Phone.command(midlet.optionsForm, "OK");
		File file = new File(Launcher.FILES, "cache/0-0-17-1-256");
		file.delete();
		Phone.key(midlet.mapScreen, '5');
		Phone.waitUntil(() -> TileImage.getTile(0, 0, 17, 1, 256).m_recordId != -1);
		assertTrue(file.length() > 0);

		// no network from here: tiles come from the record store, then from the file
		TileImage.securityError = true;
		TileImage.m_fileSystem = false;
		TileImage.setBufferSize(0);
		TileImage.setBufferSize(12);
		TileImage.loadRecordIndex();
		Phone.waitUntil(() -> TileImage.getTile(0, 0, 17, 1, 256).m_state == 3);
		TileImage.m_fileSystem = true;
		TileImage.m_rmsEnabled = false;
		TileImage.setBufferSize(0);
		TileImage.setBufferSize(12);
		Phone.waitUntil(() -> "Create from File".equals(TileImage.getTile(0, 0, 17, 1, 256).status));

		TileImage.m_rmsEnabled = true;
		MapPhone.moreFun(midlet, 9);
		assertFalse(Arrays.asList(RecordStore.listRecordStores()).contains("CacheRMS"));
	}
}
