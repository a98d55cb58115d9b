/*
 * Checks that the five fields of "Your details" are saved when the midlet pauses, and that the
 * saved email and password then log in for Public mode. Values are typed into the form's text
 * fields by index and committed with OK. A separate BuddyStore reads them back while the midlet is
 * paused, and the midlet is resumed before a buddy is added and Public is chosen.
 */
package com.dalvivik.buddylocator2;

import static com.dalvivik.buddylocator2.BuddiesTest.select;
import static org.junit.Assert.assertEquals;

import com.dalvivik.buddylocator2.store.BuddyStore;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;

import stubs.Phone;

public class DetailsTest {
	@Test
	public void detailsAreKeptAndTheEmailAndPasswordLogIn() throws Exception {
		MIDlet midlet = BuddiesTest.start();
		List menu = (List) Phone.current(midlet);
		Form details = (Form) select(midlet, "Your details");
		// The order must match the form's item order, since field i gets values[i]; the expected
		// string below joins the values in the same order.
		String[] values = { "Pat", "Happy", "Office", "username", "password" };
		for (int i = 0; i < values.length; i++) {
			((TextField) details.get(i)).setString(values[i]);
		}
		Phone.command(details, "OK");
		Phone.waitUntil(() -> Phone.current(midlet) == menu);

		// Pausing is expected to write the settings, so the second store opened here can read
		// them.
		Phone.call(midlet, "pauseApp");
		BuddyStore store = new BuddyStore();
		store.open();
		Settings kept = store.getSettings();
		assertEquals("Pat Happy Office username password",
				kept.getNickname() + " " + kept.getMood() + " " + kept.getLocationName() + " " + kept.getEmail() + " " + kept.getPassword());
		Phone.call(midlet, "startApp");

		Phone.call(midlet, "addBuddy", "demo2");
		Buddy demo2 = ((Buddy[]) Phone.call(midlet, "getBuddies"))[0];
		select(midlet, "Mode: Offline");
		select(midlet, "Public");
		// Waiting for the buddy's latitude shows that the server exchange with these credentials
		// succeeded.
		Phone.waitUntil(() -> demo2.getLatitude() == 59.911);
		assertEquals("Mode: Public", menu.getString(0));
	}
}
