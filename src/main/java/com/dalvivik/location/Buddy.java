package com.dalvivik.location;

import javax.microedition.lcdui.Image;

public class Buddy extends Place {

    protected boolean online;
    protected int accuracy;
    protected String nickname;
    
    /**
     * Maps buddy data onto Place fields: id becomes the key, status the comment and address2 the
     * description. Altitude stays 0.0 and timestamp 0.
     */
    public Buddy(boolean online, String id, String nickname, String address, String status, int accuracy, Image defaultIcon, String address2, double latitude, double longitude) {
	super();
	this.online = online;
	setKey(id);
	this.nickname = nickname;
	setAddress(address);
	setComment(status);
	this.accuracy = accuracy;
	setIcon(defaultIcon);
	setDescription(address2);
	setLatitude(latitude);
	setLongitude(longitude);
    }

    public final String getNickname() {
        return nickname;
    }

    public final void setNickname(String nickname) {
        this.nickname = nickname;
    }

    /**
     * The int accuracy slot holds the update interval in seconds (45 for a new user).
     */
    public final int getInterval() {
        return accuracy;
    }

    /* UserRecord stores username, password, nick, mood and location name in the key, nickname,
     * address, comment and description slots; these name them as the screens and the location
     * server do. The phone number is the username. */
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
        return nickname;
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
