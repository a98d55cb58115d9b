/*
 * Opens the map from BuddyLocator's main menu with status Public and checks your marker and a
 * buddy's marker as fixes arrive. The slow receiver is set up before going Public, so the map
 * opens before any fix reaches it. The test then feeds a first GGA sentence and waits until your
 * marker holds the first real fix's longitude. It waits once more for the next fix to move both
 * the marker and the map centre.
 */
package com.dalvivik.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalvivik.location.screens.MapScreen;

import java.nio.file.Path;

import net.fenvatro.map.MapCanvas;
import net.fenvatro.map.Marker;

import org.junit.Test;

import stubs.Phone;

public class MapTest {
	@Test
	public void youAndYourBuddiesOnTheMapRecentredAsYouMove() throws Exception {
		BuddyLocator midlet = Steps.start();
		// the receiver starts once the map is open, with a fix that has no coordinates yet
		Path gps = Steps.slowGps();
		Steps.status(midlet, "Public");
		// Buddies are enabled only after a Public exchange, so this wait comes before the map is
		// opened.
		Phone.waitUntil(() -> ((Place) midlet.buddies.elementAt(0)).isEnabled());

		MapScreen map = (MapScreen) Steps.choose(midlet, "Map", "Select");
		assertEquals(4, map.elements.size());
		Marker you = (Marker) map.elements.elementAt(0);
		assertTrue(you.name.startsWith("You\n"));
		assertTrue(((Marker) map.elements.elementAt(1)).name.startsWith("Anna\nHappy\nOffice"));
		Phone.paint(map);
		Steps.startGps(gps, "$GPGGA,115955.00,,,,,1,04,2.0,,M,,M,,*6D\r\n");
		Phone.waitUntil(() -> midlet.location != null
				&& you.lon == (float) midlet.location.getQualifiedCoordinates().getLongitude());

		// The next fix moves you 20 m east, and the map centre with you.
		float before = you.lon;
		Phone.waitUntil(() -> you.lon != before);
		assertEquals((float) midlet.location.getQualifiedCoordinates().getLongitude(), you.lon, 0f);
		Phone.waitUntil(() -> MapCanvas.lonToX(you.lon) == map.centerX && MapCanvas.latToY(you.lat) == map.centerY);

		Phone.command(map, "Back");
		assertEquals(midlet.listDisplay, Steps.current(midlet));
	}
}
