/*
 * Covers the Tools menu. Choices saved in Settings must survive a pause, and the application log
 * is shown and then submitted online. Memory/net usage, Help and About must each show expected
 * text. Each form's items are flattened into one label-plus-text string that the assertions
 * search. back presses Back and waits for the Tools title, so the next open starts from the Tools
 * menu.
 */
package com.dalvivik.buddylocator2;

import static com.dalvivik.buddylocator2.BuddiesTest.select;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalvivik.buddylocator2.store.BuddyStore;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;

import stubs.Phone;

public class ToolsTest {
	/**
	 * Every item is cast to StringItem, so any other kind of item fails here. Label and text are
	 * joined with no separator; for example, "Approx. net usage" and "0 B" read as "Approx. net
	 * usage0 B".
	 */
	private static String text(Form form) {
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < form.size(); i++) {
			text.append(((StringItem) form.get(i)).getLabel()).append(((StringItem) form.get(i)).getText());
		}
		return text.toString();
	}

	/**
	 * Selects a Tools row, checks the form title and returns the form's flattened text.
	 */
	private static String open(MIDlet midlet, String row, String title) throws Exception {
		Form form = (Form) select(midlet, row);
		assertEquals(title, form.getTitle());
		return text(form);
	}

	private static void back(MIDlet midlet) throws Exception {
		Phone.command(Phone.current(midlet), "Back");
		Phone.waitUntil(() -> "Tools".equals(Phone.current(midlet).getTitle()));
	}

	@Test
	public void settingsKeptLogShownAndSentUsageHelpAndAbout() throws Exception {
		MIDlet midlet = BuddiesTest.start();
		select(midlet, "Tools");

		Form settings = (Form) select(midlet, "Settings");
		ChoiceGroup method = (ChoiceGroup) settings.get(0);
		// Selects only the Bluetooth row; clearing the others leaves a single choice even if the
		// group allows several.
		for (int i = 0; i < method.size(); i++) {
			method.setSelectedIndex(i, "Bluetooth (JSR 82)".equals(method.getString(i)));
		}
		((ChoiceGroup) settings.get(1)).setSelectedIndex(1, true);
		Phone.command(settings, "OK");
		Phone.call(midlet, "pauseApp");
		BuddyStore store = new BuddyStore();
		store.open();
		// The Bluetooth choice is stored as location method 2.
		assertEquals(2, store.getSettings().getLocationMethod());
		assertTrue(store.getSettings().isReconnectOnEof());
		Phone.call(midlet, "startApp");
		Phone.waitUntil(() -> "BuddyLocator 2".equals(Phone.current(midlet).getTitle()));
		select(midlet, "Tools");

		assertTrue(open(midlet, "Application log", "Log").indexOf("[0] buddies found.") != -1);
		Form log = (Form) Phone.current(midlet);
		// The submitted log is written to the path in this system property; it is deleted first so
		// that only this submission is read.
		Path posted = Path.of(System.getProperty("stubs.location.logs"));
		Files.deleteIfExists(posted);
		Phone.command(log, "Submit online");
		Phone.waitUntil(() -> "Log sent".equals(Phone.current(midlet).getTitle()));
		// The submitted copy carries the level tag and a newline for each entry.
		assertTrue(Files.readString(posted).indexOf("[INFO]  [0] buddies found.\n") != -1);
		Phone.command(log, "Back");
		Phone.waitUntil(() -> "Tools".equals(Phone.current(midlet).getTitle()));
		assertTrue(open(midlet, "Memory/net usage", "Memory/net usage").indexOf("Approx. net usage0 B") != -1);
		back(midlet);
		assertTrue(open(midlet, "Help", "Help").indexOf("3 - Zoom in") != -1);
		back(midlet);
		// The label "Version" and its text are joined with no separator.
		assertTrue(open(midlet, "About", "About BuddyLocator").indexOf("Version2.0.02") != -1);
		back(midlet);
	}
}
