/*
 * Imports the test track, opens the camera as more-function 0 and captures a picture. It then
 * checks that a new Photo marker sits last among the map's elements, at the map's centre
 * longitude, with a 160-pixel-wide image. The track's own marker list still holds its two
 * waypoints.
 */
package net.fenvatro;

import static org.junit.Assert.assertEquals;

import net.fenvatro.map.LocationInfo;
import net.fenvatro.map.Marker;

import org.junit.Test;

import stubs.Phone;

public class CameraTest {
	@Test
	public void takePictureCapturesAPhotoPlaceAtTheMapCenter() throws Exception {
		MapMain midlet = MapPhone.start();
		Phone.command(midlet.mapScreen, "Tracks");
		LocationInfo track = TracksTest.importTestData(midlet);
		Phone.waitUntil(() -> track.markers.equals(midlet.mapScreen.elements));
		MapPhone.moreFun(midlet, 0);
		MapPhone.showing(midlet, midlet.pictureScreen);
		Phone.command(midlet.pictureScreen, "Capture");
		MapPhone.showing(midlet, midlet.mapScreen);
		Marker photo = (Marker) midlet.mapScreen.elements.lastElement();
		assertEquals("Photo", photo.name);
		assertEquals(midlet.mapScreen.getCenterLongitude(), photo.lon, 0.0001);
		assertEquals(160, photo.photo.getWidth());
		assertEquals("the shown track keeps its own waypoints", 2, track.markers.size());
	}
}
