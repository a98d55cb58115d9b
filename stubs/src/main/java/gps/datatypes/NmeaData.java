/*
 * Stand-in for a third-party NMEA 0183 parser library the tree lacks: what NmeaParser reads from
 * $GPGGA, $GPRMC and $GPGSV sentences. Unknown numbers stay NaN.
 */
package gps.datatypes;

public class NmeaData {
	/** Degrees, south and west negative. */
	public double latitude = Double.NaN;
	public double longitude = Double.NaN;
	/** Metres above mean sea level. */
	public double altitude = Double.NaN;
	/** Horizontal dilution of precision. */
	public double hdop = Double.NaN;
	/** Ground speed in metres per second. */
	public double speed = Double.NaN;
	/** Course over ground in degrees from true north. */
	public double course = Double.NaN;
	/** Satellites in view, as the $GPGSV sentences give it. */
	public String satellites;
}
