/*
 * Walks a full friends session against the test servers. First, bob is registered and located in
 * Paris from outside the app. Then the app's account is set, and friends are added, located, shown
 * on the map and one is removed. Each step waits through shown for the expected screen, because
 * the app switches between forms, alerts and the registration screen on its own. The stored
 * friends list in the settings is checked after each change.
 */
package net.fenvatro;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.net.URL;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import net.fenvatro.map.Marker;
import net.fenvatro.map.extra.FriendsScreen;

import org.junit.Test;

import stubs.Phone;

public class FriendsTest {
	@Test
	public void accountAddFriendsSeeWhereTheyAreGoThereAndRemoveOne() throws Exception {
		MapMain midlet = MapPhone.start();
		// bob, another phone, last seen in Paris
		String bob = ask("http://j2memap.example/register.php?dummy=1&username=bob&password=b0b");
		// The id is taken from character 3 of the register reply up to the first newline. That id
		// then places bob at lon 2.35, lat 48.85.
		ask("http://maps.example/locateMe.php?id=" + bob.substring(3, bob.indexOf('\n')) + "&lon=2.35&lat=48.85");

		// MicroEmulator runs a command while its command menu, a List of its own, is current
		List menu = new List("Menu", List.IMPLICIT);
		midlet.display.setCurrent(menu);
		MapPhone.showing(midlet, menu);
		Phone.command(midlet.mapScreen, "Friends...");
		FriendsScreen friends = (FriendsScreen) midlet.friendsScreen;
		// bob is already registered with password b0b, so "guess" must be refused with exactly
		// this text.
		assertEquals("a username another phone holds is refused", "The username bob is taken, or its password is wrong",
				account(midlet, friends, "bob", "guess"));
		assertEquals("Welcome back, alice", account(midlet, friends, "alice", "secret"));
		assertEquals("alice", midlet.settings.get("username", null));

		addFriend(midlet, friends, "nobody");
		assertEquals("No user named nobody\n", shown(midlet, Alert.class).getString());
		addFriend(midlet, friends, "bob");
		// The list reaches four rows once bob is added, and the stored list shows demofriend was
		// already there.
		Phone.waitUntil(() -> friends.size() == 4);
		assertEquals("demofriend,bob", midlet.settings.get("friends", null));

		Phone.command(friends, "Where are my friends?");
		// Row 3 is bob's row; it changes to "bob seen..." once his position arrives, and his
		// marker then comes first in the map's elements.
		Phone.waitUntil(() -> friends.getString(3).startsWith("bob seen"));
		assertEquals("bob", ((Marker) midlet.mapScreen.elements.elementAt(0)).name);
		friends.setSelectedIndex(3, true);
		// Selecting bob's row centres the map on the position sent above, checked to 0.01 degree.
		friends.commandAction(List.SELECT_COMMAND, friends);
		MapPhone.showing(midlet, midlet.mapScreen);
		assertEquals(2.35f, midlet.mapScreen.getCenterLongitude(), 0.01f);
		assertEquals(48.85f, midlet.mapScreen.getCenterLatitude(), 0.01f);

		Phone.command(friends, "Remove friend");
		// Remove friend asks for confirmation in an Alert; Ok drops bob's row (4 to 3 rows) and
		// his name from the stored list.
		Phone.command(shown(midlet, Alert.class), "Ok");
		assertEquals(3, friends.size());
		assertEquals("demofriend", midlet.settings.get("friends", null));
		Phone.command(friends, "Cancel");
		MapPhone.showing(midlet, midlet.mapScreen);
	}

	/** Sets the account in Friends and returns what the registration shows. */
	private static String account(MapMain midlet, FriendsScreen friends, String username, String password) throws Exception {
		Phone.command(friends, "Set my username/password");
		Form form = shown(midlet, Form.class);
		((TextField) form.get(1)).setString(username);
		((TextField) form.get(2)).setString(password);
		Phone.command(form, "Ok");
		UpdateChecker checker = shown(midlet, UpdateChecker.class);
		// The checker's text starts with "Registering" until the server replies, so the wait ends
		// once the result is shown.
		Phone.waitUntil(() -> !checker.getString().startsWith("Registering"));
		Phone.command(checker, "OK");
		return checker.getString();
	}

	private static void addFriend(MapMain midlet, FriendsScreen friends, String name) throws Exception {
		Phone.command(friends, "Add friend");
		Form form = shown(midlet, Form.class);
		((TextField) form.get(1)).setString(name);
		Phone.command(form, "Ok");
	}

	private static <T> T shown(MapMain midlet, Class<T> type) throws Exception {
		// Polls until a screen of the wanted class is current, then returns it cast. This lets
		// callers fill a screen that the app brought up on its own.
		Phone.waitUntil(() -> type.isInstance(Phone.current(midlet)));
		return type.cast(Phone.current(midlet));
	}

	private static String ask(String url) throws Exception {
		// A plain HTTP GET whose whole body is returned as text in the platform charset;
		// try-with-resources closes the stream.
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes());
		}
	}
}
