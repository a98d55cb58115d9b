/*
 * Moves through the three modes. Private must update the position row at least twice from the
 * simulation. Public with a wrong password shows "Incorrect login" and falls back to Private,
 * while Public with the right password fetches the demo buddy's position. Offline stops the
 * position provider. Row 0 of the menu holds the mode and row 1 the position, which starts with
 * "(" when there is no fix.
 */
package com.dalvivik.buddylocator2;

import static com.dalvivik.buddylocator2.BuddiesTest.select;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.dalvivik.buddylocator2.remote.PositionProvider;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;

import stubs.Phone;

public class StatusTest {
	@Test
	public void privateFollowsTheSimulationPublicExchangesWithTheServerOfflineStopsBoth() throws Exception {
		MIDlet midlet = BuddiesTest.start();
		List menu = (List) Phone.current(midlet);
		Phone.call(midlet, "addBuddy", "demo");
		Buddy demo = ((Buddy[]) Phone.call(midlet, "getBuddies"))[0];

		select(midlet, "Mode: Offline");
		select(midlet, "Private");
		assertEquals("Mode: Private", menu.getString(0));
		// The first wait leaves the placeholder, and the second waits for a different position,
		// which shows that fixes keep arriving.
		Phone.waitUntil(() -> !menu.getString(1).startsWith("("));
		String position = menu.getString(1);
		Phone.waitUntil(() -> !menu.getString(1).equals(position));

		// a wrong password: "Incorrect login", back to Private
		Settings settings = (Settings) Phone.call(midlet, "getSettings");
		settings.setEmail("username");
		settings.setPassword("wrong");
		select(midlet, "Mode: Private");
		select(midlet, "Public");
		Phone.waitUntil(() -> Phone.current(midlet) instanceof Alert);
		assertEquals("Incorrect login", Phone.current(midlet).getTitle());
		Phone.waitUntil(() -> "Mode: Private".equals(menu.getString(0)));
		// Dismisses the alert by putting the menu back before the next mode change.
		Display.getDisplay(midlet).setCurrent(menu);
		Phone.waitUntil(() -> Phone.current(midlet) == menu);

		settings.setPassword("password");
		select(midlet, "Mode: Private");
		select(midlet, "Public");
		// The exact value comes from the server's answer for this buddy, so matching it shows the
		// exchange ran.
		Phone.waitUntil(() -> demo.getLatitude() == 59.91352);
		assertEquals("Mode: Public", menu.getString(0));

		select(midlet, "Mode: Public");
		select(midlet, "Offline");
		assertEquals("Mode: Offline", menu.getString(0));
		Phone.waitUntil(() -> menu.getString(1).startsWith("("));
		// Reads the private provider by reflection to check that Offline stopped it.
		Field provider = BuddyLocator2.class.getDeclaredField("positionProvider");
		provider.setAccessible(true);
		assertFalse(((PositionProvider) provider.get(midlet)).isRunning());
	}
}
