package com.dalvivik.buddylocator2.remote;

import com.dalvivik.buddylocator2.Buddy;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The location server's answer: status 1 with the buddies' positions, or status -1 with an error
 * code (11 incorrect login, 8 server problems).
 */
public class ServerResponse {
	private int status;
	private int errorCode;
	private final Vector buddies = new Vector();

	public ServerResponse(int status, int errorCode) {
		this.status = status;
		this.errorCode = errorCode;
	}

	/**
	 * Reads a reply: "error" with an "errorCode:" line, or "key=value" lines, each buddy ended by
	 * a "----////----" line.
	 */
	public ServerResponse(String reply) {
		this(1, 0);
		if (reply.startsWith("error")) {
			status = -1;
			// The server's code 1 is a wrong login; any other error is a server problem.
			errorCode = reply.indexOf("errorCode:1\n") != -1 ? 11 : 8;
			return;
		}
		Hashtable record = new Hashtable();
		int start = 0;
		int end;
		while ((end = reply.indexOf('\n', start)) != -1) {
			String line = reply.substring(start, end);
			start = end + 1;
			int eq = line.indexOf('=');
			String key = eq == -1 ? line : line.substring(0, eq);
			if ("----////----".equals(key)) {
				buddies.addElement(buddy(record));
				record = new Hashtable();
			} else if (eq != -1) {
				record.put(key, line.substring(eq + 1));
			}
		}
	}

	private static Buddy buddy(Hashtable record) {
		Buddy buddy = new Buddy((String) record.get("phoneNo"), null);
		buddy.setAddress((String) record.get("nick"));
		buddy.setLatitude(number(record, "latitude"));
		buddy.setLongitude(number(record, "longitude"));
		buddy.setAccuracy(number(record, "accuracy"));
		String seconds = (String) record.get("timestamp");
		if (seconds != null) {
			// seconds since the buddy's last update
			buddy.setTimestamp(System.currentTimeMillis() - Long.parseLong(seconds) * 1000L);
		}
		return buddy;
	}

	private static double number(Hashtable record, String key) {
		String value = (String) record.get(key);
		return value == null ? Double.NaN : Double.parseDouble(value);
	}

	public final int getStatus() {
		return status;
	}

	public final int getErrorCode() {
		return errorCode;
	}

	public final Vector getBuddies() {
		return buddies;
	}
}
