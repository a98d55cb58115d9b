/*
 * Stand-in for the JSR-179 location API (javax.microedition.location): one fix, as the replaying
 * LocationProvider builds it from the NMEA sentences of one recorded position.
 */
package javax.microedition.location;

public class Location {
	public static final int MTE_SATELLITE = 0x00000001;
	public static final int MTE_TIMEDIFFERENCE = 0x00000002;
	public static final int MTE_TIMEOFARRIVAL = 0x00000004;
	public static final int MTE_CELLID = 0x00000008;
	public static final int MTE_SHORTRANGE = 0x00000010;
	public static final int MTE_ANGLEOFARRIVAL = 0x00000020;
	public static final int MTY_TERMINALBASED = 0x00010000;
	public static final int MTY_NETWORKBASED = 0x00020000;
	public static final int MTA_ASSISTED = 0x00040000;
	public static final int MTA_UNASSISTED = 0x00080000;

	private final boolean valid;
	private final QualifiedCoordinates coordinates;
	private final float speed;
	private final float course;
	private final long timestamp;
	private final int method;
	private final String nmea;

	Location(boolean valid, QualifiedCoordinates coordinates, float speed, float course, long timestamp, int method, String nmea) {
		this.valid = valid;
		this.coordinates = coordinates;
		this.speed = speed;
		this.course = course;
		this.timestamp = timestamp;
		this.method = method;
		this.nmea = nmea;
	}

	public boolean isValid() {
		return valid;
	}

	public QualifiedCoordinates getQualifiedCoordinates() {
		return coordinates;
	}

	/** Ground speed in metres per second, NaN when unknown. */
	public float getSpeed() {
		return speed;
	}

	/** Course in degrees from true north, NaN when unknown. */
	public float getCourse() {
		return course;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public int getLocationMethod() {
		return method;
	}

	/** A satellite fix carries no address. */
	public AddressInfo getAddressInfo() {
		return null;
	}

	/** The raw NMEA sentences for "application/X-jsr179-location-nmea"; nothing for other types. */
	public String getExtraInfo(String mimeType) {
		return "application/X-jsr179-location-nmea".equals(mimeType) ? nmea : null;
	}
}
