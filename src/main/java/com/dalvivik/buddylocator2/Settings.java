/*
 * Plain holder of the user's details and the application settings. BuddyStore writes and reloads
 * every field except the server host, port and update interval, which have no setters and so
 * always keep the defaults set here.
 */
package com.dalvivik.buddylocator2;

/**
 * Your details and the application settings, kept in the record store with the buddies. The
 * e-mail is the username the server login uses.
 */
public class Settings {
	/**
	 * Strings start as "" rather than null, but the setters accept null, so BuddyStore still maps
	 * null to "" before writing.
	 */
	private String email = "";
	private String password = "";
	private String nickname = "";
	private String mood = "";
	private String locationName = "";
	// 0 simulation, 1 location API (JSR 179), 2 Bluetooth (JSR 82)
	private int locationMethod;
	private boolean guessServiceUrl;
	private boolean reconnectOnEof;
	private String serviceUrl = "";
	/**
	 * NaN until a position is set; BuddyMapCanvas adds the "You" marker only once the latitude is
	 * a number.
	 */
	private double latitude = Double.NaN;
	private double longitude = Double.NaN;
	// The location server and how often positions are exchanged with it, in milliseconds
	private String serverHost = "www.location-server.example";
	private int serverPort = 80;
	/**
	 * 10000 ms is 10 s; PositionProvider sleeps this long after each exchange when handed it
	 * through setUpdateInterval, so the real period is the exchange time plus the interval.
	 */
	private int updateInterval = 10000;

	public final String getEmail() {
		return email;
	}

	public final void setEmail(String email) {
		this.email = email;
	}

	public final String getPassword() {
		return password;
	}

	public final void setPassword(String password) {
		this.password = password;
	}

	public final String getNickname() {
		return nickname;
	}

	public final void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public final String getMood() {
		return mood;
	}

	public final void setMood(String mood) {
		this.mood = mood;
	}

	public final String getLocationName() {
		return locationName;
	}

	public final void setLocationName(String locationName) {
		this.locationName = locationName;
	}

	public final int getLocationMethod() {
		return locationMethod;
	}

	public final void setLocationMethod(int locationMethod) {
		this.locationMethod = locationMethod;
	}

	public final boolean isGuessServiceUrl() {
		return guessServiceUrl;
	}

	public final void setGuessServiceUrl(boolean guessServiceUrl) {
		this.guessServiceUrl = guessServiceUrl;
	}

	public final boolean isReconnectOnEof() {
		return reconnectOnEof;
	}

	public final void setReconnectOnEof(boolean reconnectOnEof) {
		this.reconnectOnEof = reconnectOnEof;
	}

	public final String getServiceUrl() {
		return serviceUrl;
	}

	public final void setServiceUrl(String serviceUrl) {
		this.serviceUrl = serviceUrl;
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

	public final String getServerHost() {
		return serverHost;
	}

	public final int getServerPort() {
		return serverPort;
	}

	public final int getUpdateInterval() {
		return updateInterval;
	}
}
