package com.dalvivik.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalvivik.location.screens.MapScreen;
import com.dalvivik.midp.gui.displays.ItemMenuCanvas;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;

import org.junit.Test;

import stubs.Phone;

public class BuddiesTest {
	@Test
	public void listDetailsMapRemoveAndAddByHandAndFromThePhoneBook() throws Exception {
		BuddyLocator midlet = Steps.start();
		// a nick with a letter outside ASCII goes to the server too, and the buddies come back
		Steps.choose(midlet, "Your details", "Select");
		Steps.choose(midlet, "nick", "Edit");
		Steps.type(midlet, "\u0141ukasz", "OK");
		Phone.command(Steps.current(midlet), "Back");
		Steps.status(midlet, "Public");
		Phone.waitUntil(() -> midlet.location != null && ((Place) midlet.buddies.elementAt(0)).isEnabled());

		Steps.choose(midlet, "Buddy list", "Select");
		Steps.choose(midlet, "Buddy list", "Select");
		assertEquals("Anna\nBjorn\nCecilie\n", Steps.rows(Steps.current(midlet)));
		String[] details = Steps.rows(Steps.choose(midlet, "Anna", "Details")).split("\n");
		assertEquals("Anna", details[0]);
		assertEquals("Office", details[2]);
		assertTrue(details[4], details[4].matches("\\d+\\.\\d meters"));
		assertEquals("12.0 meters", details[5]);

		Phone.command(Steps.current(midlet), "Options");
		assertTrue(Steps.choose(midlet, "See map", "Select") instanceof MapScreen);
		// a pause and resume rebuild the map, then the options, of the same buddy
		Steps.pauseAndResume(midlet);
		Phone.command(Steps.current(midlet), "Back");
		Steps.pauseAndResume(midlet);
		Steps.choose(midlet, "Remove", "Select");
		assertEquals("Bjorn\nCecilie\n", Steps.rows(Steps.current(midlet)));
		// the others removed too, Down on the empty list moves nothing
		for (String name : new String[] { "Bjorn", "Cecilie" }) {
			Steps.choose(midlet, name, "Details");
			Phone.command(Steps.current(midlet), "Options");
			Steps.choose(midlet, "Remove", "Select");
		}
		Phone.key(Steps.current(midlet), -2);
		assertEquals(-1, ((ItemMenuCanvas) Steps.current(midlet)).getSelectedIndex());
		Phone.command(Steps.current(midlet), "Back");

		Steps.choose(midlet, "Add new buddy", "Select");
		Steps.choose(midlet, "Enter manually", "Select");
		Steps.type(midlet, "kari@example.org", "OK");
		assertTrue(midlet.buddies.contains(new Place("kari@example.org")));
		// the server has no position for kari: her details have no distance row to move onto
		Steps.choose(midlet, "Buddy list", "Select");
		Displayable kari = Steps.choose(midlet, "kari@example.org", "Details");
		Phone.key(kari, Canvas.KEY_NUM8);
		Phone.key(kari, Canvas.KEY_NUM8);
		Phone.command(kari, "Back");
		Phone.command(Steps.current(midlet), "Back");

		// a contact with no name of any kind is listed as "No name"
		Path book = Files.createTempFile("contacts", ".vcf");
		Files.writeString(book, Files.readString(Path.of(System.getProperty("stubs.pim.vcard")))
				+ "BEGIN:VCARD\nVERSION:3.0\nUID:contact-4\nTEL:+4790000004\nEND:VCARD\n");
		System.setProperty("stubs.pim.vcard", book.toString());
		Steps.choose(midlet, "Add new buddy", "Select");
		Displayable contacts = Steps.choose(midlet, "Contact list", "Select");
		Phone.waitUntil(() -> Steps.rows(contacts).equals("Kari\nPer Olsen\nBerg\nNo name\n"));
		Displayable numbers = Steps.choose(midlet, "Per Olsen", "Add...");
		Phone.waitUntil(() -> Steps.rows(numbers).equals("+4790000002\n+4722000002\n"));
		Steps.choose(midlet, "+4722000002", "Add");
		assertTrue(midlet.buddies.contains(new Place("+4722000002")));
		assertFalse(midlet.buddies.contains(new Place("demo")));
	}
}
