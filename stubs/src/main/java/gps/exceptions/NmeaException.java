/* Stand-in for a third-party NMEA 0183 parser library: a sentence that is not well-formed NMEA. */
package gps.exceptions;

public class NmeaException extends Exception {
	public NmeaException(String message) {
		super(message);
	}
}
