/*
 * Walks from an empty buddy list to adding a buddy from the phone book. The contacts' e-mails are
 * listed, one is picked, and it becomes the only buddy. The "Added" alert is acknowledged, and the
 * buddy list then shows the new entry. Each screen change is awaited by title, because the current
 * screen can change after the triggering call returns.
 */
package com.dalvivik.buddylocator2;

import static com.dalvivik.buddylocator2.BuddiesTest.select;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;

import stubs.Phone;

public class PhoneBookTest {
	@Test
	public void theContactsEmailsAreListedAndOneIsAdded() throws Exception {
		MIDlet midlet = BuddiesTest.start();
		// The first select opens the buddy list submenu and the second opens the list itself,
		// which must start empty.
		select(midlet, "Buddy list");
		assertEquals(0, ((List) select(midlet, "Buddy list")).size());
		// Back from the list returns to the submenu, whose title is awaited next.
		Phone.command(Phone.current(midlet), "Back");
		Phone.waitUntil(() -> "Buddy list menu".equals(Phone.current(midlet).getTitle()));
		select(midlet, "Add new buddy");
		List phoneBook = (List) select(midlet, "From phone book");
		assertEquals("Phone book", phoneBook.getTitle());
		// stubs/data/contacts.vcf: every e-mail of every contact, in order; contacts without one give no row
		Phone.waitUntil(() -> phoneBook.size() == 2);
		assertEquals("kari@example.org", phoneBook.getString(0));
		assertEquals("ingrid.berg@example.org", phoneBook.getString(1));

		select(midlet, "ingrid.berg@example.org");
		// Selecting the row adds the buddy straight away; getBuddies already holds it before the
		// alert is dismissed.
		Buddy[] buddies = (Buddy[]) Phone.call(midlet, "getBuddies");
		assertEquals(1, buddies.length);
		assertEquals("ingrid.berg@example.org", buddies[0].getEmail());
		// the "Added" alert shows over the add-buddy list and returns to it
		Phone.waitUntil(() -> Phone.current(midlet) instanceof Alert && "Added".equals(Phone.current(midlet).getTitle()));
		Phone.command(Phone.current(midlet), "OK");
		Phone.waitUntil(() -> Phone.current(midlet) instanceof List && "Add buddy".equals(Phone.current(midlet).getTitle()));
		Phone.command(Phone.current(midlet), "Back");
		Phone.waitUntil(() -> "Buddy list menu".equals(Phone.current(midlet).getTitle()));
		// The added address is expected as the first and only row of the buddy list.
		assertEquals("ingrid.berg@example.org", ((List) select(midlet, "Buddy list")).getString(0));
	}
}
