/* Stand-in for a third-party NMEA 0183 parser library: a field that is not a number. */
package gps.exceptions;

public class ParseException extends Exception {
	public ParseException(String message) {
		super(message);
	}
}
