/*
 * Exercises the Location API tracking method. With the tracker class file moved aside, choosing
 * Private or Public must leave the mode Offline and the position provider stopped. With the file
 * restored, Private follows a replayed walk, and Offline resets the position row. The class file
 * is renamed on disk rather than replaced in code, and the finally block moves it back so later
 * loads can find it.
 */
package com.dalvivik.buddylocator2;

import static com.dalvivik.buddylocator2.BuddiesTest.select;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.dalvivik.buddylocator2.remote.PositionProvider;
import com.dalvivik.location.LocationFormatter;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;

import stubs.Phone;

public class LocationApiTest {
	@Test
	public void privateFollowsTheReplayedWalk() throws Exception {
		MIDlet midlet = BuddiesTest.start();
		List menu = (List) Phone.current(midlet);
		// Selects the Location API method in settings before any mode change.
		BluetoothTest.useMethod(midlet, "Location API (JSR 179)", false);

		// a phone on which the tracker class fails to load: Private and Public stay offline
		Settings settings = (Settings) Phone.call(midlet, "getSettings");
		settings.setEmail("username");
		settings.setPassword("password");
		// Resolves the compiled tracker on the classpath to a file path so it can be renamed,
		// which needs the classes to sit on disk as separate files.
		Path tracker = Path.of(BuddyLocator2.class.getResource("tracker/providers/LocationApiTracker.class").toURI());
		Path hidden = tracker.resolveSibling("LocationApiTracker.hidden");
		Files.move(tracker, hidden);
		try {
			for (String status : new String[] {"Private", "Public"}) {
				select(midlet, "Mode: Offline");
				select(midlet, status);
				Phone.waitUntil(() -> Phone.current(midlet) == menu);
				assertEquals("Mode: Offline", menu.getString(0));
			}
		} finally {
			Files.move(hidden, tracker);
		}
		// Reads the private field by reflection to check that the failed starts left the provider
		// stopped.
		Field provider = BuddyLocator2.class.getDeclaredField("positionProvider");
		provider.setAccessible(true);
		assertFalse(((PositionProvider) provider.get(midlet)).isRunning());

		select(midlet, "Mode: Offline");
		assertEquals(menu, select(midlet, "Private"));
		// the position row shows the walk's first two fixes in turn: 5954.7620N 01044.7660E, then 01044.7875E
		Phone.waitUntil(() -> menu.getString(1).equals(LocationFormatter.formatCoordinates(59.9127, 10.7461)));
		Phone.waitUntil(() -> menu.getString(1).equals(LocationFormatter.formatCoordinates(59.9127, 10.746458)));

		select(midlet, "Mode: Private");
		select(midlet, "Offline");
		// Offline is expected to put text starting with "(" back in the position row in place of
		// coordinates.
		Phone.waitUntil(() -> menu.getString(1).startsWith("("));
	}
}
