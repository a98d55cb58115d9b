package com.dalvivik.location.recordstore;

import com.dalvivik.location.Buddy;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Contains user (i.e. phone owner) location data.
 * 
 */
public final class UserRecord extends Buddy {

	/**
	 * Internal identifier for storage.
	 */
	protected int recordId;

	/**
	 * Loads saved record entry (version 1, without coordinates).
	 * 
	 * @param	in		Input stream to read from.
	 * 
	 * @throws IOException		In case of errors.
	 * 
	 */
	public UserRecord(DataInputStream in, int recordId) throws IOException {
		// Java evaluates these arguments left to right, so the reads consume the stream in exactly
		// this order, after the type int the caller already read. Version 1 records hold no
		// coordinates, so both start as NaN.
		this(
			in.readBoolean(), 
			in.readUTF(), 
			in.readUTF(), 
			in.readUTF(), 
			in.readUTF(),  
			in.readInt(), 
			null, 
			in.readUTF(), 
			Double.NaN,
			Double.NaN 
		);
		setRecordId(recordId);
	}
	
	/**
	 * Loads saved record entry.
	 * 
	 * @param	in					Input stream to read from.
	 * 
	 * @see								BuddyStore#save().
	 * 
	 * @throws	IOException				In case of errors.
	 * 
	 */
	public UserRecord(DataInputStream in, int recordId, int recordType) throws IOException {
		// Same order as version 1 plus two trailing doubles; this must match what
		// BuddyStore.save() writes for type 20.
		this(
			in.readBoolean(), 
			in.readUTF(), 
			in.readUTF(), 
			in.readUTF(), 
			in.readUTF(),  
			in.readInt(), 
			null, 
			in.readUTF(), 
			in.readDouble(), 
			in.readDouble()
		);
		setRecordId(recordId);
	}
	
	
	/**
	 * Constructor.
	 *	@param interval 	update interval in seconds.
	 */
	public UserRecord(boolean online, String username, String password, String nick, String mood, int interval, Image icon, String locationName, double latitude, double longitude) {
		super(online, username, password, nick, mood, interval, icon, locationName, latitude, longitude);
		// -1 marks a user not yet stored; save() then adds a record and keeps its ID.
		setRecordId(-1);
	}

	/**
	 * Returns internal ID for record storage.
	 * 
	 * @return Internal ID for record storage.
	 */
	public final int getRecordId() {
		return recordId;
	}

	/**
	 * Sets internal ID for record storage.
	 * 
	 * @param recordId Internal ID for record storage.
	 */
	public final void setRecordId(int recordId) {
		this.recordId = recordId;
	}
}
