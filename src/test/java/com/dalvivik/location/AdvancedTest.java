/*
 * Runs the BuddyLocator midlet through its Advanced menu. The Registration, Log, Memory/net usage
 * and About screens each show expected text, and Back returns from each. The test ends on a menu
 * canvas with a fixed screen id. Pages are checked through their row text, or through a private
 * text field read by reflection.
 */
package com.dalvivik.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Displayable;

import org.junit.Test;

import stubs.Phone;

public class AdvancedTest {
	@Test
	public void registrationLogMemoryAndNetUsageAndAbout() throws Exception {
		BuddyLocator midlet = Steps.start();
		Steps.choose(midlet, "Advanced", "Select");
		assertTrue(text(Steps.choose(midlet, "Registration", "Select")).contains("to register as a user"));
		Phone.command(Steps.current(midlet), "Back");

		String log = Steps.rows(Steps.choose(midlet, "Log", "Select"));
		assertTrue(log, log.contains("[INFO]  RecordStore opened."));
		Phone.command(Steps.current(midlet), "Back");

		String[] usage = Steps.rows(Steps.choose(midlet, "Memory/net usage", "Select")).split("\n");
		// There are five rows; the first is the free-memory line and the fourth the received-data
		// line.
		assertEquals(5, usage.length);
		assertTrue(usage[0], usage[0].startsWith("Free 1: "));
		assertTrue(usage[3], usage[3].startsWith("Data received: "));
		Phone.command(Steps.current(midlet), "Back");

		assertTrue(text(Steps.choose(midlet, "About BuddyLocator", "Select")).contains("Version: 0.93"));
		Phone.command(Steps.current(midlet), "Back");
		// After the last Back the current canvas is expected to report screen id 8.
		assertEquals(8, ((com.dalvivik.midp.gui.displays.ItemMenuCanvas) Steps.current(midlet)).getScreenId());
	}

	/**
	 * getDeclaredField does not search superclasses, so the page's own class must declare a field
	 * named text.
	 */
	private static String text(Displayable page) throws Exception {
		Field text = page.getClass().getDeclaredField("text");
		text.setAccessible(true);
		return (String) text.get(page);
	}
}
