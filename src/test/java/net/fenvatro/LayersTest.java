/*
 * Checks the map's online layers and the template the layers fill from the view. Both tests share
 * one viewer, started once in start. allInView fills the template's box tokens and requires each
 * shown marker to lie within that box; shows looks for a marker by name. More Fun rows 4, 6 and 5
 * turn on the WikiMapia, Fon and Flickr layers, and picking row 4 or 6 again turns that layer off
 * and empties the markers.
 */
package net.fenvatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import net.fenvatro.map.MapCanvas;
import net.fenvatro.map.Marker;

import org.junit.BeforeClass;
import org.junit.Test;

public class LayersTest {
	/** Each marker shown lies inside the box the view's template gives. */
	static void allInView(MapCanvas map) {
		// The four tokens come back space-separated in the order minlon, minlat, maxlon, maxlat.
		String[] box = map.fillTemplate("!minlon! !minlat! !maxlon! !maxlat!").split(" ");
		for (int i = 0; i < map.elements.size(); i++) {
			Marker m = (Marker) map.elements.elementAt(i);
			assertTrue(m.name, m.lon >= Float.parseFloat(box[0]) && m.lat >= Float.parseFloat(box[1])
					&& m.lon <= Float.parseFloat(box[2]) && m.lat <= Float.parseFloat(box[3]));
		}
	}

	static boolean shows(MapCanvas map, String name) {
		for (int i = 0; i < map.elements.size(); i++) {
			if (((Marker) map.elements.elementAt(i)).name.equals(name)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Shared by both tests, so whatever one test leaves set, such as a layer turned on, is still
	 * set when the other runs.
	 */
	static MapMain midlet;

	@BeforeClass
	public static void start() throws Exception {
		midlet = MapPhone.start();
	}

	@Test
	public void wikimapiaFlickrAndFonShowTheViewsItemsFollowTheViewAndTurnOff() throws Exception {
		MapCanvas map = midlet.mapScreen;
		map.gotoPosition(-122.41f, 37.80f, 4, false);
		MapPhone.moreFun(midlet, 4);
		MapPhone.showing(midlet, map);
		stubs.Phone.waitUntil(() -> shows(map, "Coit Tower"));
		assertEquals("WikiMapia: " + map.elements.size(), map.statusText);
		allInView(map);
		// Moving the view without picking the layer again must reload it for the new box;
		// allInView then proves no San Francisco items remain.
		map.gotoPosition(2.34f, 48.86f, 4, false);
		stubs.Phone.waitUntil(() -> shows(map, "Louvre"));
		allInView(map);
		MapPhone.moreFun(midlet, 4);
		assertEquals(0, map.elements.size());

		MapPhone.moreFun(midlet, 6);
		stubs.Phone.waitUntil(() -> ("Fon: " + map.elements.size()).equals(map.statusText) && map.elements.size() > 0);
		// Fon items carry icon type 4.
		assertEquals(4, ((Marker) map.elements.elementAt(0)).iconType);
		allInView(map);
		MapPhone.moreFun(midlet, 6);
		assertEquals(0, map.elements.size());

		MapPhone.moreFun(midlet, 5);
		stubs.Phone.waitUntil(() -> "Flickr Search: 10".equals(map.statusText));
		allInView(map);
	}

	@Test
	public void templateTokensTakeTheViewsBoxZoomAndCentre() throws Exception {
		MapCanvas map = midlet.mapScreen;
		map.gotoPosition(0f, 0f, 10, false);
		String[] t = map.fillTemplate("x1=!minlon!&y1=!minlat!&x2=!maxlon!&y2=!maxlat!&z=!zoom!&c=!lat!,!lon!").split("[&=]");
		// Expected half width in degrees: width × 1024 × 9 / 10 in integer maths, halved, at 180°
		// per 2^24 units. For a 240 px screen: 221184, halved to 110592, × 180 / 16777216 ≈
		// 1.1865°.
		float half = map.getWidth() * 1024 * 9 / 10 / 2 * 180f / (1 << 24);
		assertEquals(-half, Float.parseFloat(t[1]), 0.0001f);
		assertEquals(half, Float.parseFloat(t[5]), 0.0001f);
		// At the equator the southern edge is negative, and maxlat mirrors it.
		assertTrue("south first", Float.parseFloat(t[3]) < 0);
		assertEquals(-Float.parseFloat(t[3]), Float.parseFloat(t[7]), 0.0001f);
		// The viewer's zoom 10 fills !zoom! as 7, so the token is converted, not copied.
		assertEquals("7", t[9]);
		assertEquals("0.0,0.0", t[11]);
	}
}
