/*
 * Starts the midlet on a phone with neither the location API nor Bluetooth. The splash must lead
 * to a "GPS not supported" alert and then to the main menu in Offline mode. A buddy is then added
 * and the midlet paused, so that a separate BuddyStore can read the buddy back. Resuming must keep
 * the buddy list and leave the same menu on screen.
 */
package com.dalvivik.buddylocator2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalvivik.buddylocator2.store.BuddyStore;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;

import sun.misc.Unsafe;

import stubs.Launcher;
import stubs.Phone;

public class StartTest {
	@Test
	public void splashThenMainMenuWarnsWithoutGpsAndResumeKeepsTheBuddies() throws Exception {
		// a phone without the location API and without Bluetooth
		Launcher.startStandIns();
		// Without this property the midlet is expected to report GPS as missing.
		System.clearProperty("microedition.location.version");
		// the Bluetooth probe is settled as failed before the class initializes (its images need the phone)
		Field theUnsafe = Unsafe.class.getDeclaredField("theUnsafe");
		theUnsafe.setAccessible(true);
		Unsafe unsafe = (Unsafe) theUnsafe.get(null);
		// Loads the class without initializing it, so its static initializer has not yet run when
		// the flag is written.
		Class<?> midletClass = Class.forName(BuddyLocator2.class.getName(), false, StartTest.class.getClassLoader());
		Field resolved = midletClass.getDeclaredField("bluetoothResolved");
		// Unsafe writes the static field at its base and offset without initializing the class;
		// Field.set on a static field would first run the initializer.
		unsafe.putBoolean(unsafe.staticFieldBase(resolved), unsafe.staticFieldOffset(resolved), true);

		MIDlet midlet = Phone.start(midletClass.getName());
		Phone.waitUntil(() -> Phone.current(midlet) instanceof Alert);
		assertEquals("GPS not supported", ((Alert) Phone.current(midlet)).getTitle());
		Phone.waitUntil(() -> Phone.current(midlet) instanceof List);
		List menu = (List) Phone.current(midlet);
		assertEquals("BuddyLocator 2", menu.getTitle());
		assertEquals("Mode: Offline", menu.getString(0));

		Phone.call(midlet, "addBuddy", "ann@buddies.example");
		Phone.call(midlet, "pauseApp");
		BuddyStore store = new BuddyStore();
		store.open();
		assertEquals("ann@buddies.example", ((Buddy) store.getBuddies().elementAt(0)).getEmail());
		store.close();
		Phone.call(midlet, "startApp");
		assertEquals(1, ((Buddy[]) Phone.call(midlet, "getBuddies")).length);
		// Resuming must keep the same menu instance current, not build a new one.
		assertTrue(Phone.current(midlet) == menu);
	}
}
