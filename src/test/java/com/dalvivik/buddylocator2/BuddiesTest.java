/*
 * Tests the buddy locator on the Phone test harness. start launches the MIDlet and waits for its
 * main menu; select fires a list row the way the fire key does and returns the screen that
 * follows. The test adds a buddy and checks the empty-name alert, the lower-cased name, the
 * details rows and the map's centre. It then restarts, removes the buddy, and reads a new
 * BuddyStore after each step to check what was kept.
 */
package com.dalvivik.buddylocator2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalvivik.buddylocator2.screens.BuddyMapCanvas;
import com.dalvivik.buddylocator2.store.BuddyStore;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;

import stubs.Phone;

public class BuddiesTest {
	/** Picks the row of the current list with its select command, as the phone's fire key does. */
	static Displayable select(MIDlet midlet, String row) throws Exception {
		// The list is taken before firing, so the wait below can tell when another screen has
		// replaced it.
		List list = (List) Phone.current(midlet);
		for (int i = 0; i < list.size(); i++) {
			if (list.getString(i).equals(row)) {
				// Every matching row is selected; with no match the selection is left as it was,
				// and that row fires.
				list.setSelectedIndex(i, true);
			}
		}
		// List keeps its select command in a private field, read here by reflection so the
		// listener receives the list's own select command.
		Field command = List.class.getDeclaredField("selCommand");
		command.setAccessible(true);
		((CommandListener) Phone.call(list, "getCommandListener")).commandAction((Command) command.get(list), list);
		// The row must lead to another screen, since the wait ends only when the current screen is
		// no longer this list.
		Phone.waitUntil(() -> Phone.current(midlet) != list);
		return Phone.current(midlet);
	}

	/** Starts the MIDlet and waits for the main menu after the splash. */
	static MIDlet start() throws Exception {
		MIDlet midlet = Phone.start(BuddyLocator2.class.getName());
		// The splash comes first; the main menu is recognised by its title.
		Phone.waitUntil(() -> "BuddyLocator 2".equals(Phone.current(midlet).getTitle()));
		return midlet;
	}

	@Test
	public void addListDetailsMapAndRemoveKeptInTheStore() throws Exception {
		MIDlet midlet = start();
		select(midlet, "Buddy list");
		select(midlet, "Add new buddy");
		TextBox email = (TextBox) select(midlet, "Enter e-mail");
		// OK with the box still empty must bring up an alert with exactly this text.
		Phone.command(email, "OK");
		Phone.waitUntil(() -> Phone.current(midlet) instanceof Alert);
		assertEquals("Username cannot be empty.", ((Alert) Phone.current(midlet)).getString());
		email.setString("Ann@Buddies.example");
		Phone.command(email, "OK");
		Phone.waitUntil(() -> Phone.current(midlet) instanceof List);
		Phone.command(Phone.current(midlet), "Back");
		Phone.waitUntil(() -> "Buddy list menu".equals(Phone.current(midlet).getTitle()));

		// details: position, distance, accuracy and time
		Buddy ann = ((Buddy[]) Phone.call(midlet, "getBuddies"))[0];
		ann.setLatitude(59.92);
		ann.setLongitude(10.75);
		ann.setAccuracy(25);
		ann.setTimestamp(System.currentTimeMillis());
		Settings settings = (Settings) Phone.call(midlet, "getSettings");
		settings.setLatitude(59.91);
		settings.setLongitude(10.75);
		List buddies = (List) select(midlet, "Buddy list");
		assertEquals("ann@buddies.example", buddies.getString(0));
		List details = (List) select(midlet, "ann@buddies.example");
		assertEquals("ann@buddies.example", details.getTitle());
		// The buddy is 0.01 degree of latitude north of the phone at the same longitude, about
		// 1.11 km, shown as "1.1 kilometers".
		assertEquals("1.1 kilometers", details.getString(2));
		assertEquals("25.0 meters", details.getString(3));
		assertTrue(details.getString(4).startsWith("Today"));
		select(midlet, "ann@buddies.example"); // Options
		BuddyMapCanvas map = (BuddyMapCanvas) select(midlet, "See map");
		assertEquals(59.92f, map.getCenterLatitude(), 0.001f);
		Phone.command(map, "Back");
		// Back from the map goes to the main menu.
		Phone.waitUntil(() -> "BuddyLocator 2".equals(Phone.current(midlet).getTitle()));

		// kept across a restart
		Phone.call(midlet, "pauseApp");
		Phone.call(midlet, "startApp");
		Phone.waitUntil(() -> "BuddyLocator 2".equals(Phone.current(midlet).getTitle()));
		// A new store, read apart from the running MIDlet, must hold the latitude set on the Buddy
		// object before the restart.
		BuddyStore store = new BuddyStore();
		store.open();
		assertEquals(59.92, ((Buddy) store.getBuddies().elementAt(0)).getLatitude(), 0);

		select(midlet, "Buddy list");
		// The first pick opens the buddy list menu, the second the list itself.
		select(midlet, "Buddy list");
		select(midlet, "ann@buddies.example");
		select(midlet, "ann@buddies.example"); // Options
		select(midlet, "Remove");
		Phone.waitUntil(() -> Phone.current(midlet) instanceof Alert && "Removed".equals(Phone.current(midlet).getTitle()));
		// The removal is confirmed by an alert titled "Removed", and the MIDlet then holds no
		// buddies.
		assertEquals(0, ((Buddy[]) Phone.call(midlet, "getBuddies")).length);
		// a server reply while the alert shows; OK returns to a buddy list that still works
		Phone.call(midlet, "refreshViews");
		Phone.command(Phone.current(midlet), "OK");
		// Closing the alert must land on the buddy list.
		Phone.waitUntil(() -> "Buddy list".equals(Phone.current(midlet).getTitle()));
		Phone.command(Phone.current(midlet), "Back");
		Phone.waitUntil(() -> "Buddy list menu".equals(Phone.current(midlet).getTitle()));
		store = new BuddyStore();
		store.open();
		// A fresh store shows the removal was written to storage, not only dropped from memory.
		assertEquals(0, store.getBuddies().size());
	}
}
