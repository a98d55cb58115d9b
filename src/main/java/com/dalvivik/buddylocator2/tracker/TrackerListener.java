package com.dalvivik.buddylocator2.tracker;

/**
 * Gets what a tracker finds: each new position, and each change of the tracker's state (1
 * available, 2 temporarily unavailable, 3 out of service, 11 search stopped, 12 search failed).
 */
public interface TrackerListener {
	void onProviderEvent(ProviderEvent event);

	void onProviderStateChanged(int state);
}
