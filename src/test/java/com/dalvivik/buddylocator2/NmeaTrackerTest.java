/*
 * Feeds the tracker, through openService, an NMEA file that ends after two fixes, and checks both
 * end-of-stream settings. Without reconnect, tracking fails with an alert and the mode stays
 * Offline. With reconnect on, the same URL is opened again. Connection attempts are counted from
 * the logger's history, so the count covers every connect line for this URL in that history.
 */
package com.dalvivik.buddylocator2;

import static org.junit.Assert.assertEquals;

import com.dalvivik.logger.impl.Logger;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;

import stubs.Phone;

public class NmeaTrackerTest {
	private static final String URL = "file:///cache/eof.nmea";

	/**
	 * A Logger is created here only to read the shared history.
	 */
	private static long connections() {
		return Arrays.stream(new Logger("test", 0).getHistory()).filter(line -> line.indexOf("Connecting to [" + URL + "]") != -1).count();
	}

	@Test
	public void endOfStreamEndsTrackingOrReconnectsAndABadChecksumMovesNothing() throws Exception {
		MIDlet midlet = BuddiesTest.start();
		// A stream of two fixes that ends; the second fix's checksum is wrong
		Files.writeString(Path.of("target/phone-files/cache/eof.nmea"),
				"$GPGGA,120000.00,5954.7620,N,01044.7660,E,1,06,1.1,12.0,M,39.4,M,,*5C\r\n"
				+ "$GPGGA,120005.00,5954.7620,N,01044.7875,E,1,07,0.9,12.5,M,39.4,M,,*5F\r\n");
		List menu = (List) Phone.current(midlet);
		Settings settings = (Settings) Phone.call(midlet, "getSettings");

		Phone.call(midlet, "openService", URL);
		Phone.waitUntil(() -> Phone.current(midlet) instanceof Alert);
		assertEquals("Tracking failed", Phone.current(midlet).getTitle());
		assertEquals("Mode: Offline", menu.getString(0));
		// Only the first fix is applied: 01044.7660 is 10 + 44.7660/60 = 10.7461, while the second
		// fix would have given 10.746458.
		assertEquals(10.7461, settings.getLongitude(), 0.00001);
		// One connection so far; the wait for 3 below therefore needs the second openService to
		// connect, then reconnect at end of stream.
		assertEquals(1, connections());

		// Dismisses the alert by putting the menu back, so the wait and the later checks see the
		// menu as current.
		Display.getDisplay(midlet).setCurrent(menu);
		Phone.waitUntil(() -> Phone.current(midlet) == menu);

		settings.setReconnectOnEof(true);
		Phone.call(midlet, "openService", URL);
		Phone.waitUntil(() -> connections() == 3);
		assertEquals(menu, Phone.current(midlet));
		Phone.call(midlet, "setStatus", 0);
	}
}
