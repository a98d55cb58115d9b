/*
 * Drives the buddy locator on the Phone test harness through Bluetooth positioning. It chooses the
 * method in Settings, picks the receiver from the device and service lists, reconnects through
 * "Last used unit", and connects with a guessed service URL after a new search. After each
 * connection it waits for two new positions and checks each against the receiver's loop. It also
 * checks that the NMEA screen paints something near its bottom.
 */
package com.dalvivik.buddylocator2;

import static com.dalvivik.buddylocator2.BuddiesTest.select;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalvivik.buddylocator2.screens.DeviceSearchList;
import com.dalvivik.buddylocator2.screens.NmeaCanvas;
import com.dalvivik.buddylocator2.screens.ServiceSearchList;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.location.Coordinates;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;

import stubs.Phone;

public class BluetoothTest {
	/** Tools, Settings: the location method, with or without guessing the service URL. */
	static void useMethod(MIDlet midlet, String method, boolean guess) throws Exception {
		select(midlet, "Tools");
		Form settings = (Form) select(midlet, "Settings");
		// The form's first item holds the methods; the first entry of its second item turns
		// guessing of the service URL on or off.
		ChoiceGroup methods = (ChoiceGroup) settings.get(0);
		for (int i = 0; i < methods.size(); i++) {
			// Only the entry whose text equals the method ends up selected; every other entry is
			// cleared.
			methods.setSelectedIndex(i, method.equals(methods.getString(i)));
		}
		((ChoiceGroup) settings.get(1)).setSelectedIndex(0, guess);
		Phone.command(settings, "OK");
		// OK returns to Tools and Back to the main menu; each wait lets the screen change before
		// the next command.
		Phone.waitUntil(() -> "Tools".equals(Phone.current(midlet).getTitle()));
		Phone.command(Phone.current(midlet), "Back");
		Phone.waitUntil(() -> "BuddyLocator 2".equals(Phone.current(midlet).getTitle()));
	}

	static void pickWhenListed(MIDlet midlet, String row) throws Exception {
		// The list is taken once; rows appear as the search finds them, so the wait polls its rows
		// until the wanted one is there.
		List list = (List) Phone.current(midlet);
		Phone.waitUntil(() -> {
			for (int i = 0; i < list.size(); i++) {
				if (list.getString(i).equals(row)) {
					return true;
				}
			}
			return false;
		});
		select(midlet, row);
	}

	/** Waits for two new positions; each lies on the receiver's loop, 500 m around its centre. */
	static void followsTheReceiver(MIDlet midlet, List menu) throws Exception {
		// The first wait ends once row 1 of the menu no longer starts with "("; each later change
		// of that row is taken as a new position.
		Phone.waitUntil(() -> !menu.getString(1).startsWith("("));
		for (int fix = 0; fix < 2; fix++) {
			String position = menu.getString(1);
			Phone.waitUntil(() -> !menu.getString(1).equals(position));
			Settings settings = (Settings) Phone.call(midlet, "getSettings");
			Coordinates here = new Coordinates(settings.getLatitude(), settings.getLongitude(), 0);
			// Coordinates.distance gives meters, so each fix must lie 500 m from the centre,
			// within 5 m.
			assertEquals(500, here.distance(new Coordinates(59.9127, 10.7461, 0)), 5);
		}
	}

	@Test
	public void deviceAndServiceListsGuessedUrlAndLastUsedUnitTrackTheReceiverNmeaShownLive() throws Exception {
		MIDlet midlet = BuddiesTest.start();
		List menu = (List) Phone.current(midlet);
		useMethod(midlet, "Bluetooth (JSR 82)", false);

		select(midlet, "Mode: Offline");
		// Picking Private in the mode list starts a device search, shown as a DeviceSearchList.
		assertTrue(select(midlet, "Private") instanceof DeviceSearchList);
		pickWhenListed(midlet, "GPS");
		assertTrue(Phone.current(midlet) instanceof ServiceSearchList);
		// The second "GPS" row is the receiver's service, after which the main menu must be
		// current again.
		pickWhenListed(midlet, "GPS");
		assertEquals(menu, Phone.current(midlet));
		followsTheReceiver(midlet, menu);

		select(midlet, "Tools");
		Canvas nmea = (Canvas) select(midlet, "NMEA data");
		assertTrue(nmea instanceof NmeaCanvas);
		// the newest sentence is painted at the bottom
		Image painted = Phone.paint(nmea);
		// Four rows of pixels, starting 8 px above the bottom edge; any pixel that is not white
		// means something was drawn there.
		int[] bottomRow = new int[painted.getWidth() * 4];
		painted.getRGB(bottomRow, 0, painted.getWidth(), 0, painted.getHeight() - 8, painted.getWidth(), 4);
		assertTrue(Arrays.stream(bottomRow).anyMatch(pixel -> (pixel & 0xFFFFFF) != 0xFFFFFF));
		Phone.command(nmea, "Back");
		Phone.waitUntil(() -> "Tools".equals(Phone.current(midlet).getTitle()));
		Phone.command(Phone.current(midlet), "Back");
		Phone.waitUntil(() -> Phone.current(midlet) == menu);

		select(midlet, "Mode: Private");
		select(midlet, "Offline");
		select(midlet, "Mode: Offline");
		select(midlet, "Private");
		// Reconnects to the receiver picked before; positions must then follow as they did after
		// the first search.
		pickWhenListed(midlet, "Last used unit");
		followsTheReceiver(midlet, menu);

		select(midlet, "Mode: Private");
		select(midlet, "Offline");
		useMethod(midlet, "Bluetooth (JSR 82)", true);
		select(midlet, "Mode: Offline");
		// the device list left by "Last used unit" is shown again: a new search finds the receiver
		select(midlet, "Private");
		select(midlet, "New search");
		pickWhenListed(midlet, "GPS");
		// With guessing on, picking the device returns straight to the main menu, with no service
		// list.
		assertEquals(menu, Phone.current(midlet));
		followsTheReceiver(midlet, menu);
	}
}
