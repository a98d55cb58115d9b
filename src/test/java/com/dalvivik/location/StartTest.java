/*
 * Starts BuddyLocator fresh and checks that the splash screen gives way to the main menu with its
 * default rows and username. It opens the demo buddy list, edits the nick and exits. It then loads
 * a new BuddyStore to show that the edit and the three buddies were written to the record store.
 */
package com.dalvivik.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalvivik.location.recordstore.BuddyStore;
import com.dalvivik.splashscreen.SplashScreen;

import org.junit.Test;

import stubs.Phone;

public class StartTest {
	@Test
	public void splashThenMainMenuWithUserAndDemoBuddiesAndEditsKeptAcrossRestart() throws Exception {
		BuddyLocator midlet = (BuddyLocator) Phone.start(BuddyLocator.class.getName());
		assertTrue(Phone.current(midlet) instanceof SplashScreen);
		Phone.waitUntil(() -> Steps.current(midlet) == midlet.listDisplay);
		assertTrue(Steps.rows(midlet.listDisplay).startsWith("Status: Offline\n(N/A)\nBuddy list\nYour details\nMap\n"));
		assertEquals("username", midlet.settings.getUsername());

		Steps.choose(midlet, "Buddy list", "Select");
		// Two selections need two Backs: the first Select opens a screen that again has a row
		// starting with "Buddy list".
		Steps.choose(midlet, "Buddy list", "Select");
		assertEquals("demo\ndemo2\ndemo3\n", Steps.rows(Steps.current(midlet)));
		Phone.command(Steps.current(midlet), "Back");
		Phone.command(Steps.current(midlet), "Back");

		Steps.choose(midlet, "Your details", "Select");
		Steps.choose(midlet, "nick", "Edit");
		Steps.type(midlet, "Ola", "OK");
		Phone.command(Steps.current(midlet), "Back");
		Steps.choose(midlet, "Exit", "Select");

		// The next start reads the same record store.
		BuddyStore store = new BuddyStore();
		store.load();
		assertEquals("Ola", store.getUser().getNick());
		assertEquals(3, store.getBuddies().size());
	}
}
