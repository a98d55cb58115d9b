package com.dalvivik.buddylocator2;

import static com.dalvivik.buddylocator2.BuddiesTest.select;
import static org.junit.Assert.assertEquals;

import com.dalvivik.location.LocationFormatter;

import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;

import stubs.Phone;

public class LocationApiTest {
	@Test
	public void privateFollowsTheReplayedWalk() throws Exception {
		MIDlet midlet = BuddiesTest.start();
		List menu = (List) Phone.current(midlet);
		BluetoothTest.useMethod(midlet, "Location API (JSR 179)", false);

		select(midlet, "Mode: Offline");
		assertEquals(menu, select(midlet, "Private"));
		// the position row shows the walk's first two fixes in turn: 5954.7620N 01044.7660E, then 01044.7875E
		Phone.waitUntil(() -> menu.getString(1).equals(LocationFormatter.formatCoordinates(59.9127, 10.7461)));
		Phone.waitUntil(() -> menu.getString(1).equals(LocationFormatter.formatCoordinates(59.9127, 10.746458)));

		select(midlet, "Mode: Private");
		select(midlet, "Offline");
		Phone.waitUntil(() -> menu.getString(1).startsWith("("));
	}
}
