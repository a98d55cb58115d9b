package com.dalvivik.buddylocator2.tracker.providers;

import com.dalvivik.buddylocator2.tracker.ProviderEvent;
import com.dalvivik.buddylocator2.tracker.Tracker;

/**
 * Tracking without a GPS: one position a second along a circle of about 550 meters radius, one
 * lap in 36 steps.
 */
public class SimulationTracker extends Tracker {
	private static final double CENTER_LATITUDE = 59.9127;
	private static final double CENTER_LONGITUDE = 10.7461;
	private volatile boolean running;

	public void run() {
		running = true;
		fireState(1);
		try {
			for (int step = 0; running; step++) {
				double angle = Math.toRadians(step * 10 % 360);
				// A degree of longitude is about half as long as one of latitude here
				firePosition(new ProviderEvent(CENTER_LATITUDE + 0.005 * Math.sin(angle), CENTER_LONGITUDE + 0.01 * Math.cos(angle), 10));
				Thread.sleep(1000);
			}
		} catch (InterruptedException e) {
			// stop
		}
		fireState(11);
	}

	public void stop() {
		running = false;
	}
}
