/*
 * Walks the Your details screen, which starts as the default nick, two empty rows, the username
 * and a masked password. Each row is edited through a text box, then the final rows and the stored
 * password are checked.
 */
package com.dalvivik.location;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import stubs.Phone;

public class YourDetailsTest {
	@Test
	public void nickMoodLocationNameUsernameAndPasswordShownAndEdited() throws Exception {
		BuddyLocator midlet = Steps.start();
		Steps.choose(midlet, "Your details", "Select");
		assertEquals("nick\n\n\nUsername: username\nPassword: ********\n", Steps.rows(Steps.current(midlet)));

		Steps.choose(midlet, "nick", "Edit");
		Steps.type(midlet, "Ola", "OK");
		// An empty label matches whichever row is selected, since every text starts with "", so
		// key -2 moves the selection down to the empty row before it is edited.
		Phone.key(Steps.current(midlet), -2);
		Steps.choose(midlet, "", "Edit");
		Steps.type(midlet, "Happy", "OK");
		Phone.key(Steps.current(midlet), -2);
		Phone.key(Steps.current(midlet), -2);
		Steps.choose(midlet, "", "Edit");
		Steps.type(midlet, "Office", "OK");
		Steps.choose(midlet, "Username", "Edit");
		Steps.type(midlet, "ola@example.org", "OK");
		Steps.choose(midlet, "Password", "Edit");
		Steps.type(midlet, "secret", "OK");
		// Typed, then cancelled: the nick stays.
		Steps.choose(midlet, "Ola", "Edit");
		Steps.type(midlet, "Oops", "Cancel");
		// Six stars now stand for the six letters of "secret", where the default showed eight.
		assertEquals("Ola\nHappy\nOffice\nUsername: ola@example.org\nPassword: ******\n", Steps.rows(Steps.current(midlet)));
		assertEquals("secret", midlet.settings.getPassword());
	}
}
