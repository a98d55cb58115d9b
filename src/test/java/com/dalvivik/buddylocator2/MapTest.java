/*
 * Checks the buddy map. It opens with one marker for a buddy and one for you, centred on your last
 * fix, and moves your marker on the next fix. Number keys change zoom, satellite view and map
 * provider, and Back returns to the main menu. Positions reach the midlet through onProviderEvent
 * calls, in the same form a tracker would send them.
 */
package com.dalvivik.buddylocator2;

import static com.dalvivik.buddylocator2.BuddiesTest.select;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalvivik.buddylocator2.screens.BuddyMapCanvas;
import com.dalvivik.buddylocator2.tracker.ProviderEvent;

import javax.microedition.midlet.MIDlet;

import net.fenvatro.map.MapCanvas;
import net.fenvatro.map.Marker;

import org.junit.Test;

import stubs.Phone;

public class MapTest {
	@Test
	public void showsYouAndYourBuddiesFollowsYouAndTakesTheHelpKeys() throws Exception {
		MIDlet midlet = BuddiesTest.start();
		Phone.call(midlet, "addBuddy", "ann@buddies.example");
		Buddy ann = ((Buddy[]) Phone.call(midlet, "getBuddies"))[0];
		ann.setLatitude(59.92);
		ann.setLongitude(10.76);
		Phone.call(midlet, "onProviderEvent", new ProviderEvent(59.91, 10.75, 10));

		BuddyMapCanvas map = (BuddyMapCanvas) select(midlet, "Map");
		// There are two markers, the buddy and you; the code below relies on the You marker
		// sitting at index 1.
		assertEquals(2, map.elements.size());
		assertEquals(59.91f, map.getCenterLatitude(), 0.001f);
		Phone.call(midlet, "onProviderEvent", new ProviderEvent(59.915, 10.75, 10));
		Marker you = (Marker) map.elements.elementAt(1);
		assertEquals("You", you.name);
		assertEquals(59.915f, you.lat, 0.0001f);
		Phone.paint(map);

		int zoom = map.zoom;
		// After key 1 the zoom is one higher; after 3 and then 5 it is back at the start value, so
		// that pair nets one step down.
		Phone.key(map, '1');
		assertEquals(zoom + 1, map.zoom);
		Phone.key(map, '3');
		Phone.key(map, '5');
		assertEquals(zoom, map.zoom);
		// A further 5 is expected to switch on satellite mode rather than change the zoom.
		Phone.key(map, '5');
		assertTrue(map.satelliteMode);
		Phone.key(map, '0');
		// getProvider is static, so key 0 changes the provider for every MapCanvas, not just this
		// one.
		assertEquals(1, MapCanvas.getProvider());
		Phone.paint(map);

		Phone.command(map, "Back");
		Phone.waitUntil(() -> "BuddyLocator 2".equals(Phone.current(midlet).getTitle()));
	}
}
