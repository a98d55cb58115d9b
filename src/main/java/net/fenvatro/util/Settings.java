package net.fenvatro.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * The application settings: text values by key, kept together in one record of a record store.
 * Numbers and flags are stored as their text.
 */
public final class Settings {
    private static Settings instance = null;

    private final Hashtable values = new Hashtable();
    private final String storeName;
    private int recordId = -1;

    private Settings(String storeName) {
        this.storeName = storeName;
    }

    /**
     * Opens the store of this name and reads it; a null name returns the settings already open.
     * Reads and saves hold one lock, so that a save on another thread never closes the store
     * under a read.
     */
    public static synchronized Settings open(MIDlet midlet, String name) throws Exception {
        if (name == null) {
            return instance;
        }
        Settings settings = new Settings(name);
        RecordStore store = RecordStore.openRecordStore(name, true);
        RecordEnumeration records = store.enumerateRecords(null, null, false);
        if (records.hasNextElement()) {
            settings.recordId = records.nextRecordId();
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(settings.recordId)));
            for (int i = in.readInt(); i > 0; i--) {
                settings.values.put(in.readUTF(), in.readUTF());
            }
        }
        store.closeRecordStore();
        instance = settings;
        return settings;
    }

    /**
     * Writes every value to the store. Errors are printed, never thrown; the store is closed after
     * each save, so close changes nothing.
     */
    public void save(boolean close) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(values.size());
            for (Enumeration keys = values.keys(); keys.hasMoreElements();) {
                String key = (String) keys.nextElement();
                out.writeUTF(key);
                out.writeUTF((String) values.get(key));
            }
            byte[] data = bytes.toByteArray();
            synchronized (Settings.class) {
                RecordStore store = RecordStore.openRecordStore(storeName, true);
                if (recordId == -1) {
                    recordId = store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(recordId, data, 0, data.length);
                }
                store.closeRecordStore();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Hashtable getAll() {
        return values;
    }

    public String get(String key, String defaultValue) {
        String value = (String) values.get(key);
        return value == null ? defaultValue : value;
    }

    public int get(String key, int defaultValue) {
        try {
            return Integer.parseInt(get(key, Integer.toString(defaultValue)));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public boolean get(String key, boolean defaultValue) {
        return get(key, defaultValue ? "true" : "false").equals("true");
    }

    /** A null value removes the key. */
    public void put(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    public void put(String key, int value) {
        put(key, Integer.toString(value));
    }

    public void put(String key, boolean value) {
        put(key, value ? "true" : "false");
    }

    public String getString(String key, String defaultValue) {
        return get(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        return get(key, defaultValue);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return get(key, defaultValue);
    }

    public void putString(String key, String value) {
        put(key, value);
    }

    public void putInt(String key, int value) {
        put(key, value);
    }

    public void putBoolean(String key, boolean value) {
        put(key, value);
    }

    public void setString(String key, String value) {
        put(key, value);
    }

    public void setInt(String key, int value) {
        put(key, value);
    }

    public void setBoolean(String key, boolean value) {
        put(key, value);
    }
}
