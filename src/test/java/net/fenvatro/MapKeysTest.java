/*
 * Presses keys and commands on the map at zoom 10 over Paris and checks each effect. An arrow
 * pans, '3' previews a zoom that FIRE confirms, and '1' zooms back. '5', '0' and '#' switch
 * satellite mode, the tile provider and the scale bar, and three Map/Compass commands bring the
 * mode back to 0. Last, it waits for the satellite tile under the centre to load, then paints the
 * map.
 */
package net.fenvatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import net.fenvatro.map.MapCanvas;
import net.fenvatro.map.TileImage;
import net.fenvatro.map.tools.GpsDisplay;

import org.junit.Test;

import stubs.Phone;

public class MapKeysTest {
	@Test
	public void arrowsPanKeysZoomSwitchLayersAndTilesAreDrawn() throws Exception {
		MapMain midlet = MapPhone.start();
		GpsDisplay map = midlet.mapScreen;
		map.gotoPosition(2.3f, 48.8f, 10, false);
		int x = map.centerX;
		Phone.key(map, map.getKeyCode(Canvas.RIGHT));
		// Coordinates carry 10 fractional bits, so one RIGHT press moves the centre by 20 << 10 =
		// 20480 units.
		assertEquals(x + (20 << 10), map.centerX);

		Phone.key(map, '3');
		assertEquals("the preview only", 10, map.zoom);
		Phone.key(map, map.getKeyCode(Canvas.FIRE));
		assertEquals(9, map.zoom);
		Phone.key(map, '1');
		assertEquals(10, map.zoom);

		Phone.key(map, '5');
		assertTrue(map.satelliteMode);
		Phone.key(map, '0');
		assertEquals(1, MapCanvas.getProvider());
		boolean scale = map.showScaleBar;
		Phone.key(map, '#');
		assertEquals(!scale, map.showScaleBar);

		Phone.command(map, "Map/Compass");
		assertEquals(1, map.mode);
		Phone.command(map, "Map/Compass");
		Phone.command(map, "Map/Compass");
		assertEquals(0, map.mode);

		// VirtualEarth satellite (slot 3) tile under the center, fetched from the stand-in
		int size = MapCanvas.tileSize;
		int tx = map.centerX >> 10, ty = map.centerY >> 10;
		// Tiles start at multiples of tileSize, so tx − tx % size is the tile's left edge; with
		// size 256 and tx 1000 that is 1000 − 232 = 768.
		TileImage tile = TileImage.getTile(tx - tx % size, ty - ty % size, 10, 3, size);
		Phone.waitUntil(() -> tile.m_state == 3);
		// A 1-pixel-wide image does not count as the loaded tile.
		assertFalse(tile.m_ima.getWidth() == 1);
		Phone.paint(map);
	}
}
