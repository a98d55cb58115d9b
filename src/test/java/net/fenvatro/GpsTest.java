/*
 * Turns the GPS on and off with the map's command and checks what the display shows. With the NMEA
 * replay property cleared, the location provider cannot start, so tracking stays off and the error
 * code is OUT_OF_SERVICE. The property is restored before the second try. Once a fix arrives, the
 * test checks position, altitude, speed, bearing and the satellite list, requires the map to
 * follow the anchor, and paints each Map/Compass mode. The last toggle must stop all updates.
 */
package net.fenvatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.location.LocationProvider;

import net.fenvatro.map.tools.GpsDisplay;
import net.fenvatro.map.tools.SatelliteInfo;

import org.junit.Test;

import stubs.Phone;

public class GpsTest {
	@Test
	public void gpsOnShowsThePositionDashboardAndSatellitesGpsOffStops() throws Exception {
		MapMain midlet = MapPhone.start();
		GpsDisplay map = midlet.mapScreen;
		// with no walk to replay, the location API fails: nothing starts, the satellite view says why
		String walk = System.clearProperty("stubs.location.nmea");
		Phone.command(map, "GPS On/Off");
		assertFalse(midlet.isTracking());
		assertEquals(LocationProvider.OUT_OF_SERVICE, map.errorCode);
		System.setProperty("stubs.location.nmea", walk);

		Phone.command(map, "GPS On/Off");
		Phone.waitUntil(() -> map.anchor != null && map.anchor.hasFix);
		assertTrue(midlet.isTracking() && map.gpsEnabled);
		// the walk's first fixes: 59°54.7620'N, 10°44.77'E, 12-13 m, 7.78 knots due east
		assertEquals(59.9127, map.latitude, 0.0001);
		assertEquals(10.747, map.longitude, 0.002);
		assertEquals(12.5, map.altitude, 0.6);
		// 7.78 knots × 1.852 = 14.41 km/h, so speed is held in km/h.
		assertEquals(14.4, map.speed, 0.01);
		assertEquals(90, map.bearing, 0);
		assertTrue(map.satellites.count >= 8);
		SatelliteInfo first = map.satellites.satellites[0];
		assertEquals("3 67 112 44", first.prn + " " + first.elevation + " " + first.azimuth + " " + first.snr);
		// The map recentres on the fix on its own, so the test waits for the centre and the anchor
		// to match before painting.
		Phone.waitUntil(() -> map.centerX == map.anchor.originX && map.centerY == map.anchor.originY);
		Phone.paint(map);

		Phone.command(map, "Map/Compass");
		assertEquals(1, map.mode);
		Phone.paint(map);
		Phone.command(map, "Map/Compass");
		assertEquals(2, map.mode);
		Phone.paint(map);

		Phone.command(map, "GPS On/Off");
		assertFalse(midlet.isTracking() || map.gpsEnabled);
		// The pause gives any pending update time to arrive; gpsEnabled must still be false
		// afterwards.
		Thread.sleep(1500);
		assertFalse("no more updates", map.gpsEnabled);
	}
}
