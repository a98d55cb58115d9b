/*
 * Works through the MyPlaces list. It goes to a place, marks a new one, edits it, marks another,
 * removes one and sets a waypoint, then exits and restarts to check that the changes were kept.
 * Counts are checked in both the record store and placesVector, so each action must add, change or
 * delete exactly one record. The list starts with four places, and row indexes shift as places are
 * added and removed.
 */
package net.fenvatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.TextField;

import net.fenvatro.map.Marker;

import org.junit.Test;

import stubs.Phone;

public class PlacesTest {
	@Test
	public void goMarkEditRemoveWaypointAndKeepAcrossARestart() throws Exception {
		MapMain midlet = MapPhone.start();
		Phone.command(midlet.mapScreen, "MyPlaces");
		assertEquals(4, midlet.placesList.size());
		// Row 2 is Paris; selecting it centres the map there at zoom 2.
		MapPhone.select(midlet, midlet.placesList, 2);
		assertEquals(48.86f, midlet.mapScreen.getCenterLatitude(), 0.01f);
		assertEquals(2, midlet.mapScreen.zoom);

		Phone.command(midlet.mapScreen, "MyPlaces");
		Phone.command(midlet.placesList, "Mark");
		Phone.command(midlet.locationForm, "OK");
		// Mark with an empty name is refused with a Warning; nothing is stored until a name is
		// typed and OK is pressed again.
		Phone.waitUntil(() -> Phone.current(midlet) instanceof Alert);
		assertEquals("Warning", ((Alert) Phone.current(midlet)).getTitle());
		((TextField) midlet.locationForm.get(0)).setString("Home");
		Phone.command(midlet.locationForm, "OK");
		assertEquals(5, midlet.recordStore.getNumRecords());

		Phone.command(midlet.mapScreen, "MyPlaces");
		midlet.placesList.setSelectedIndex(4, true);
		Phone.command(midlet.placesList, "Edit");
		((TextField) midlet.locationForm.get(0)).setString("San Francisco Office");
		((TextField) midlet.locationForm.get(1)).setString("2.4");
		Phone.command(midlet.locationForm, "OK");
		assertEquals("San Francisco Office", midlet.placesList.getString(4));
		assertNull(midlet.findPlace("Home"));
		assertEquals(2.4f, midlet.findPlace("San Francisco Office").lon, 0.0001f);
		// Editing rewrites the record: still five records and five places, and the old name is
		// gone.
		assertEquals(5, midlet.recordStore.getNumRecords());
		assertEquals(5, midlet.placesVector.size());
		// Mark after an edit makes a new place
		Phone.command(midlet.placesList, "Mark");
		((TextField) midlet.locationForm.get(0)).setString("Louvre");
		Phone.command(midlet.locationForm, "OK");
		assertEquals(6, midlet.recordStore.getNumRecords());

		// San Francisco goes, San Francisco Office stays
		midlet.placesList.setSelectedIndex(0, true);
		Phone.command(midlet.placesList, "Remove");
		assertEquals(5, midlet.recordStore.getNumRecords());
		// Picking a row returns to the map, so MyPlaces is opened again before the waypoint step.
		MapPhone.select(midlet, midlet.placesList, 3);
		Phone.command(midlet.mapScreen, "MyPlaces");
		// With San Francisco removed, Paris has moved up from row 2 to row 1.
		midlet.placesList.setSelectedIndex(1, true);
		Phone.command(midlet.placesList, "Set as Waypoint");
		Marker paris = midlet.findPlace("Paris");
		assertSame(paris, midlet.mapScreen.target);
		assertTrue(midlet.mapScreen.getTargetDistanceMeters() > 1000);
		Phone.paint(midlet.mapScreen);

		Phone.command(midlet.mapScreen, "Exit");
		MapMain again = MapPhone.restart(midlet);
		// Four places at start, plus Home (renamed) and Louvre, minus San Francisco, gives five.
		assertEquals(5, again.placesVector.size());
		assertEquals(2.4f, again.findPlace("San Francisco Office").lon, 0.0001f);
		assertNull(again.findPlace("San Francisco"));
	}
}
