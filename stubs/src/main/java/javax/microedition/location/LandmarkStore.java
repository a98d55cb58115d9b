/*
 * Stand-in for the JSR-179 location API (javax.microedition.location): landmark stores kept in the
 * phone's record stores (RMS). The default store (name null) is the record store "landmarks", a
 * named store is "landmarks:" + its name; each landmark is one record. Each call opens and closes
 * the record store under one lock, so that no thread closes it while another reads it.
 */
package javax.microedition.location;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class LandmarkStore {
	private static final String PREFIX = "landmarks";

	private final String name;

	private LandmarkStore(String name) {
		this.name = name;
	}

	private static String recordStoreName(String storeName) {
		return storeName == null ? PREFIX : PREFIX + ":" + storeName;
	}

	/** The default store for null, else the named store, or null when there is no such store. */
	public static synchronized LandmarkStore getInstance(String storeName) {
		if (storeName == null) {
			return new LandmarkStore(null);
		}
		String[] names = listLandmarkStores();
		for (int i = 0; names != null && i < names.length; i++) {
			if (names[i].equals(storeName)) {
				return new LandmarkStore(storeName);
			}
		}
		return null;
	}

	/** Names of the named stores, or null when there are none. */
	public static synchronized String[] listLandmarkStores() {
		List<String> names = new ArrayList<>();
		String[] recordStores = RecordStore.listRecordStores();
		for (int i = 0; recordStores != null && i < recordStores.length; i++) {
			if (recordStores[i].startsWith(PREFIX + ":")) {
				names.add(recordStores[i].substring(PREFIX.length() + 1));
			}
		}
		return names.isEmpty() ? null : names.toArray(new String[0]);
	}

	public static synchronized void createLandmarkStore(String storeName) throws IOException, LandmarkException {
		if (getInstance(storeName) != null) {
			throw new IllegalArgumentException("landmark store " + storeName + " exists");
		}
		close(open(storeName));
	}

	public Enumeration getLandmarks() throws IOException {
		synchronized (LandmarkStore.class) {
			List<Landmark> landmarks = new ArrayList<>();
			RecordStore store = open(name);
			try {
				RecordEnumeration records = store.enumerateRecords(null, null, false);
				while (records.hasNextElement()) {
					int id = records.nextRecordId();
					Landmark landmark = read(new DataInputStream(new ByteArrayInputStream(store.getRecord(id))));
					landmark.storeName = name;
					landmark.recordId = id;
					landmarks.add(landmark);
				}
			} catch (RecordStoreException e) {
				throw new IOException(e.toString());
			} finally {
				close(store);
			}
			return landmarks.isEmpty() ? null : Collections.enumeration(landmarks);
		}
	}

	/** Adds the landmark (the category is not kept). */
	public void addLandmark(Landmark landmark, String category) throws IOException {
		// The category argument is dropped in this stub, while JSR-179 also puts the landmark into
		// that category.
		synchronized (LandmarkStore.class) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			write(landmark, new DataOutputStream(bytes));
			RecordStore store = open(name);
			try {
				landmark.recordId = store.addRecord(bytes.toByteArray(), 0, bytes.size());
				landmark.storeName = name;
			} catch (RecordStoreException e) {
				throw new IOException(e.toString());
			} finally {
				close(store);
			}
		}
	}

	public void deleteLandmark(Landmark landmark) throws IOException, LandmarkException {
		synchronized (LandmarkStore.class) {
			if (landmark.recordId < 0 || !String.valueOf(landmark.storeName).equals(String.valueOf(name))) {
				throw new LandmarkException("landmark " + landmark.getName() + " does not belong to this store");
			}
			RecordStore store = open(name);
			try {
				store.deleteRecord(landmark.recordId);
				landmark.recordId = -1;
			} catch (RecordStoreException e) {
				// An already deleted record throws here in this stub. JSR-179 silently ignores
				// deleting a landmark of this store that was already removed.
				throw new LandmarkException("landmark " + landmark.getName() + " is not in this store");
			} finally {
				close(store);
			}
		}
	}

	private static void write(Landmark landmark, DataOutputStream out) throws IOException {
		out.writeUTF(landmark.getName());
		out.writeBoolean(landmark.getDescription() != null);
		out.writeUTF(String.valueOf(landmark.getDescription()));
		QualifiedCoordinates c = landmark.getQualifiedCoordinates();
		// a landmark may have no coordinates
		out.writeBoolean(c != null);
		if (c != null) {
			out.writeDouble(c.getLatitude());
			out.writeDouble(c.getLongitude());
			out.writeFloat(c.getAltitude());
			out.writeFloat(c.getHorizontalAccuracy());
		}
		AddressInfo address = landmark.getAddressInfo();
		out.writeBoolean(address != null);
		for (int field = 1; address != null && field <= AddressInfo.FIELDS; field++) {
			out.writeBoolean(address.getField(field) != null);
			out.writeUTF(String.valueOf(address.getField(field)));
		}
	}

	private static Landmark read(DataInputStream in) throws IOException {
		String name = in.readUTF();
		boolean hasDescription = in.readBoolean();
		String description = in.readUTF();
		QualifiedCoordinates c = !in.readBoolean() ? null
				: new QualifiedCoordinates(in.readDouble(), in.readDouble(), in.readFloat(), in.readFloat(), Float.NaN);
		AddressInfo address = null;
		if (in.readBoolean()) {
			address = new AddressInfo();
			for (int field = 1; field <= AddressInfo.FIELDS; field++) {
				boolean present = in.readBoolean();
				String value = in.readUTF();
				if (present) {
					address.setField(field, value);
				}
			}
		}
		return new Landmark(name, hasDescription ? description : null, c, address);
	}

	private static RecordStore open(String storeName) throws IOException {
		try {
			return RecordStore.openRecordStore(recordStoreName(storeName), true);
		} catch (RecordStoreException e) {
			throw new IOException(e.toString());
		}
	}

	private static void close(RecordStore store) {
		try {
			store.closeRecordStore();
		} catch (RecordStoreException e) {
			// already closed
		}
	}
}
