/*
 * Keeps one RMS record store that holds a settings record and one record per buddy, each a
 * DataOutputStream byte image whose leading int tells the two apart. open must come first: its
 * first call loads the Settings and the buddy Vector and remembers each record id, the settings id
 * in settingsRecordId and each buddy's in recordIds keyed by Buddy, whose equality is its e-mail.
 * saveBuddies overwrites those records and adds records for buddies with no id yet, and
 * removeBuddy deletes a buddy's record; both rely on the ids that load and earlier saves
 * collected.
 */
package com.dalvivik.buddylocator2.store;

import com.dalvivik.buddylocator2.Buddy;
import com.dalvivik.buddylocator2.Settings;
import com.dalvivik.logger.impl.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Keeps the settings and the buddies in RMS. Every record starts with an int type: 0 is the
 * settings, 1 a buddy.
 */
public class BuddyStore {
	private static final Logger log = new Logger(BuddyStore.class.getName(), 0);

	/**
	 * Null until open succeeds.
	 */
	private RecordStore recordStore;
	private Settings settings;
	private Vector buddies;
	/**
	 * -1 means no settings record exists yet, so the first save adds one.
	 */
	private int settingsRecordId = -1;
	// Record id of each stored buddy, by buddy
	private final Hashtable recordIds = new Hashtable();

	/**
	 * Opens the record store; the first open reads the settings and buddies from it.
	 */
	public final void open() {
		try {
			recordStore = RecordStore.openRecordStore("buddylocator2", true);
			// settings is assigned at the start of load, so even a load that fails partway counts
			// as done, and later opens only reopen the store.
			if (settings == null) {
				load();
			}
		} catch (Exception e) {
			// Failures are only logged; if the first open fails, getSettings and getBuddies return
			// null.
			log.logException("Exception while reading from record store.", e);
		}
	}

	private void load() throws RecordStoreException, IOException {
		settings = new Settings();
		buddies = new Vector();
		// No filter and no comparator, so records come in no fixed order and the buddy vector may
		// not keep the order of the last save.
		RecordEnumeration re = recordStore.enumerateRecords(null, null, false);
		while (re.hasNextElement()) {
			int recordId = re.nextRecordId();
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(recordId)));
			// Any type other than 0 is read as a buddy; each branch reads fields in exactly the
			// order saveBuddies writes them.
			if (in.readInt() == 0) {
				settingsRecordId = recordId;
				settings.setEmail(in.readUTF());
				settings.setPassword(in.readUTF());
				settings.setNickname(in.readUTF());
				settings.setMood(in.readUTF());
				settings.setLocationName(in.readUTF());
				settings.setLocationMethod(in.readInt());
				settings.setGuessServiceUrl(in.readBoolean());
				settings.setReconnectOnEof(in.readBoolean());
				settings.setServiceUrl(in.readUTF());
				settings.setLatitude(in.readDouble());
				settings.setLongitude(in.readDouble());
			} else {
				// Java evaluates arguments left to right, so the e-mail is read before the
				// nickname, matching the write order.
				Buddy buddy = new Buddy(in.readUTF(), in.readUTF());
				buddy.setAddress(in.readUTF());
				buddy.setLatitude(in.readDouble());
				buddy.setLongitude(in.readDouble());
				buddy.setAltitude(in.readDouble());
				buddy.setAccuracy(in.readDouble());
				buddy.setSpeed(in.readDouble());
				buddy.setCourse(in.readDouble());
				buddy.setTimestamp(in.readLong());
				buddies.addElement(buddy);
				// Keyed by the Buddy, that is by e-mail; if two records hold the same e-mail, the
				// later one's id replaces the earlier one in this table.
				recordIds.put(buddy, new Integer(recordId));
			}
		}
		log.info("[" + buddies.size() + "] buddies found.");
	}

	public final void close() {
		try {
			recordStore.closeRecordStore();
		} catch (RecordStoreException e) {
			log.logException("Exception while closing the record store.", e);
		}
	}

	public final Settings getSettings() {
		return settings;
	}

	public final Vector getBuddies() {
		return buddies;
	}

	/**
	 * Writes the settings, then each buddy over its own record or into a new one.
	 */
	public final void saveBuddies(Vector buddies) {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(baos);
			// Type 0 first, so that load takes this record as the settings.
			out.writeInt(0);
			// text maps null to "", so a null value, such as the nickname of a buddy built by
			// ServerResponse, reads back as "" rather than null.
			out.writeUTF(text(settings.getEmail()));
			out.writeUTF(text(settings.getPassword()));
			out.writeUTF(text(settings.getNickname()));
			out.writeUTF(text(settings.getMood()));
			out.writeUTF(text(settings.getLocationName()));
			out.writeInt(settings.getLocationMethod());
			out.writeBoolean(settings.isGuessServiceUrl());
			out.writeBoolean(settings.isReconnectOnEof());
			out.writeUTF(text(settings.getServiceUrl()));
			// NaN doubles are written and read back unchanged, so unknown positions survive a save
			// and a reload.
			out.writeDouble(settings.getLatitude());
			out.writeDouble(settings.getLongitude());
			// The first save adds a record and keeps its id, so later saves overwrite that same
			// record.
			settingsRecordId = write(settingsRecordId, baos.toByteArray());
			// Locks the vector passed in, not the field, for the whole write loop, so code that
			// locks the same vector waits until all buddies are stored.
			synchronized (buddies) {
				for (int i = 0; i < buddies.size(); i++) {
					Buddy buddy = (Buddy) buddies.elementAt(i);
					baos = new ByteArrayOutputStream();
					out = new DataOutputStream(baos);
					out.writeInt(1);
					out.writeUTF(text(buddy.getEmail()));
					out.writeUTF(text(buddy.getNickname()));
					out.writeUTF(text(buddy.getAddress()));
					out.writeDouble(buddy.getLatitude());
					out.writeDouble(buddy.getLongitude());
					out.writeDouble(buddy.getAltitude());
					out.writeDouble(buddy.getAccuracy());
					out.writeDouble(buddy.getSpeed());
					out.writeDouble(buddy.getCourse());
					out.writeLong(buddy.getTimestamp());
					// The lookup goes by e-mail, so a different Buddy object with the same e-mail
					// overwrites the same record.
					Integer recordId = (Integer) recordIds.get(buddy);
					recordIds.put(buddy, new Integer(write(recordId == null ? -1 : recordId.intValue(), baos.toByteArray())));
				}
			}
			log.info("[" + buddies.size() + "] buddies stored.");
		} catch (Exception e) {
			// An exception stops the loop; records written before it stay in the store.
			log.logException("Exception while writing to the record store.", e);
		}
	}

	public final void removeBuddy(Buddy buddy) {
		// A buddy that was never loaded or saved has no id, and nothing is deleted.
		Integer recordId = (Integer) recordIds.remove(buddy);
		if (recordId != null) {
			try {
				recordStore.deleteRecord(recordId.intValue());
			} catch (RecordStoreException e) {
				log.logException("Exception while deleting buddy [" + buddy.getEmail() + "].", e);
			}
		}
	}

	/**
	 * Overwrites the record, or adds one when the id is -1; returns the record's id.
	 */
	private int write(int recordId, byte[] data) throws RecordStoreException {
		// -1 is the marker for a record not yet stored; addRecord returns the id of the new
		// record.
		if (recordId == -1) {
			return recordStore.addRecord(data, 0, data.length);
		}
		recordStore.setRecord(recordId, data, 0, data.length);
		return recordId;
	}

	// writeUTF cannot write null
	private static String text(String s) {
		return s == null ? "" : s;
	}
}
