/*
 * Drives the friend recommendation form twice through the UI and checks the settings store: the
 * nick is kept, and each friend name is added to a comma-separated list. The helper recommend
 * opens the form from More Fun row 1, fills its two text fields, presses OK and waits until the
 * form is no longer current.
 */
package net.fenvatro;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.TextField;

import net.fenvatro.util.FriendForm;
import net.fenvatro.util.Settings;

import org.junit.Test;

import stubs.Phone;

public class FriendFormTest {
	@Test
	public void recommendSavesTheNickAndAddsEachFriendOnce() throws Exception {
		MapMain midlet = MapPhone.start();
		recommend(midlet, "Zed", "bob");
		Settings stored = Settings.open(midlet, "GPS Recorder");
		assertEquals("Zed", stored.get("nick", null));
		assertEquals("bob", stored.get("friends", null));

		// A second friend with the same nick is added after the first, giving "bob,carol", instead
		// of replacing it.
		recommend(midlet, "Zed", "carol");
		assertEquals("bob,carol", Settings.open(midlet, "GPS Recorder").get("friends", null));
	}

	private static void recommend(MapMain midlet, String nick, String friend) throws Exception {
		MapPhone.moreFun(midlet, 1);
		FriendForm form = midlet.friendsForm;
		MapPhone.showing(midlet, form);
		((TextField) form.get(0)).setString(nick);
		((TextField) form.get(1)).setString(friend);
		Phone.command(form, "OK");
		// The wait ensures the form's OK has been handled before the caller reads the store.
		Phone.waitUntil(() -> Phone.current(midlet) != form);
	}
}
