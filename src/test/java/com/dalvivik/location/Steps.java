package com.dalvivik.location;

import static org.junit.Assert.assertTrue;

import com.dalvivik.midp.gui.displays.ItemMenuCanvas;
import com.dalvivik.midp.gui.items.TextItem;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import stubs.Phone;

/** BuddyLocator's screens taken the way a user takes them: rows chosen with the keys, commands fired. */
final class Steps {
	/** Starts BuddyLocator and waits past the splash screen for the main menu. */
	static BuddyLocator start() throws Exception {
		BuddyLocator midlet = (BuddyLocator) Phone.start(BuddyLocator.class.getName());
		Phone.waitUntil(() -> midlet.currentDisplayable == midlet.listDisplay);
		return midlet;
	}

	/** The screen BuddyLocator shows (Display.getCurrent() follows a moment later). */
	static Displayable current(BuddyLocator midlet) {
		return midlet.currentDisplayable;
	}

	/** Moves down the current menu to the row that starts with label, then fires the command. */
	static Displayable choose(BuddyLocator midlet, String label, String command) throws Exception {
		ItemMenuCanvas menu = (ItemMenuCanvas) midlet.currentDisplayable;
		// a list filled on its own thread selects its first row just after it sets its rows
		Phone.waitUntil(() -> menu.getSelectedItem() != null);
		for (int i = 0; i < 20 && !menu.getSelectedItem().getText().startsWith(label); i++) {
			Phone.key(menu, Canvas.KEY_NUM8);
		}
		assertTrue(label, menu.getSelectedItem().getText().startsWith(label));
		Phone.command(menu, command);
		return midlet.currentDisplayable;
	}

	/** Types into the current text box and fires the command. */
	static void type(BuddyLocator midlet, String text, String command) throws Exception {
		TextBox box = (TextBox) midlet.currentDisplayable;
		box.setString(text);
		Phone.command(box, command);
	}

	/** The texts of a menu's rows. */
	static String rows(Displayable menu) throws Exception {
		Field field = ItemMenuCanvas.class.getDeclaredField("items");
		field.setAccessible(true);
		StringBuilder rows = new StringBuilder();
		for (TextItem item : (TextItem[]) field.get(menu)) {
			if (item != null) {
				rows.append(item.getText()).append('\n');
			}
		}
		return rows.toString();
	}

	/** The walk the phone's receiver replays. */
	private static String walk;

	/** A slow receiver: the next location provider waits on a pipe until startGps writes to it. */
	static Path slowGps() throws Exception {
		walk = System.getProperty("stubs.location.nmea");
		Path pipe = Files.createTempDirectory("gps").resolve("walk.nmea");
		new ProcessBuilder("mkfifo", pipe.toString()).start().waitFor();
		System.setProperty("stubs.location.nmea", pipe.toString());
		return pipe;
	}

	/**
	 * The slow receiver starts: it replays the first sentences, then the walk. The next providers
	 * read the walk itself, but only once the waiting one has opened the pipe, however late it
	 * came to read its setting.
	 */
	static void startGps(Path pipe, String first) throws Exception {
		Files.writeString(pipe, first + Files.readString(Path.of(walk)));
		System.setProperty("stubs.location.nmea", walk);
	}

	/** The phone pauses BuddyLocator, as for a call, then resumes it. */
	static void pauseAndResume(BuddyLocator midlet) throws Exception {
		Phone.call(midlet, "pauseApp");
		Phone.call(midlet, "startApp");
	}

	/** Goes Private, Public or Offline from the main menu's status row. */
	static void status(BuddyLocator midlet, String status) throws Exception {
		choose(midlet, "Status", "Select");
		choose(midlet, status, "Select");
	}
}
