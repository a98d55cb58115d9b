/*
 * Stand-in for a third-party NMEA 0183 parser library the tree lacks. Parses $GPGGA (position,
 * fix, altitude, HDOP), $GPRMC (position, speed, course) and $GPGSV (satellites in view) sentences,
 * one a line, after checking each checksum; other sentences are skipped.
 */
package gps.parser;

import gps.datatypes.NmeaData;
import gps.exceptions.NmeaException;
import gps.exceptions.ParseException;

public class NmeaParser {
	private static final double METRES_PER_SECOND_PER_KNOT = 1852.0 / 3600.0;

	/**
	 * Parses the sentences into data. Returns 1 when they hold a valid fix (GGA fix quality above 0
	 * or RMC status A), 0 otherwise.
	 */
	public static int parse(String sentences, NmeaData data) throws NmeaException, ParseException {
		int status = 0;
		for (String line : sentences.split("[\r\n]+")) {
			if (line.isEmpty()) {
				continue;
			}
			String[] field = body(line).split(",", -1);
			if ("GPGGA".equals(field[0]) && field.length >= 10) {
				data.latitude = degrees(field[2], field[3]);
				data.longitude = degrees(field[4], field[5]);
				data.hdop = number(field[8]);
				data.altitude = number(field[9]);
				if (number(field[6]) > 0) {
					status = 1;
				}
			} else if ("GPRMC".equals(field[0]) && field.length >= 9) {
				data.latitude = degrees(field[3], field[4]);
				data.longitude = degrees(field[5], field[6]);
				data.speed = number(field[7]) * METRES_PER_SECOND_PER_KNOT;
				data.course = number(field[8]);
				if ("A".equals(field[2])) {
					status = 1;
				}
			} else if ("GPGSV".equals(field[0]) && field.length >= 4) {
				data.satellites = String.valueOf((int) number(field[3]));
			}
		}
		return status;
	}

	/** The text between '$' and '*', once the two hex digits after '*' match its XOR checksum. */
	private static String body(String sentence) throws NmeaException {
		int star = sentence.lastIndexOf('*');
		if (!sentence.startsWith("$") || star < 0 || star + 3 > sentence.length()) {
			throw new NmeaException("Not an NMEA sentence: " + sentence);
		}
		String body = sentence.substring(1, star);
		int checksum = 0;
		for (int i = 0; i < body.length(); i++) {
			checksum ^= body.charAt(i);
		}
		if (!sentence.substring(star + 1, star + 3).equalsIgnoreCase(String.format("%02X", checksum))) {
			throw new NmeaException("Checksum mismatch: " + sentence);
		}
		return body;
	}

	private static double number(String field) throws ParseException {
		if (field.isEmpty()) {
			return Double.NaN;
		}
		try {
			return Double.parseDouble(field);
		} catch (NumberFormatException e) {
			throw new ParseException("Not a number: " + field);
		}
	}

	/** "ddmm.mmmm" or "dddmm.mmmm" with its hemisphere letter, as signed decimal degrees. */
	private static double degrees(String value, String hemisphere) throws ParseException {
		double raw = number(value);
		double degrees = Math.floor(raw / 100);
		double result = degrees + (raw - degrees * 100) / 60;
		return "S".equals(hemisphere) || "W".equals(hemisphere) ? -result : result;
	}
}
