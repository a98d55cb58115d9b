/*
 * Forwards a JSR 179 LocationProvider to the tracker listeners. run registers this object as the
 * provider's listener, reports the provider's state and then returns. Later fixes and state
 * changes arrive through the callbacks below and go out through firePosition and fireState.
 */
package com.dalvivik.buddylocator2.tracker.providers;

import com.dalvivik.buddylocator2.tracker.ProviderEvent;
import com.dalvivik.buddylocator2.tracker.Tracker;
import com.dalvivik.logger.impl.Logger;

import javax.microedition.location.Criteria;
import javax.microedition.location.Location;
import javax.microedition.location.LocationException;
import javax.microedition.location.LocationListener;
import javax.microedition.location.LocationProvider;
import javax.microedition.location.QualifiedCoordinates;

/**
 * Tracking with the phone's own location API (JSR 179): the provider's valid fixes are handed on
 * as positions, its state changes as tracker states.
 */
public class LocationApiTracker extends Tracker implements LocationListener {
	private static final Logger log = new Logger(LocationApiTracker.class.getName(), 0);
	private LocationProvider provider;

	public void run() {
		try {
			provider = LocationProvider.getInstance(new Criteria());
			// -1: the provider's own interval, timeout and maximum age
			provider.setLocationListener(this, -1, -1, -1);
			// The JSR 179 states AVAILABLE, TEMPORARILY_UNAVAILABLE and OUT_OF_SERVICE are 1, 2
			// and 3, the listener's own codes, so they pass unchanged.
			fireState(provider.getState());
		} catch (LocationException e) {
			log.logException("No location provider.", e);
			fireState(12);
		}
	}

	public void stop() {
		// Without a provider, stop reports nothing, so a second call sends no second 11.
		if (provider != null) {
			provider.setLocationListener(null, -1, -1, -1);
			provider = null;
			fireState(11);
		}
	}

	public void locationUpdated(LocationProvider provider, Location location) {
		if (location.isValid()) {
			QualifiedCoordinates coordinates = location.getQualifiedCoordinates();
			firePosition(new ProviderEvent(coordinates.getLatitude(), coordinates.getLongitude(), coordinates.getHorizontalAccuracy()));
		}
	}

	public void providerStateChanged(LocationProvider provider, int newState) {
		fireState(newState);
	}
}
