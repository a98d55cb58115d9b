/*
 * Turns raw location values into display strings: distances in metres or kilometres, coordinates
 * as degrees, minutes and seconds with hemisphere letters, and the bit flags of a JSR-179 location
 * method as words. Distance rounding and degree splitting work on string digits and modulo
 * arithmetic, and NaN inputs or a null location give "N/A".
 */
package com.dalvivik.location;

import javax.microedition.location.Location;

public final class LocationFormatter {

    /**
     * Keeps one decimal place, working on the digits of Double.toString. For
     * 12.345, the second digit 4 rounds down to 12.3, and 12.96 + 0.001 rounds up to 13.0. Values
     * with fewer than three fraction digits, or in exponent form such as 1.0E-4, come back
     * unchanged.
     */
    public static double roundOneDecimal(double d) {
	String value = Double.toString(d);
	int decimalPlace = value.indexOf('.');
	// NaN and Infinity contain no '.', so they fall through and come back as given; the digit two
	// places after the point decides the rounding.
	if (decimalPlace > 0 && decimalPlace + 3 < value.length() && value.indexOf('E') < 0) {
	    boolean roundUp = Integer.parseInt(value.substring(decimalPlace + 2, decimalPlace + 3)) >= 5;
	    if (roundUp) {
	    	int sum = Integer.parseInt(value.substring(decimalPlace + 1, decimalPlace + 2)) + 1;
		// Parsing the text up to and including the point, such as "12.", gives the whole part, and
		// a sum of 10 adds a full 1.0 there.
		return sum / 10.0 + Double.parseDouble(value.substring(0, decimalPlace + 1));
	    } else {
		// Cutting the text after the first fraction digit truncates, so "12.345" becomes 12.3.
		return Double.parseDouble(value.substring(0, decimalPlace + 2));
	    }
	}
	return d;
    }

    public static String formatDistance(double distance) {
	if (Double.isNaN(distance)) {
	    return "N/A";
	} else if (distance > 1000) {
	    return roundOneDecimal(distance / 1000) + " kilometers";
	} else {
	    return roundOneDecimal(distance) + " meters";
	}
    }

    public static String formatCoordinates(double latitude, double longitude) {
	if (Double.isNaN(latitude) || Double.isNaN(longitude)) {
	    return "N/A";
	} else {
	    String latitudeString = null;
	    // Zero counts as north here, and zero longitude below counts as east.
	    if (latitude >= 0) {
		latitudeString = formatDegrees(latitude) + "N";
	    } else {
		latitudeString = formatDegrees(-latitude) + "S";
	    }

	    String longitudeString = null;
	    if (longitude >= 0) {
		longitudeString = formatDegrees(longitude) + "E";
	    } else {
		longitudeString = formatDegrees(-longitude) + "W";
	    }

	    return latitudeString + " " + longitudeString;
	}
    }

    private static String formatDegrees(double degrees) {
	String minutesAndSeconds = "";

	// Takes the non-negative values formatCoordinates passes. For 1.75 the fraction 0.75 gives
	// 45.0 minutes and no seconds, so the result is 1°45'.
	double degreeFraction = degrees % 1.0;
	int wholeDegrees = (int) (degrees - degreeFraction);

	double degreesForMinuteCalculation = degreeFraction * 60;

	double minuteFraction = degreesForMinuteCalculation % 1.0;
	int wholeMinutes = (int) (degreesForMinuteCalculation - minuteFraction);

	// Seconds are truncated, not rounded; a zero minutes or seconds part is left out, and values
	// under 10 get a leading zero.
	int seconds = (int) (minuteFraction * 60);

	if (seconds > 0) {
	    minutesAndSeconds = ((seconds < 10) ? "0" : "") + seconds + "\"";
	}
	if (wholeMinutes > 0) {
	    minutesAndSeconds = ((wholeMinutes < 10) ? "0" : "") + wholeMinutes
		    + "'" + minutesAndSeconds;
	}

	return wholeDegrees + "\u00B0" + minutesAndSeconds;
    }

    public static String describeMethod(Location location) {
	String method = null;
	if (location != null) {
	    int locationMethod = location.getLocationMethod();

	    // Each set flag adds its name in this fixed order, with "/" between names; MTA_UNASSISTED,
	    // MTE_SATELLITE and MTY_TERMINALBASED together give "Unassisted/Satellite/Terminal based".
	    if ((locationMethod & Location.MTA_ASSISTED) != 0) {
		method = "Assisted";
	    }
	    if ((locationMethod & Location.MTA_UNASSISTED) != 0) {
		if (method != null) {
		    method += "/";
		}
		method = (method != null ? method : "") + "Unassisted";
	    }
	    if ((locationMethod & Location.MTE_ANGLEOFARRIVAL) != 0) {
		if (method != null) {
		    method += "/";
		}
		method = (method != null ? method : "") + "Angle of Arrival";
	    }
	    if ((locationMethod & Location.MTE_CELLID) != 0) {
		if (method != null) {
		    method += "/";
		}
		method = (method != null ? method : "") + "Cell-ID";
	    }
	    if ((locationMethod & Location.MTE_SATELLITE) != 0) {
		if (method != null) {
		    method += "/";
		}
		method = (method != null ? method : "") + "Satellite";
	    }
	    if ((locationMethod & Location.MTE_SHORTRANGE) != 0) {
		if (method != null) {
		    method += "/";
		}
		method = (method != null ? method : "") + "Short-range";
	    }
	    if ((locationMethod & Location.MTE_TIMEDIFFERENCE) != 0) {
		if (method != null) {
		    method += "/";
		}
		method = (method != null ? method : "") + "Time Difference";
	    }
	    if ((locationMethod & Location.MTE_TIMEOFARRIVAL) != 0) {
		if (method != null) {
		    method += "/";
		}
		method = (method != null ? method : "") + "Time of Arrival";
	    }
	    if ((locationMethod & Location.MTY_NETWORKBASED) != 0) {
		if (method != null) {
		    method += "/";
		}
		method = (method != null ? method : "") + "Network based";
	    }
	    if ((locationMethod & Location.MTY_TERMINALBASED) != 0) {
		if (method != null) {
		    method += "/";
		}
		method = (method != null ? method : "") + "Terminal based";
	    }
	}
	// A null location, or one with none of these flags set, gives "N/A".
	return (method != null) ? method : "N/A";
    }

}
