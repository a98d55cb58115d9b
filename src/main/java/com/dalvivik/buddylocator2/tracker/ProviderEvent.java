/*
 * Carries one position from a tracker to its listeners; every field is final, so one event can go
 * to each listener unchanged.
 */
package com.dalvivik.buddylocator2.tracker;

/**
 * One position from a tracker; accuracy in meters, NaN when unknown.
 */
public class ProviderEvent {
	private final double latitude;
	private final double longitude;
	/**
	 * NaN from the Bluetooth tracker, 10 from the simulation.
	 */
	private final double accuracy;

	public ProviderEvent(double latitude, double longitude, double accuracy) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.accuracy = accuracy;
	}

	public final double getLatitude() {
		return latitude;
	}

	public final double getLongitude() {
		return longitude;
	}

	public final double getAccuracy() {
		return accuracy;
	}

	public String toString() {
		return "Position [" + latitude + "," + longitude + "] accuracy [" + accuracy + "]";
	}
}
