/*
 * Holds one located entry: an identifying key, text fields, coordinates, a timestamp, an icon and
 * an enabled flag, all open to setters except name. Constructors differ in what they mark unknown:
 * the key-only ones set coordinates to NaN and the timestamp to -1, which LocationFormatter and
 * RelativeDateFormatter print as "N/A". Equality goes by key, and Buddy reuses the generic slots
 * for its own data.
 */
package com.dalvivik.location;

import javax.microedition.lcdui.Image;

public class Place {

    protected String name;
    protected String key;
    protected String comment;
    protected Image icon;
    protected String address;
    protected long timestamp;
    protected double longitude;
    protected double latitude;
    protected double altitude;
    protected String description;
    protected boolean enabled;

    public Place(String name, String key, String address, long timestamp, double latitude, double longitude, double altitude, String description, String comment, boolean enabled, Image icon) {
	this.name = name;
	this.key = key;
	this.address = address;
	this.timestamp = timestamp;
	this.latitude = latitude;
	this.longitude = longitude;
	this.altitude = altitude;
	this.description = description;
	this.comment = comment;
	this.enabled = enabled;
	this.icon = icon;
    }

    /**
     * Same as the full constructor, but with timestamp -1, meaning no time is known.
     */
    public Place(String name, String key, String address, double latitude, double longitude, double altitude, String description, String comment, boolean enabled, Image icon) {
	this.name = name;
	this.key = key;
	this.address = address;
	this.timestamp = -1;
	this.latitude = latitude;
	this.longitude = longitude;
	this.altitude = altitude;
	this.description = description;
	this.comment = comment;
	this.enabled = enabled;
	this.icon = icon;
    }

    /**
     * Leaves numbers at 0 and references null, so coordinates read as 0.0 rather than NaN; Buddy
     * builds on this and sets its fields afterwards.
     */
    public Place() {
    }
    
    public Place(String name, String key) {
	this.name = name;
	this.key = key;
	this.latitude = Double.NaN;
	this.longitude = Double.NaN;
	this.altitude = Double.NaN;
	this.timestamp = -1;
    }
    
    /**
     * Like the name-and-key constructor, with name left null.
     */
    public Place(String key) {
	this.key = key;
	this.latitude = Double.NaN;
	this.longitude = Double.NaN;
	this.altitude = Double.NaN;
	this.timestamp = -1;
    }

	public final String getName() {
		return name;
	}

	public final String getKey() {
		return key;
	}

	public final void setKey(String key) {
		this.key = key;
	}

	public final double getAltitude() {
		return altitude;
	}

	public final void setAltitude(double altitude) {
		this.altitude = altitude;
	}

	public final double getLatitude() {
		return latitude;
	}

	public final void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public final String getDescription() {
		return description;
	}

	public final void setDescription(String description) {
		this.description = description;
	}

	public final double getLongitude() {
		return longitude;
	}

	public final void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public final String getComment() {
		return comment;
	}

	public final void setComment(String comment) {
		this.comment = comment;
	}
	
	public final String getAddress() {
		return address;
	}
	
	public final void setAddress(String address) {
		this.address = address;
	}
	
	public final long getTimestamp() {
		return timestamp;
	}
	
	public final void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	
	/**
	 * The accuracy in metres lives in the altitude slot, as the location server's reply parser and
	 * BuddyDetailsScreen use it.
	 */
	public final double getAccuracy() {
		return altitude;
	}

	public final void setAccuracy(double accuracy) {
		this.altitude = accuracy;
	}

	public final boolean isEnabled() {
		return enabled;
	}
	
	public final void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public final Image getIcon() {
		return icon;
	}

	public final void setIcon(Image icon) {
		this.icon = icon;
	}
	
	public String toString() {
		// For key "k1", address "Home", latitude 1.5 and longitude 2.0 this gives "[<k1>
		// Home:1.5:2.0]".
		return "[<" + getKey() + "> " + getAddress() + ":" + getLatitude() + ":" + getLongitude() +"]"; 
	}
	
	public boolean equals(Object obj) {
	    if (obj instanceof Place) {
		String key = ((Place)obj).getKey();
		// When obj has a non-null, non-empty key, it equals any Place with the same key, whatever
		// its other fields; a null key on this side simply compares unequal.
		if (key != null && !"".equals(key)) {
		    return key.equals(getKey());
		}
	    }
		// Without a usable key on obj, or when obj is not a Place, only the same instance is
		// equal.
		return super.equals(obj);
	}
}
