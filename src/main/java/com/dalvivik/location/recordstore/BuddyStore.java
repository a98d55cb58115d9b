/*
 * Loads and saves the user's record and a list of buddy places in the MIDP record store named
 * "buddylocator". load() opens or creates the store, reads every record and dispatches on its
 * leading int type: 0 and 20 are user records, 1 and 2 are buddy records. It keeps the open store
 * in a field that save() and deleteBuddy() use; both skip all store work while that field is null,
 * so load() must run first. save() writes the user as type 20 and each buddy as type 2. It
 * overwrites records that already have an id, adds the rest, and swaps plain places in the vector
 * for BuddyRecords holding their new ids.
 */
package com.dalvivik.location.recordstore;

import com.dalvivik.location.Place;
import com.dalvivik.logger.impl.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Methods for managing record store.
 * 
 * Contains a list of buddy location records that 
 * are stored using RMS. 
 */

public class BuddyStore {

	/**
	 * Logger.
	 */
	private static final Logger log = new Logger(BuddyStore.class.getName(), 0);

	/**
	 * RMS stuff...
	 */
	protected RecordStore recordStore;
	
	/**
	 * User record.
	 */
	protected UserRecord user;
	
	/**
	 * All personal locations.
	 */
	protected Vector buddies;
	
	/**
	 * Constructor.
	 */
	public BuddyStore() {
		super();
	}

	/**
	 * Loads record store.
	 */
	public final void load() {
		log.debug("initRecordStore()");
		int numBuddiesRead = 0;
		buddies = new Vector();
		// Default user used when no user record is stored. Its record id is -1, so the first
		// save() adds a new record. Its NaN coordinates mean no position is known.
		user = new UserRecord(
			false, "username", "password", "nick", "",
			45, null, "", Double.NaN, Double.NaN	
		);
		// Stays true unless a user record of type 0 or 20 is read; together with an empty buddy
		// list it decides whether demo places are added.
		boolean userNotRead = true;
		try {
			recordStore = RecordStore.openRecordStore("buddylocator", true /*create if necessary*/);
			log.info("RecordStore opened."
		    	+ " Size avail: [" + recordStore.getSizeAvailable() + "] bytes."
		    	+ " Size: [" + recordStore.getSize() + "] bytes.");
			// No filter and no comparator, so every record is visited in an undefined order.
			RecordEnumeration re = recordStore.enumerateRecords(null, null, false);
			int recordsRead = 0;
			int recordType = 0;
			ByteArrayInputStream bais;
			DataInputStream in;
			while(re.hasNextElement()) {
				int recordId = re.nextRecordId();
		    	recordsRead++;
		    	bais = new ByteArrayInputStream(recordStore.getRecord(recordId));
		    	in = new DataInputStream(bais);
		    	// The type int is consumed here, so the record constructors start reading at the
		    	// first field after it. This read sits outside the inner try, so an IOException
		    	// here reaches the outer catch and ends the whole loop.
		    	recordType = in.readInt();
			    // An IOException while parsing one record is logged and that record skipped; the
			    // remaining records still load.
			    try {
			    	switch (recordType) {
					case 1:
						BuddyRecord buddy = new BuddyRecord(in, recordId);
						buddies.addElement(buddy);
						numBuddiesRead++;
						log.debug("Buddy v.1 found: " + buddy);
					break;
					case 2:
						BuddyRecord buddy2 = new BuddyRecord(in, recordId, -1);
						buddies.addElement(buddy2);
						numBuddiesRead++;
						log.debug("Buddy found: " + buddy2);
					break;
					case 0:
						userNotRead = false;
						user = new UserRecord(in, recordId);
						log.info("User data read.");
					break;
					case 20:
						userNotRead = false;
						user = new UserRecord(in, recordId, -1);
						log.info("User data read (version 2).");
					break;
					default:
						log.warn("Unknown record type [" + recordType + "].");
					break;
				}
			    } catch (IOException e) {
			    	log.error("IOException for record type [" + recordType + "].");
			    }
			}
			re.destroy();
			log.debug("[" + recordsRead + "] records found.");
			log.info("[" + numBuddiesRead + "] buddies found.");
			// Demo entries are plain Place objects, so the next save() adds them as new records
			// and replaces them in the vector with BuddyRecords.
			if(buddies.size() == 0 && userNotRead) {
				// Adds demo buddies when nothing is stored.
				buddies.addElement(new Place("demo", "demo"));
				buddies.addElement(new Place("demo2", "demo2"));
				buddies.addElement(new Place("demo3", "demo3"));
			}
		} catch (Exception e) {
			// Any failure, including opening the store, leaves whatever was read so far; if
			// opening failed, recordStore stays null and save() does nothing.
			log.logException("Exception while reading from record store.", e);
		}
	}
	
	public final com.dalvivik.location.Buddy getUser() {
		return user;
	}
	
	public final Vector getBuddies() {
		// Returns the live vector, not a copy; save() replaces elements in it.
		return buddies;
	}
	
	/**
	 * Stores record store with all personal locations.
	 */
	public final void save() {
		try {
			// Null until load() has opened the store.
			if(recordStore != null) {
				// First store user data.
			    ByteArrayOutputStream baos = new ByteArrayOutputStream();
			    DataOutputStream out = new DataOutputStream(baos);
			    // Record type 20: user data, version 2.
			    out.writeInt(20);
			    // Field order must match UserRecord(in, id, -1) after the type int: boolean, four
			    // UTF strings, int, UTF string, two doubles. The "" + prefix writes a null value
			    // as the text "null".
			    out.writeBoolean(user.isOnline());
			    out.writeUTF("" + user.getKey());
			    out.writeUTF("" + user.getPassword());
			    out.writeUTF("" + user.getAddress());
			    out.writeUTF("" + user.getComment());
			    out.writeInt(user.getInterval());
			    out.writeUTF("" + user.getDescription());
			    out.writeDouble(user.getLatitude());
			    out.writeDouble(user.getLongitude());
			    byte[] buf = baos.toByteArray();
			    int recordId = user.getRecordId();
			    // -1 marks a user that was never stored; otherwise the existing record is
			    // overwritten in place.
			    if(recordId != -1) {
			    	recordStore.setRecord(recordId, buf, 0, buf.length);
			    } else {
				    recordId = recordStore.addRecord(buf, 0, buf.length);
				    user.setRecordId(recordId);
			    }
				log.debug("User data stored with id [" + user.getRecordId() + "]");
				// Then write buddy information.
			    int buddySavedCounter = 0;
				if(buddies != null) {
					for(int i=0; i < buddies.size(); i++) {
					    Place buddy = (Place) buddies.elementAt(i);
					    // Save buddy.
					    baos = new ByteArrayOutputStream();
					    out = new DataOutputStream(baos);
					    // Layout must match BuddyRecord(in, id, -1): three UTF strings, long
					    // timestamp, three doubles, two UTF strings. Null strings become ""
					    // because writeUTF throws on null.
					    out.writeInt(2);
					    out.writeUTF((buddy.getName()) == null ? "" : buddy.getName());
					    out.writeUTF((buddy.getKey()) == null ? "" : buddy.getKey());
					    out.writeUTF((buddy.getAddress()) == null ? "" : buddy.getAddress());
					    out.writeLong(buddy.getTimestamp());
					    out.writeDouble(buddy.getLatitude());
					    out.writeDouble(buddy.getLongitude());
					    out.writeDouble(buddy.getAltitude());
					    out.writeUTF((buddy.getDescription()) == null ? "" : buddy.getDescription());
					    out.writeUTF((buddy.getComment()) == null ? "" : buddy.getComment());
					    buf = baos.toByteArray();
					    // Check if there is already recordStore of this buddy, if so replace
					    // the exising entry. Otherwise add new.
					    if(buddy instanceof BuddyRecord) {
						    BuddyRecord existingBuddy = (BuddyRecord) buddy;
						    recordId = existingBuddy.getRecordId();
						    if(recordId != -1) {
						    	recordStore.setRecord(recordId, buf, 0, buf.length);
						    } else {
						    	existingBuddy.setRecordId(recordStore.addRecord(buf, 0, buf.length));
						    }
					    } else {
					    	// setElementAt keeps the vector's size, so the index loop is
					    	// unaffected. The next save() then finds a BuddyRecord and overwrites
					    	// its record instead of adding a duplicate.
					    	BuddyRecord newBuddy = new BuddyRecord(buddy);
						    recordId = recordStore.addRecord(buf, 0, buf.length);
					    	newBuddy.setRecordId(recordId);
					    	buddies.setElementAt(newBuddy, i);
					    }
					    buddySavedCounter++;
						log.debug("Buddy stored with id [" + recordId + "]");
					}
				}
				// An exception partway through ends the loop; records written before it stay
				// stored.
				log.info("[" + buddySavedCounter + "] buddies stored.");
			}
		} catch (Exception e) {
			log.logException("Exception while writing to the record store.", e);
		}
	}

	/**
	 * @param 	buddies Personal locations.
	 */
	public final void setBuddies(Vector buddies) {
		// Replacing the list does not delete stored records of buddies left out; only
		// deleteBuddy() removes records.
		this.buddies = buddies;
	}

	/**
	 * Deletes only the stored record of a BuddyRecord with an id other than -1; plain places are
	 * ignored. The place is not removed from the vector, and store errors are logged, not
	 * rethrown.
	 */
	public final void deleteBuddy(Place buddyToBeRemoved) {
		if(buddyToBeRemoved instanceof BuddyRecord) {
			BuddyRecord buddy = (BuddyRecord) buddyToBeRemoved;
			if(recordStore != null) {
				int recordId = buddy.getRecordId();
				if(recordId != -1) {
					try {
						recordStore.deleteRecord(buddy.getRecordId());
						log.info("Deleted buddy from record store.");
					} catch (RecordStoreNotOpenException e) {
						log.error("Got RecordStoreNotOpenException while deleting buddy with record id [" + recordId + "].");
					} catch (InvalidRecordIDException e) {
						log.error("Got InvalidRecordIDException while deleting buddy with record id [" + recordId + "].");
					} catch (RecordStoreException e) {
						log.error("Got RecordStoreException while deleting buddy with record id [" + recordId + "].");
					}
				}
			}
		}
	}

}
