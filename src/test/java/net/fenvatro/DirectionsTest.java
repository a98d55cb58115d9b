/*
 * Covers three ways into MapMain's directions. The first uses the form's default From and To
 * addresses. The second copies a place's address into the form through From Here... in My Places
 * and To Here... in the place's details. The third asks from "here" to a saved place's name. Each
 * answered route gives a three-step SegmentScreen, source and target markers at the head of the
 * map's elements, and an overlay path. Map and Show direction switch between the steps and the
 * map.
 */
package net.fenvatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;

import net.fenvatro.map.MapCanvas;
import net.fenvatro.map.Marker;
import net.fenvatro.map.extra.SegmentScreen;

import org.junit.Test;

import stubs.Phone;

public class DirectionsTest {
	@Test
	public void addressHereAndPlaceNameGiveTheRouteMarkersTargetAndSteps() throws Exception {
		MapMain midlet = MapPhone.start();
		MapCanvas map = midlet.mapScreen;
		// From and To as addresses (the form's first values)
		Phone.command(map, "Directions");
		Phone.command(midlet.directionsForm, "OK");
		// the steps list opens as the steps start coming; the reply is read once all three are in
		Phone.waitUntil(() -> Phone.current(midlet) == midlet.segmentScreen && midlet.segmentScreen.size() == 3);
		SegmentScreen steps = midlet.segmentScreen;
		assertTrue(steps.getString(0).startsWith("Head west ("));
		assertEquals("Arrive at California Street Office, 500 California St, San Francisco (0 m)", steps.getString(2));
		Marker source = (Marker) map.elements.elementAt(0);
		Marker destination = (Marker) map.elements.elementAt(1);
		assertEquals("Ferry Building Market, 1 Market St, San Francisco", source.description);
		assertSame(destination, map.target);
		assertEquals(37.7932f, destination.lat, 0.0001f);
		// Even indices of overlayPath are y and odd ones x, so six ints make three points, read
		// back with yToLat and xToLon.
		int[] path = map.overlayPath;
		assertEquals(6, path.length);
		assertEquals(-122.3937f, MapCanvas.xToLon(path[1]), 0.0001f);
		assertEquals(-122.4027f, MapCanvas.xToLon(path[5]), 0.0001f);
		assertEquals(37.7932f, MapCanvas.yToLat(path[4]), 0.0001f);
		Phone.paint(map);

		Phone.command(steps, "Map");
		MapPhone.showing(midlet, map);
		Phone.command(map, "Show direction");
		MapPhone.showing(midlet, steps);

		// From Here... from My Places, To Here... from the place's details
		Marker paris = midlet.findPlace("Paris");
		paris.address = "Jardin des Tuileries, Paris";
		Phone.command(map, "MyPlaces");
		// Row 2 is the Paris place whose address was just set, so From Here... copies that address
		// into field 0.
		midlet.placesList.setSelectedIndex(2, true);
		Phone.command(midlet.placesList, "From Here...");
		MapPhone.showing(midlet, midlet.directionsForm);
		assertEquals("Jardin des Tuileries, Paris", FindTest.field(midlet.directionsForm, 0).getString());
		Phone.command(midlet.directionsForm, "Cancel");
		Phone.command(map, "MyPlaces");
		MapPhone.select(midlet, midlet.placesList, 2);
		map.pointerPressed(map.width / 2, map.height / 2);
		Phone.key(map, map.getKeyCode(Canvas.FIRE));
		MapPhone.showing(midlet, midlet.placeForm);
		Phone.command(midlet.placeForm, "To Here...");
		Form form = midlet.directionsForm;
		MapPhone.showing(midlet, form);
		assertEquals("Jardin des Tuileries, Paris", FindTest.field(form, 2).getString());

		// from "here" (the view over Paris) to a saved place's name
		FindTest.field(form, 0).setString("here");
		FindTest.field(form, 2).setString("SatueOfLiberty");
		Phone.command(form, "OK");
		Phone.waitUntil(() -> midlet.segmentScreen != steps && Phone.current(midlet) == midlet.segmentScreen
				&& midlet.segmentScreen.size() == 3);
		source = (Marker) map.elements.elementAt(0);
		assertEquals(48.864f, source.lat, 0.001f);
		assertEquals(2.3255f, source.lon, 0.001f);
		assertEquals(-74.04505f, map.target.lon, 0.0001f);
		assertTrue(midlet.segmentScreen.getString(0).startsWith("Head west (5"));
	}
}
