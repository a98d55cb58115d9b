/*
 * Records a GPS track and checks what is kept. The '*' then '4' key pair starts recording, '*' '5'
 * pauses and resumes, and '*' '4' stops. The test then checks the first point, the track's row in
 * Tracks and the record written to the Tracks store. samplingInterval is set to 1 so points are
 * taken quickly, and the waits watch LocationInfo.savedCount.
 */
package net.fenvatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import net.fenvatro.map.LocationInfo;
import net.fenvatro.map.MapCanvas;
import net.fenvatro.map.tools.GpsDisplay;

import org.junit.Test;

import stubs.Phone;

public class RecordTest {
	@Test
	public void starFourRecordsCountsPausesAndStopsIntoTheTracksList() throws Exception {
		MapMain midlet = MapPhone.start();
		GpsDisplay map = midlet.mapScreen;
		LocationInfo.samplingInterval = 1;
		Phone.command(map, "GPS On/Off");
		Phone.waitUntil(() -> map.gpsEnabled);
		Phone.key(map, '*');
		Phone.key(map, '4');
		assertTrue(map.recording);
		LocationInfo track = map.savedRoute;
		Phone.waitUntil(() -> LocationInfo.savedCount == 2);
		Phone.paint(map);

		// '5' pauses: the fixes add no points until it is pressed again
		Phone.key(map, '*');
		Phone.key(map, '5');
		// The short sleep lets a fix already in progress land before the count is taken; the
		// longer one must then add no points.
		Thread.sleep(200);
		int paused = track.pointCount;
		Thread.sleep(2000);
		assertEquals(paused, track.pointCount);
		Phone.key(map, '*');
		Phone.key(map, '5');
		Phone.waitUntil(() -> LocationInfo.savedCount == paused + 1);

		Phone.key(map, '*');
		Phone.key(map, '4');
		assertFalse(map.recording);
		int points = track.pointCount;
		// Path points alternate y then x, so index 0 converts to latitude and index 1 to
		// longitude.
		assertEquals(59.91, MapCanvas.yToLat(track.getPathPoints()[0]), 0.01);
		assertEquals(10.75, MapCanvas.xToLon(track.getPathPoints()[1]), 0.01);
		Phone.command(map, "Tracks");
		MapPhone.showing(midlet, midlet.trackManager);
		// The track's row is found by its index in LocationInfo.all.
		assertEquals(" " + points + " 0 pt", midlet.trackManager.getString(LocationInfo.all.indexOf(track)));
		// and kept in the store: name, time, no waypoints, the points
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(RecordStore.openRecordStore("Tracks", false).getRecord(1)));
		in.readUTF();
		in.readLong();
		assertEquals(0, in.readInt());
		assertEquals(points, in.readInt());
	}
}
