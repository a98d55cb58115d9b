/*
 * Turns a millisecond timestamp into a label whose detail falls with age: time of day for anything
 * since local midnight, weekday and time for the last seven days, otherwise month, day and year.
 * The two static name tables are filled once and indexed directly by Calendar field values, and
 * padZero gives two-digit clock fields.
 */
package com.dalvivik.calendar;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public final class RelativeDateFormatter {
	
	/**
	 * Indexed by Calendar.DAY_OF_WEEK, which runs from 1 (Sunday) to 7 (Saturday); slot 0 stays
	 * null.
	 */
	protected static final String[] dayNames = new String[8];

	/**
	 * Indexed by Calendar.MONTH, 0 for January to 11 for December.
	 */
	protected static final String[] monthNames = new String[12];

	static {
		dayNames[2] = "Monday";
		dayNames[3] = "Tuesday";
		dayNames[4] = "Wednesday";
		dayNames[5] = "Thursday";
		dayNames[6] = "Friday";
		dayNames[7] = "Saturday";
		dayNames[1] = "Sunday";
		
		monthNames[0] = "January";
		monthNames[1] = "February";
		monthNames[2] = "March";
		monthNames[3] = "April";
		monthNames[4] = "May";
		monthNames[5] = "June";
		monthNames[6] = "July";
		monthNames[7] = "August";
		monthNames[8] = "September";
		monthNames[9] = "October";
		monthNames[10] = "November";
		monthNames[11] = "December";
	}

	public static String formatTimestamp(long timestamp) {
		// -1 is the timestamp Place sets when no time is known.
		if (timestamp == -1) {
			return "N/A";
		}
		
		Calendar timestampCal = Calendar.getInstance(TimeZone.getDefault());
		timestampCal.setTime(new Date(timestamp));

		Calendar todayCal = Calendar.getInstance();
		todayCal.set(Calendar.HOUR_OF_DAY, 0);
		todayCal.set(Calendar.MINUTE, 0);
		todayCal.set(Calendar.SECOND, 0);
		todayCal.set(Calendar.MILLISECOND, 0);

		if (timestampCal.after(todayCal)) {
			return "Today " + padZero(timestampCal.get(Calendar.HOUR_OF_DAY))
					+ ":" + padZero(timestampCal.get(Calendar.MINUTE)) + ":"
					+ padZero(timestampCal.get(Calendar.SECOND));
		}
		
		Calendar oneWeekAgo = Calendar.getInstance();
		// Seven days of milliseconds, counted back from now rather than from midnight.
		oneWeekAgo.setTime(new Date(System.currentTimeMillis() - 604800000L));
		if (timestampCal.after(oneWeekAgo)) {
			return dayNames[timestampCal.get(Calendar.DAY_OF_WEEK)]
					+ " "
					+ padZero(timestampCal.get(Calendar.HOUR_OF_DAY))
					+ ":"
					+ padZero(timestampCal.get(Calendar.MINUTE))
					+ ":"
					+ padZero(timestampCal.get(Calendar.SECOND));
		}
		
		return monthNames[timestampCal.get(Calendar.MONTH)] + " " + timestampCal.get(Calendar.DAY_OF_MONTH)+ " " + timestampCal.get(Calendar.YEAR);
	}
	
	private static String padZero(int number) {
		if (number < 10) {
			return "0" + number;
		}
		return "" + number;
	}
}
