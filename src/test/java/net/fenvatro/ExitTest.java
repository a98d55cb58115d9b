/*
 * Sets a view, switches provider with two presses of key '0', grows the tile buffer to 22 and
 * exits, then waits until the settings hold provider 2 and buffer 22. It resets the MapCanvas and
 * TileImage statics to the values a fresh start has. After a restart, the view, satellite mode,
 * provider and tile count all come back from the settings.
 */
package net.fenvatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import net.fenvatro.map.MapCanvas;
import net.fenvatro.map.TileImage;

import org.junit.Test;

import stubs.Phone;

public class ExitTest {
	@Test
	public void exitKeepsPositionProviderAndBufferSizeForTheNextStart() throws Exception {
		MapMain midlet = MapPhone.start();
		midlet.mapScreen.gotoPosition(-74.04f, 40.69f, 5, true);
		Phone.key(midlet.mapScreen, '0');
		Phone.key(midlet.mapScreen, '0');
		midlet.mapScreen.ensureBufferSize(22);
		Phone.command(midlet.mapScreen, "Exit");
		Phone.waitUntil(() -> midlet.settings.get("curSat", 0) == 2 && midlet.settings.get("bufferSize", 0) == 22);

		// a fresh phone: the view and buffer as a new start has them
		MapCanvas.setProvider(0);
		TileImage.setBufferSize(20);
		MapMain again = MapPhone.restart(midlet);
		assertEquals(-74.04f, again.mapScreen.getCenterLongitude(), 0.001f);
		assertEquals(40.69f, again.mapScreen.getCenterLatitude(), 0.001f);
		assertEquals(5, again.mapScreen.zoom);
		assertTrue(again.mapScreen.satelliteMode);
		assertEquals(2, MapCanvas.getProvider());
		assertEquals(22, MapCanvas.getTileCount());
	}
}
