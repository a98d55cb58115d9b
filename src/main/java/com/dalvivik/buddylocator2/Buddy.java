/*
 * Holds one buddy's identity and last known position: BuddyStore reads and writes every field, and
 * ServerResponse builds buddies from server replies. Identity is the e-mail alone, so equals and
 * hashCode let a buddy parsed from a reply find the stored buddy with the same e-mail and its
 * record id.
 */
package com.dalvivik.buddylocator2;

/**
 * A buddy, known by e-mail. Unknown values are NaN, an unknown timestamp is -1.
 */
public class Buddy {
	private final String email;
	private final String nickname;
	private String mood;
	private String locationName;
	private String address;
	private boolean online;
	/**
	 * NaN marks a latitude with no value yet; ServerResponse also leaves it NaN when a reply lacks
	 * the key, and BuddyMapCanvas draws no marker for a buddy whose latitude is NaN.
	 */
	private double latitude = Double.NaN;
	private double longitude = Double.NaN;
	private double altitude = Double.NaN;
	private double accuracy = Double.NaN;
	private double speed = Double.NaN;
	private double course = Double.NaN;
	/**
	 * Otherwise milliseconds since the epoch; for a reply line "timestamp=30", ServerResponse
	 * stores the current time minus 30000.
	 */
	private long timestamp = -1;

	public Buddy(String email, String nickname) {
		this.email = email;
		this.nickname = nickname;
	}

	public final String getEmail() {
		return email;
	}

	public final String getNickname() {
		return nickname;
	}

	public final String getMood() {
		return mood;
	}

	public final String getLocationName() {
		return locationName;
	}

	public final boolean isOnline() {
		return online;
	}

	public final String getAddress() {
		return address;
	}

	public final void setAddress(String address) {
		this.address = address;
	}

	public final double getLatitude() {
		return latitude;
	}

	public final void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public final double getLongitude() {
		return longitude;
	}

	public final void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public final double getAltitude() {
		return altitude;
	}

	public final void setAltitude(double altitude) {
		this.altitude = altitude;
	}

	public final double getAccuracy() {
		return accuracy;
	}

	public final void setAccuracy(double accuracy) {
		this.accuracy = accuracy;
	}

	public final double getSpeed() {
		return speed;
	}

	public final void setSpeed(double speed) {
		this.speed = speed;
	}

	public final double getCourse() {
		return course;
	}

	public final void setCourse(double course) {
		this.course = course;
	}

	public final long getTimestamp() {
		return timestamp;
	}

	public final void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * Buddies are the same when their e-mails are; server answers are matched this way.
	 */
	public boolean equals(Object obj) {
		// A null e-mail makes equals false for every argument.
		return obj instanceof Buddy && email != null && email.equals(((Buddy) obj).email);
	}

	public int hashCode() {
		// Matches equals, which looks only at the e-mail, so equal buddies share a hash bucket in
		// BuddyStore's record-id table.
		return email == null ? 0 : email.hashCode();
	}
}
