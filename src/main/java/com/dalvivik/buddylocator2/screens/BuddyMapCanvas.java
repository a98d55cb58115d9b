package com.dalvivik.buddylocator2.screens;

import com.dalvivik.buddylocator2.Buddy;
import com.dalvivik.buddylocator2.Settings;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import net.fenvatro.map.MapCanvas;
import net.fenvatro.map.Marker;

/**
 * The map with you and your buddies on it, centered on the chosen buddy or else on you. Places
 * without a known position are left off.
 */
public class BuddyMapCanvas extends MapCanvas {
	private final Settings settings;
	private final Buddy buddy;
	private Buddy[] buddies;
	private final Image buddyImage;
	private final Marker you = new Marker("You", Float.NaN, Float.NaN, 3, false);

	public BuddyMapCanvas(Settings settings, Buddy buddy, Buddy[] buddies, Image buddyImage) {
		this.settings = settings;
		this.buddy = buddy;
		this.buddies = buddies;
		this.buddyImage = buddyImage;
	}

	/**
	 * Places the markers, goes to the chosen buddy or to you, and starts loading the tiles.
	 */
	public void initialize() {
		updateBuddies(buddies);
		updatePosition(settings.getLatitude(), settings.getLongitude());
		Marker center = you;
		for (int i = 0; i < elements.size(); i++) {
			if (buddy != null && buddy.getEmail().equals(((Marker) elements.elementAt(i)).tag)) {
				center = (Marker) elements.elementAt(i);
			}
		}
		if (!Float.isNaN(center.lat)) {
			gotoPosition(center);
		}
		startRunning();
	}

	public void updatePosition(double latitude, double longitude) {
		you.initialize("You", (float) longitude, (float) latitude, 3, false);
		if (!Double.isNaN(latitude) && elements.indexOf(you) == -1) {
			elements.addElement(you);
		}
		repaint();
	}

	public void updateBuddies(Buddy[] buddies) {
		this.buddies = buddies;
		Vector markers = new Vector();
		if (elements.indexOf(you) != -1) {
			markers.addElement(you);
		}
		for (int i = 0; i < buddies.length; i++) {
			if (!Double.isNaN(buddies[i].getLatitude())) {
				String name = buddies[i].getAddress() != null ? buddies[i].getAddress() : buddies[i].getEmail();
				Marker marker = new Marker(name, (float) buddies[i].getLongitude(), (float) buddies[i].getLatitude(), 3, false);
				marker.tag = buddies[i].getEmail();
				marker.image = buddyImage;
				markers.addElement(marker);
			}
		}
		elements = markers;
		repaint();
	}
}
