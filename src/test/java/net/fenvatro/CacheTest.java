/*
 * Exercises MapMain's tile cache through TileImage's static state. A tile whose first reply is not
 * an image gets fetched again, and the help and about forms open. Tiles are written to the record
 * store and to cache files, and the least recent image is dropped once past the visible limit.
 * With the network off, tiles are read back first from the record store and then from files, and
 * finally the cache is cleared. Every step shares TileImage's statics, so each change to its flags
 * or buffer size must come in the order that the following waits rely on.
 */
package net.fenvatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import net.fenvatro.map.TileImage;

import org.junit.Test;

import stubs.HttpStandIn;
import stubs.Launcher;
import stubs.Phone;
import stubs.TileServer;

public class CacheTest {
	@Test
	public void helpAboutAndTilesStoredInRmsAndFilesReadBackThenCleared() throws Exception {
		MapMain midlet = MapPhone.start();
		// a tile whose first answer is no image is dropped and fetched again, not kept blank
		boolean[] busy = { false };
		// busy is an array so the lambda can change it; only the first request for that tile gets
		// the non-image reply, and every later request goes to TileServer.
		HttpStandIn.route("mt.google.com/mt", exchange -> {
			if (!busy[0] && exchange.getRequestURI().getRawQuery().endsWith("&x=1&y=0&zoom=16")) {
				busy[0] = true;
				HttpStandIn.reply(exchange, 200, "image/png", "busy, try again");
			} else {
				new TileServer().handle(exchange);
			}
		});
		Phone.waitUntil(() -> TileImage.getTile(256, 0, 16, 0, 256).m_ima != null);
		assertTrue(busy[0]);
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
		// Deleting the file first means the later length check can only pass on a new write.
		file.delete();
		Phone.key(midlet.mapScreen, '5');
		Phone.waitUntil(() -> TileImage.getTile(0, 0, 17, 1, 256).m_recordId != -1);
		assertTrue(file.length() > 0);

		// more images than the visible limit: the least recent one, not the view's, drops its image and stays listed
		new File(Launcher.FILES, "cache/0-0-16-1-256").delete();
		TileImage older = TileImage.getTile(0, 0, 16, 1, 256);
		Phone.waitUntil(() -> older.m_recordId != -1);
		TileImage.getTile(0, 0, 17, 1, 256);
		int visible = TileImage.m_nbImaVis;
		TileImage.setVisibleCount(1);
		Phone.waitUntil(() -> older.m_ima == null);
		assertSame(older, TileImage.getTile(0, 0, 16, 1, 256));
		TileImage.setVisibleCount(visible);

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
		// More-function 9 removes the CacheRMS record store, so its name is no longer listed.
		assertFalse(Arrays.asList(RecordStore.listRecordStores()).contains("CacheRMS"));
	}
}
