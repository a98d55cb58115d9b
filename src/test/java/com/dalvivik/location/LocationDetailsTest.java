/*
 * Opens the details screen of the current fix in BuddyLocator and checks its eight rows against
 * the replayed receiver. Going Private starts location updates, and the test waits for
 * midlet.location before it chooses the row. It then waits for the next fix to refresh the same
 * screen in place, and Back returns to the main menu.
 */
package com.dalvivik.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;

import org.junit.Test;

import stubs.Phone;

public class LocationDetailsTest {
	@Test
	public void theEightRowsFollowTheReplayedFixes() throws Exception {
		BuddyLocator midlet = Steps.start();
		Steps.status(midlet, "Private");
		Phone.waitUntil(() -> midlet.location != null);
		// The location row only starts with "59" once a fix has arrived, so the wait above must
		// come first.
		Displayable details = Steps.choose(midlet, "59", "Select");

		String[] rows = Steps.rows(details).split("\n");
		assertEquals(8, rows.length);
		assertEquals("Course: 90.0\u00b0", rows[1]);
		assertEquals("Speed: 14.4 km/h", rows[2]);
		assertEquals("Altitude: 12.0 meters", rows[3]);
		assertEquals("Unassisted/Satellite/Terminal based", rows[4]);
		assertTrue(rows[5], rows[5].startsWith("Today "));
		assertEquals("Satellites: 8", rows[6]);
		assertEquals("N/A", rows[7]);

		// The next fix, five seconds on, is 12.5 m up with nine satellites in view.
		Phone.waitUntil(() -> Steps.rows(details).contains("Altitude: 12.5 meters\n"));
		assertTrue(Steps.rows(details).contains("Satellites: 9\n"));
		Phone.command(details, "Back");
		assertEquals(midlet.listDisplay, Steps.current(midlet));
	}
}
