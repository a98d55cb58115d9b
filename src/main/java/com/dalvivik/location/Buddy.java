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

    public final int getAccuracy() {
        return accuracy;
    }
    
    public final boolean isOnline() {
        return online;
    }
}
