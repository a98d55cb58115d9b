/*
 * Flips every checkbox of the options form, sets the buffer gauge to 15 and presses OK. It then
 * checks each flag twice: in the viewer's live fields, gathered by OptionValues in form order, and
 * in the stored settings under keys listed in the same order. A gauge value of 15 gives a tile
 * count of 25, both applied and stored. Then it checks the Debug text and repeats OK with isCldc11
 * off, which must keep the count.
 */
package net.fenvatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Gauge;

import net.fenvatro.map.MapCanvas;
import net.fenvatro.map.TileImage;
import net.fenvatro.util.ImageUtils;
import net.fenvatro.util.Settings;

import org.junit.Test;

import stubs.Phone;

public class OptionsTest {
	@Test
	public void eachOptionAndTheBufferSizeApplyAndAreStoredAndDebugShowsItsText() throws Exception {
		MapMain midlet = MapPhone.start();
		Phone.command(midlet.mapScreen, "Param");
		ChoiceGroup options = (ChoiceGroup) midlet.optionsForm.get(0);
		boolean[] flags = new boolean[options.size()];
		options.getSelectedFlags(flags);
		for (int i = 0; i < flags.length; i++) {
			options.setSelectedIndex(i, !flags[i]);
		}
		((Gauge) midlet.optionsForm.get(1)).setValue(15);
		Phone.command(midlet.optionsForm, "OK");

		OptionValues shown = new OptionValues(midlet);
		Settings stored = Settings.open(midlet, "GPS Recorder");
		String[] keys = { "drawLatLon", "displayCross", "displayScale", "useProxy", "useRMS", "useBlueTooth",
				"useResampledImages", "useFileAPI", "drawKbUsage", "useNavizon" };
		for (int i = 0; i < flags.length; i++) {
			assertEquals(keys[i], !flags[i], shown.values[i]);
			// The default passed is the old flag, so a missing key fails the check instead of
			// passing by chance.
			assertEquals(keys[i], !flags[i], stored.get(keys[i], flags[i]));
		}
		assertEquals(25, MapCanvas.getTileCount());
		assertEquals(25, stored.get("bufferSize", 0));

		Phone.command(midlet.mapScreen, "Param");
		Phone.command(midlet.optionsForm, "Debug");
		MapPhone.showing(midlet, MapMain.debugBox);
		assertTrue(MapMain.debugBox.getString().indexOf("179 enabeld:true") >= 0);
		assertTrue(MapMain.debugBox.getString().indexOf("Total: ") >= 0);

		// a restricted device asks for the tile count in a text field; OK keeps it
		ImageUtils.isCldc11 = false;
		Phone.command(midlet.mapScreen, "Param");
		Phone.command(midlet.optionsForm, "OK");
		// isCldc11 is static, so it is restored at once to leave the usual path for any code that
		// runs afterwards.
		ImageUtils.isCldc11 = true;
		assertEquals(25, MapCanvas.getTileCount());
	}

	/** The options as the viewer holds them, in the order of the form. */
	static class OptionValues {
		/**
		 * One entry per form row, so index i matches checkbox i and keys[i].
		 */
		boolean[] values;

		OptionValues(MapMain m) {
			MapCanvas c = m.mapScreen;
			values = new boolean[] { c.showLatLon, c.showCrosshair, c.showScaleBar, MapCanvas.isHighDensity(),
					TileImage.m_rmsEnabled, m.bluetoothEnabled, c.allowFallbackTiles, TileImage.m_fileSystem,
					c.showHeapUsage, MapMain.navizonEnabled };
		}
	}
}
