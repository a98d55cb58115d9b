package com.dalvivik.location;

import javax.microedition.lcdui.Image;

public class Buddy extends Place {

    protected boolean online;
    protected int interval;
    protected String password;
    
    /**
     * Maps buddy data onto Place fields: username becomes the key, nick the address, mood the
     * comment and locationName the description. Altitude stays 0.0 and timestamp 0.
     */
    public Buddy(boolean online, String username, String password, String nick, String mood, int interval, Image icon, String locationName, double latitude, double longitude) {
	super();
	this.online = online;
	setKey(username);
	this.password = password;
	setAddress(nick);
	setComment(mood);
	this.interval = interval;
	setIcon(icon);
	setDescription(locationName);
	setLatitude(latitude);
	setLongitude(longitude);
    }

    public final void setPassword(String password) {
        this.password = password;
    }

    /**
     * The update interval in seconds (45 for a new user).
     */
    public final int getInterval() {
        return interval;
    }

    /* UserRecord stores username, nick, mood and location name in the key, address, comment and
     * description slots; these name them as the screens and the location server do. The phone
     * number is the username. */
    public final String getUsername() {
        return getKey();
    }

    public final void setUsername(String username) {
        setKey(username);
    }

    public final String getPhoneNo() {
        return getKey();
    }

    public final String getPassword() {
        return password;
    }

    public final String getNick() {
        return getAddress();
    }

    public final void setNick(String nick) {
        setAddress(nick);
    }

    public final String getMood() {
        return getComment();
    }

    public final void setMood(String mood) {
        setComment(mood);
    }

    public final String getLocationName() {
        return getDescription();
    }

    public final void setLocationName(String locationName) {
        setDescription(locationName);
    }
    
    public final boolean isOnline() {
        return online;
    }
}
