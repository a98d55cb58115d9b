/*
 * Drives the landmark screens of the BuddyLocator midlet. Landmarks in the default store are
 * listed, and their details and a map are shown. The current location is added to a separate
 * "buddylocator" store and removed again. A long list must fill the screen in one step. The first
 * landmark has coordinates and an address while the second has neither, so both detail layouts are
 * checked. Pause and resume must rebuild the map, then the options, of the same landmark.
 */
package com.dalvivik.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalvivik.location.screens.MapScreen;
import com.dalvivik.midp.gui.displays.ItemMenuCanvas;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.location.AddressInfo;
import javax.microedition.location.Landmark;
import javax.microedition.location.LandmarkStore;
import javax.microedition.location.QualifiedCoordinates;

import net.fenvatro.map.Marker;

import org.junit.Test;

import stubs.Phone;

public class LandmarksTest {
	@Test
	public void addThisLocationListDetailsMapAndRemove() throws Exception {
		BuddyLocator midlet = Steps.start();
		// A landmark with an address, kept in the phone's default store.
		AddressInfo address = new AddressInfo();
		address.setField(AddressInfo.STREET, "Karl Johans gate 1");
		address.setField(AddressInfo.POSTAL_CODE, "0154");
		address.setField(AddressInfo.CITY, "Oslo");
		// In JSR 179, getInstance(null) is the default store, and a null category adds the
		// landmark without one.
		LandmarkStore.getInstance(null).addLandmark(new Landmark("Office", "Work",
				new QualifiedCoordinates(59.9127, 10.7475, 20, 10, 10), address), null);
		// and one without coordinates, which the location API allows
		LandmarkStore.getInstance(null).addLandmark(new Landmark("Nowhere", null, null, null), null);

		// Details asked for while the list is still being read change nothing.
		Steps.choose(midlet, "Landmark list", "Select");
		// The class lock is held only around the Details command; once it is released, the list
		// below must still fill on the same screen.
		synchronized (LandmarkStore.class) {
			Phone.command(Steps.choose(midlet, "Landmark list", "Select"), "Details");
		}
		Displayable first = Steps.current(midlet);
		// Both landmarks are listed, and the current screen is still the list, not a details page.
		Phone.waitUntil(() -> Steps.rows(first).equals("Nowhere\nOffice\n"));
		// Before the first fix the details have no distance row, and no empty row to move onto.
		Displayable office = Steps.choose(midlet, "Office", "Details");
		// Seven presses of 8 go past the last row; the key must stop there without error.
		for (int i = 0; i < 7; i++) {
			Phone.key(office, Canvas.KEY_NUM8);
		}
		Phone.command(office, "Back");
		Displayable nowhere = Steps.choose(midlet, "Nowhere", "Details");
		assertEquals("No description\nN/A\nNo accuracy set\n", Steps.rows(nowhere));
		Phone.command(nowhere, "Options");
		assertTrue(Steps.choose(midlet, "See map", "Select") instanceof MapScreen);
		// Five Backs are expected to climb from the map to the main menu, where Steps.status
		// changes the mode.
		for (int i = 0; i < 5; i++) {
			Phone.command(Steps.current(midlet), "Back");
		}

		Steps.status(midlet, "Private");
		// Private starts tracking, and adding this location needs a fix first.
		Phone.waitUntil(() -> midlet.location != null);

		Steps.choose(midlet, "Landmark list", "Select");
		Steps.choose(midlet, "Add this location", "Select");
		Steps.type(midlet, "Home", "OK");
		// A latitude such as 59.9127 is 59 degrees and 54.762 minutes, that is 54 minutes 45.72
		// seconds, shown as 59°54'45"N with the seconds cut off.
		assertTrue(Steps.rows(Steps.current(midlet)).startsWith("Home\n59\u00b054'45\"N 10\u00b044'"));
		for (int i = 0; i < 3; i++) {
			Phone.key(Steps.current(midlet), Canvas.KEY_NUM8);
		}
		Steps.choose(midlet, "Home", "Add");
		// In JSR 179, getLandmarks returns null for a store with no landmarks, so this waits until
		// the named store exists and holds at least one.
		Phone.waitUntil(() -> LandmarkStore.getInstance("buddylocator") != null
				&& LandmarkStore.getInstance("buddylocator").getLandmarks() != null);
		Phone.command(Steps.current(midlet), "Back");
		Displayable list = Steps.choose(midlet, "Landmark list", "Select");
		// The list shows the default store's two landmarks followed by the newly added one.
		Phone.waitUntil(() -> Steps.rows(list).equals("Nowhere\nOffice\nHome\n"));

		// A limit of -1 keeps trailing empty strings, so the row indexes stay fixed even when the
		// last rows are blank.
		String[] details = Steps.rows(Steps.choose(midlet, "Office", "Details")).split("\n", -1);
		assertEquals("Work", details[0]);
		// Row 3 is the distance to your position, which now exists because a fix has arrived.
		assertEquals("10.0 meters", details[2]);
		assertTrue(details[3], details[3].matches("\\d+\\.\\d meters"));
		assertEquals("Karl Johans gate 1", details[5]);
		assertEquals("0154", details[6]);
		assertEquals("Oslo", details[7]);
		Phone.command(Steps.current(midlet), "Back");

		Steps.choose(midlet, "Home", "Details");
		Phone.command(Steps.current(midlet), "Options");
		// the next fix moves you, not the landmark
		MapScreen map = (MapScreen) Steps.choose(midlet, "See map", "Select");
		// Element 0 is the landmark's marker and element 1 is yours.
		Marker home = (Marker) map.elements.elementAt(0), you = (Marker) map.elements.elementAt(1);
		float homeLon = home.lon, youLon = you.lon;
		Phone.waitUntil(() -> you.lon != youLon);
		// Exact equality: the landmark's marker must not move at all when your fix changes.
		assertEquals(homeLon, home.lon, 0f);
		// a pause and resume rebuild the map, then the options, of the same landmark
		Steps.pauseAndResume(midlet);
		Phone.command(Steps.current(midlet), "Back");
		Steps.pauseAndResume(midlet);
		Steps.choose(midlet, "Remove", "Select");
		// A null result means the store is empty again, so this waits for the removal to finish.
		Phone.waitUntil(() -> LandmarkStore.getInstance("buddylocator").getLandmarks() == null);
		Phone.command(Steps.current(midlet), "Back");
		Displayable after = Steps.choose(midlet, "Landmark list", "Select");
		Phone.waitUntil(() -> Steps.rows(after).equals("Nowhere\nOffice\n"));

		// While a long list is read, the screen holds no rows or all of them, never a half-filled array.
		for (int i = 0; i < 5000; i++) {
			LandmarkStore.getInstance(null).addLandmark(new Landmark("Spot " + i, null, null, null), null);
		}
		Phone.command(Steps.current(midlet), "Back");
		ItemMenuCanvas filling = (ItemMenuCanvas) Steps.choose(midlet, "Landmark list", "Select");
		// Reads the canvas's private items array by reflection to sample its length while the list
		// is being read.
		Field rows = ItemMenuCanvas.class.getDeclaredField("items");
		rows.setAccessible(true);
		// Polls for up to 10 seconds and stops once getSelectedItem returns a row.
		for (long end = System.currentTimeMillis() + 10000;
				filling.getSelectedItem() == null && System.currentTimeMillis() < end;) {
			int shown = ((Object[]) rows.get(filling)).length;
			assertTrue(shown + " rows", shown == 0 || shown == 5002);
		}
		// The full list must be present after the loop; if the 10 seconds ran out first, this
		// fails.
		assertEquals(5002, ((Object[]) rows.get(filling)).length);
	}
}
