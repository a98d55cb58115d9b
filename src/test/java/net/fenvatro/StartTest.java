/*
 * Starts the midlet in the headless phone and follows its first screens. A registration alert
 * stores Id 1 in the settings, and after OK the map screen shows in mode 0 with four places, San
 * Francisco first. The test then waits for tile (0, 0, 17, 0, 256) to reach state 3 with an image
 * and checks that a painted map pixel is not white.
 */
package net.fenvatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;

import net.fenvatro.map.MapCanvas;
import net.fenvatro.map.Marker;
import net.fenvatro.map.TileImage;

import org.junit.Test;

import stubs.Phone;

public class StartTest {
	@Test
	public void registrationAlertThenTheMapWithTilesAndTheFourDefaultPlaces() throws Exception {
		MapMain midlet = (MapMain) Phone.start(MapMain.class.getName());
		Alert alert = (Alert) Phone.current(midlet);
		// The alert is already current, but its text is polled because it can change after the
		// alert first shows.
		Phone.waitUntil(() -> "Registered as phone 1".equals(alert.getString()));
		assertEquals(1, midlet.settings.getInt("Id", -1));
		Phone.command(alert, "OK");
		Phone.waitUntil(() -> Phone.current(midlet) == midlet.mapScreen);
		MapCanvas map = (MapCanvas) Phone.current(midlet);
		assertEquals(0, ((net.fenvatro.map.tools.GpsDisplay) map).mode);
		assertEquals(4, midlet.placesVector.size());
		assertEquals("San Francisco", ((Marker) midlet.placesVector.elementAt(0)).name);
		Phone.waitUntil(() -> TileImage.getTile(0, 0, 17, 0, 256).m_state == 3);
		assertNotNull(TileImage.getTile(0, 0, 17, 0, 256).m_ima);
		int[] pixel = new int[1];
		// Reads pixel (60, 150) of a fresh paint of the map screen. The mask drops alpha, so only
		// the colour is compared with white.
		Phone.paint(map).getRGB(pixel, 0, 1, 60, 150, 1, 1);
		assertTrue("a drawn tile, not the red-crossed empty one", (pixel[0] & 0xffffff) != 0xffffff);
	}
}
