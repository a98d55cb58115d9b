/*
 * Holds one reply of location results: the place and message vectors with a total count, plus a
 * status, an error text and an index that are set afterwards through setters.
 */
package com.dalvivik.location;

import java.util.Vector;

public final class LocationResults {
    protected Vector messages;
    protected int total;
    protected Vector places;
    /**
     * index, error and status stay 0 and null until their setters run; the class itself never
     * reads or checks them.
     */
    protected int index;
    protected String error;
    protected String status;
    
    public LocationResults(Vector places, Vector messages, int total) {
	this.places = places;
	this.messages = messages;
	this.total = total;
    }
    
    /**
     * Only the count is known; getPlaces and getMessages return null.
     */
    public LocationResults(int length) {
	this(null, null, length);
    }

    public final int getTotal() {
        return total;
    }
    
    public final Vector getPlaces() {
        return places;
    }
    
    public final Vector getMessages() {
        return messages;
    }

    public final String getStatus() {
	return status;
    }

    public final int getIndex() {
	return index;
    }

    public final String getError() {
	return error;
    }
    
    public final void setStatus(String status) {
	this.status = status;
    }

    public final void setError(String error) {
	this.error = error;
    }

    public final void setIndex(int index) {
	this.index = index;
    }
}
