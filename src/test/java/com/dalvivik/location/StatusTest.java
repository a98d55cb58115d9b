package com.dalvivik.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Path;

import javax.microedition.lcdui.Alert;
import javax.microedition.location.Landmark;
import javax.microedition.location.LandmarkStore;
import javax.microedition.location.QualifiedCoordinates;

import org.junit.Test;

import stubs.HttpStandIn;
import stubs.Phone;

public class StatusTest {
	@Test
	public void privateFollowsTheWalkAndNamesTheLandmarkPublicExchangesOfflineStops() throws Exception {
		BuddyLocator midlet = Steps.start();
		// A landmark 60 m along the replayed walk, which comes within 50 m of it at the second fix.
		LandmarkStore.createLandmarkStore("buddylocator");
		LandmarkStore.getInstance("buddylocator").addLandmark(
				new Landmark("Corner", null, new QualifiedCoordinates(59.912700, 10 + 44.8306 / 60, 0, 5, 5), null), null);

		// Offline before the receiver has started: the updates it starts later are stopped too.
		Path gps = Steps.slowGps();
		Steps.status(midlet, "Private");
		LocalLocationThread receiver = midlet.monitorThread;
		Steps.status(midlet, "Offline");
		Steps.startGps(gps, "");
		Phone.waitUntil(() -> !receiver.isAlive() && receiver.provider == null);

		Steps.status(midlet, "Private");
		assertEquals("Status: Private", midlet.statusItem.getText());
		Phone.waitUntil(() -> midlet.locationItem.getText().startsWith("59\u00b054'45\"N 10\u00b044'"));
		Phone.waitUntil(() -> "Corner".equals(midlet.locationItem.getText()));

		Steps.status(midlet, "Public");
		Place demo = (Place) midlet.buddies.elementAt(midlet.buddies.indexOf(new Place("demo")));
		Phone.waitUntil(() -> demo.isEnabled() && demo.getLatitude() == 59.91352);
		assertEquals("Anna", demo.getAddress());

		Steps.status(midlet, "Offline");
		// A request that meets a network error ends, and the thread sleeps until the next one.
		String proxyPort = System.getProperty("http.proxyPort");
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		}
		Steps.status(midlet, "Public");
		ExternalLocationThread poll = midlet.updateThread;
		Phone.waitUntil(() -> String.join("\n", BuddyLocator.log.getHistory()).contains("ExternalLocationThread.run()"));
		System.setProperty("http.proxyPort", proxyPort);
		Phone.waitUntil(() -> poll.getState() == Thread.State.TIMED_WAITING || !poll.isAlive());
		assertEquals(Thread.State.TIMED_WAITING, poll.getState());

		Steps.status(midlet, "Offline");
		Steps.choose(midlet, "Your details", "Select");
		Steps.choose(midlet, "Password", "Edit");
		Steps.type(midlet, "wrong", "OK");
		Phone.command(Steps.current(midlet), "Back");
		// The stand-in answers once the menu is back, as a phone's network would: it routes no
		// request while this lock is held.
		synchronized (HttpStandIn.class) {
			Steps.status(midlet, "Public");
		}
		Phone.waitUntil(() -> Phone.current(midlet) instanceof Alert);
		assertEquals("Incorrect login", ((Alert) Phone.current(midlet)).getTitle());

		// A pause and resume keep Public and its threads, so Offline still stops them.
		Steps.pauseAndResume(midlet);
		Steps.status(midlet, "Offline");
		assertNull(midlet.monitorThread);
		assertNull(midlet.updateThread);
		assertTrue(midlet.locationItem.getText().startsWith("(59\u00b054'45\"N"));
	}
}
