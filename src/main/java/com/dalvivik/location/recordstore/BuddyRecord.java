package com.dalvivik.location.recordstore;

import com.dalvivik.location.Place;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Contains buddy (i.e. someone that has registered their location) location data.
 * 
 */
public final class BuddyRecord extends Place {

	/**
	 * Internal identifier for storage.
	 */
	protected int recordId;

	/**
	 * Loads saved record entry.
	 * 
	 * @param	in		Input stream to read from.
	 * 
	 * @throws				IOException		In case of errors.
	 * 
	 */
	public BuddyRecord(DataInputStream in, int recordId) throws IOException {
		// Version 1 layout is name, key, address, an unused string, then doubles and two strings.
		// Left-to-right argument evaluation fixes the read order.
		super(
			in.readUTF(), 
			in.readUTF(), 
			in.readUTF(), 
			skipUTFAndReadDouble(in), 
			in.readDouble(), 
			in.readDouble(), 
			in.readUTF(), 
			in.readUTF(), 
			false, null
		);
		setRecordId(recordId);
	}
	
	/**
	 * Loads saved record entry.
	 * 
	 * @param	in		Input stream to read from.
	 * 
	 * @see				BuddyStore#save().
	 * 
	 * @throws 			IOException		In case of errors.
	 * 
	 */
	public BuddyRecord(DataInputStream in, int recordId, int recordType) throws IOException {
		super(
			in.readUTF(), 
			in.readUTF(), 
			in.readUTF(), 
			in.readLong(), 
			in.readDouble(), 
			in.readDouble(), 
			in.readDouble(), 
			in.readUTF(), 
			in.readUTF(), 
			false, null
		);
		setRecordId(recordId);
	}
	
	public BuddyRecord(Place place) {
		// recordId is not set here and keeps Java's default 0; save() sets the real ID right after
		// adding the record.
		super(
			place.getName(), 
			place.getKey(),
			place.getAddress(), 
			place.getTimestamp(), 
			place.getLatitude(), 
			place.getLongitude(), 
			place.getAltitude(), 
			place.getDescription(), 
			place.getComment(), 
			place.isEnabled(),
			place.getIcon()
		);
	}

	/**
	 * Constructor.
	 */
	public BuddyRecord() {
		super();
	}

	/**
	 * Skips the unused string that version 1 records keep before
	 * the coordinates and reads the following double.
	 */
	private static double skipUTFAndReadDouble(DataInputStream in) throws IOException {
		// A helper is needed because no statement may run before super(), so the skip must happen
		// inside the argument list.
		in.readUTF();
		return in.readDouble();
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
