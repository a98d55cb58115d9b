/*
 * Stand-in for the JSR-179 location API (javax.microedition.location), which no registry serves.
 * The provider replays a recorded walk: the NMEA file that the system property stubs.location.nmea
 * names (the launcher points it at stubs/data/walk.nmea). Each $GPGGA starts one recorded fix; a
 * listener gets the next fix every interval, looping at the end of the file, and each replayed fix
 * is checked against the proximity registrations.
 */
package javax.microedition.location;

import gps.datatypes.NmeaData;
import gps.parser.NmeaParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class LocationProvider {
	public static final int AVAILABLE = 1;
	public static final int TEMPORARILY_UNAVAILABLE = 2;
	public static final int OUT_OF_SERVICE = 3;

	/** A satellite receiver in the phone, working on its own. */
	private static final int METHOD = Location.MTE_SATELLITE | Location.MTY_TERMINALBASED | Location.MTA_UNASSISTED;
	/** Metres of error per unit of HDOP. */
	private static final float METRES_PER_HDOP = 5f;

	private static final List<Registration> registrations = new ArrayList<>();
	private static Location lastLocation;

	private final List<String> fixes;
	private Thread replay;

	private LocationProvider(List<String> fixes) {
		this.fixes = fixes;
	}

	public static LocationProvider getInstance(Criteria criteria) throws LocationException {
		String file = System.getProperty("stubs.location.nmea");
		if (file == null) {
			throw new LocationException("no NMEA file to replay: stubs.location.nmea is not set");
		}
		List<String> fixes = new ArrayList<>();
		try {
			StringBuilder fix = null;
			for (String line : Files.readAllLines(Paths.get(file))) {
				if (line.startsWith("$GPGGA") && fix != null) {
					fixes.add(fix.toString());
					fix = null;
				}
				if (!line.isBlank()) {
					fix = (fix == null ? new StringBuilder() : fix.append("\r\n")).append(line.trim());
				}
			}
			if (fix != null) {
				fixes.add(fix.toString());
			}
		} catch (IOException e) {
			throw new LocationException("cannot read " + file + ": " + e);
		}
		if (fixes.isEmpty()) {
			throw new LocationException("no fixes in " + file);
		}
		return new LocationProvider(fixes);
	}

	public int getState() {
		return AVAILABLE;
	}

	/**
	 * Replays the fixes to the listener, the first at once and then one every interval seconds
	 * (every second for -1); a null listener stops the replay.
	 */
	public synchronized void setLocationListener(LocationListener listener, int interval, int timeout, int maxAge) {
		if (replay != null) {
			replay.interrupt();
			replay = null;
		}
		if (listener == null) {
			return;
		}
		long period = 1000L * (interval > 0 ? interval : 1);
		replay = new Thread(() -> {
			try {
				for (int i = 0; !Thread.currentThread().isInterrupted(); i = (i + 1) % fixes.size()) {
					Location location = toLocation(fixes.get(i));
					moved(location);
					listener.locationUpdated(this, location);
					Thread.sleep(period);
				}
			} catch (InterruptedException e) {
				// stopped
			}
		}, "location replay");
		replay.setDaemon(true);
		replay.start();
	}

	private static Location toLocation(String nmea) {
		NmeaData data = new NmeaData();
		int status = 0;
		try {
			status = NmeaParser.parse(nmea, data);
		} catch (Exception e) {
			// A broken fix is delivered as an invalid location.
		}
		QualifiedCoordinates coordinates = new QualifiedCoordinates(data.latitude, data.longitude,
				(float) data.altitude, (float) data.hdop * METRES_PER_HDOP, Float.NaN);
		return new Location(status == 1, coordinates, (float) data.speed, (float) data.course,
				System.currentTimeMillis(), METHOD, nmea);
	}

	/** Registers for one event when the phone comes within the radius (metres) of the coordinates. */
	public static void addProximityListener(ProximityListener listener, Coordinates coordinates, float radius) throws LocationException {
		synchronized (registrations) {
			registrations.add(new Registration(listener, coordinates, radius, lastLocation));
		}
	}

	public static void removeProximityListener(ProximityListener listener) {
		synchronized (registrations) {
			registrations.removeIf(r -> r.listener == listener);
		}
	}

	/** Fires, once each, the registrations whose radius the phone has just entered. */
	private static void moved(Location location) {
		if (!location.isValid()) {
			return;
		}
		List<Registration> entered = new ArrayList<>();
		synchronized (registrations) {
			lastLocation = location;
			for (Registration r : new ArrayList<>(registrations)) {
				boolean inside = r.contains(location);
				if (inside && !r.inside) {
					registrations.remove(r);
					entered.add(r);
				}
				r.inside = inside;
			}
		}
		for (Registration r : entered) {
			r.listener.proximityEvent(r.coordinates, location);
		}
	}

	private static final class Registration {
		final ProximityListener listener;
		final Coordinates coordinates;
		final float radius;
		/** Whether the phone was inside at the last fix: only entering counts. */
		boolean inside;

		Registration(ProximityListener listener, Coordinates coordinates, float radius, Location last) {
			this.listener = listener;
			this.coordinates = coordinates;
			this.radius = radius;
			this.inside = last != null && contains(last);
		}

		boolean contains(Location location) {
			return location.getQualifiedCoordinates().distance(coordinates) < radius;
		}
	}
}
