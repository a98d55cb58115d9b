/*
 * Checks two route helpers. decodePolyline returns map y and x interleaved, so each pair converts
 * back to latitude then longitude. resolveLocation turns "here" into the map centre, or into the
 * anchor's position once one is set; it turns a known place name into "lat,lon" and returns any
 * other text unchanged, spaces included.
 */
package net.fenvatro;

import static org.junit.Assert.assertEquals;

import net.fenvatro.map.MapCanvas;

import org.junit.Test;

public class RouteRulesTest {
	@Test
	public void polylineDecodesToLatitudeLongitudePairsAsMapYX() throws Exception {
		// the example of the encoded polyline format: (38.5, -120.2), (40.7, -120.95), (43.252, -126.453)
		int[] path = MapMain.decodePolyline("_p~iF~ps|U_ulLnnqC_mqNvxq`@");
		float[] expected = { 38.5f, -120.2f, 40.7f, -120.95f, 43.252f, -126.453f };
		// Three points give six ints, y then x for each.
		assertEquals(6, path.length);
		for (int i = 0; i < 6; i += 2) {
			assertEquals(expected[i], MapCanvas.yToLat(path[i]), 0.0001f);
			assertEquals(expected[i + 1], MapCanvas.xToLon(path[i + 1]), 0.0001f);
		}
	}

	@Test
	public void resolveLocationTurnsHereAndPlaceNamesIntoLatLonAndLeavesTheRest() throws Exception {
		MapMain midlet = MapPhone.start();
		midlet.mapScreen.gotoPosition(10.5f, 59.9f, 3, false);
		String[] center = midlet.resolveLocation(" here ").split(",");
		assertEquals(59.9f, Float.parseFloat(center[0]), 0.0001f);
		assertEquals(10.5f, Float.parseFloat(center[1]), 0.0001f);

		// Once the map has an anchor, "here" resolves to the anchor instead of the centre.
		LocationMarker anchor = new LocationMarker(midlet.mapScreen);
		anchor.originX = MapCanvas.lonToX(-0.1f);
		anchor.originY = MapCanvas.latToY(51.5f);
		midlet.mapScreen.anchor = anchor;
		String[] here = midlet.resolveLocation("here").split(",");
		assertEquals(51.5f, Float.parseFloat(here[0]), 0.0001f);
		assertEquals(-0.1f, Float.parseFloat(here[1]), 0.0001f);

		assertEquals("48.863953,2.32554", midlet.resolveLocation("Paris"));
		// Unknown text comes back untrimmed, while " here " above was matched despite its spaces.
		assertEquals(" 1 Market St ", midlet.resolveLocation(" 1 Market St "));
	}
}
