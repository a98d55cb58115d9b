/*
 * Polls a location server in a background loop. Each pass sends the user's profile and buddy keys
 * as an HTTP query, reads the reply and parses it into buddy places and messages, then hands the
 * result to the BuddyLocator. run drives requestLocations, which calls processReply. cancel clears
 * the shared volatile running flag, which the sleep, read and parse loops check so that a pass can
 * stop early. setBuddies swaps the vector that the next request reads.
 */
package com.dalvivik.location;

import com.dalvivik.logger.impl.Logger;
import com.dalvivik.net.UrlEncoder;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class ExternalLocationThread extends Thread {
	private static final Logger log = new Logger(ExternalLocationThread.class.getName(), 0);
	
	
	
	
	protected BuddyLocator locator;
	/**
	 * Written by cancel from another thread and read inside the loops here, hence volatile; run
	 * sets it true when it starts.
	 */
	protected volatile boolean running;
	/**
	 * Milliseconds between passes, spent as two equal sleeps.
	 */
	protected int interval;
	
	protected Buddy profile;
	protected String serverUrl;
	protected Vector buddies;
	
	/**
	 * Static counters summed across every instance: the chars of reply read and the chars of
	 * request URL sent.
	 */
	public static int totalCharsRead = 0;
	public static int totalRequestLength = 0;
	
	
	
	
	public ExternalLocationThread(BuddyLocator locator, int interval, Buddy user,
								  Vector buddies) {
		this.locator = locator;
		running = false;
		this.interval = interval;
		this.profile = user;
		this.buddies = buddies;
		serverUrl = "http://www.location-server.example/location/location.php";
	}
	
	
	public void run() {
		running = true;
		log.debug("ExternalLocationThread.run()");
		
		try {
			while (running) {
				try {
					requestLocations();
				} catch (IOException e) {
					// A network error ends this request only; the next one follows after the interval.
					log.logException("IOException in ExternalLocationThread.run()", e);
				}
				// Sleeping in two halves lets a cancel be seen midway; with an interval of 10000
				// the flag is checked after 5000 ms instead of only after the full 10000.
				Thread.sleep(interval / 2);
				if (!running) {
					log.info("External location thread was cancelled in middle of sleeping.");
					break;
				}
				Thread.sleep(interval / 2);
			}
		} catch (Exception e) {
			// An InterruptedException from either sleep, or any exception other than an
			// IOException from the request, lands here and ends the thread.
			log.logException("Exception in ExternalLocationThread.run()", e);
		}
	}
	
	
	protected final boolean requestLocations() throws IOException {
		StringBuffer reply = new StringBuffer();
		int readChars = 0;
		// Every text field is URL-encoded, while latitude, longitude and accuracy are appended in
		// their plain string forms.
		String requestUrl = serverUrl + "?phoneNo=" +
							UrlEncoder.encode(profile.getPhoneNo()) + "&password=" +
							UrlEncoder.encode(profile.getPassword()) + "&latitude=" +
							profile.getLatitude() + "&longitude=" + profile.getLongitude() + "&accuracy=" +
							profile.getAccuracy() + "&nick=" + UrlEncoder.encode(profile.getNick()) +
							"&mood=" + UrlEncoder.encode(profile.getMood()) + "&locationName=" +
							UrlEncoder.encode(profile.getLocationName()) + "&version=" +
							UrlEncoder.encode("0.93") + "&platform=" +
							UrlEncoder.encode(System.getProperty("microedition.platform")) + "&locale=" +
							UrlEncoder.encode(System.getProperty("microedition.locale"));
		
		if (buddies != null) {
			// Locking the vector keeps its size and elements fixed while the indexed parameters
			// are built, so the indices run from 0 to size-1 with no gaps.
			synchronized (buddies) {
				for (int i = 0; i < buddies.size(); i++) {
					requestUrl = requestUrl + "&buddyPhoneNoArray[" + i + "]=" +
								 UrlEncoder.encode(
										 ((Place) buddies.elementAt(i)).getKey());
				}
			}
		}
		
		HttpConnection conn = null;
		InputStream in = null;
		
		try {
			// The third argument asks the connection to raise timeout exceptions.
			conn = (HttpConnection) Connector.open(requestUrl,
												   Connector.READ_WRITE,
												   true);
			totalRequestLength += requestUrl.length();
			
			//Start request
			// The request URL carries the password, so only the server URL is logged
			log.debug("URL [" + serverUrl + "] open...");
			in = conn.openDataInputStream();
			log.debug("...input stream open!");
			
			// Only a 200 reply is parsed; any other code is logged and the pass returns false
			// without notifying the locator.
			if (conn.getResponseCode() == 200) {
				// Reads one byte at a time and casts each to char, so every byte becomes one char
				// with no multi-byte decoding.
				int i = in.read();
				while (i != -1) {
					readChars++;
					// A cancel during reading drops the partial reply and skips processReply.
					if (!running) {
						log.warn("External location thread was cancelled in middle of reading a response.");
						return false;
					}
					reply.append((char) i);
					i = in.read();
				}
				
				processReply(reply);
				
				return true;
			} else {
				log.info("Response code [" + conn.getResponseCode() + "] from location server");
				return false;
			}
			//End request
		} finally {
			// Runs on success, error and cancel alike, so the counter includes partial reads; the
			// stream is closed before the connection.
			totalCharsRead += readChars;
			
			if (in != null) {
				in.close();
			}
			if (conn != null) {
				conn.close();
			}
			
		}
	}
	
	
	protected final void processReply(StringBuffer reply) {
		// A reply longer than 102400 chars (100 * 1024) is not parsed, but the locator still
		// receives a result built with -1 and index 1.
		if (reply.length() > 100 * 1024) {
			log.error("Reply from location server was too big. Size was [" + reply.length() +
					  "] chars. Max allowed is [" + (100 * 1024) + "].");
			LocationResults results = new LocationResults(-1);
			results.setIndex(1);
			locator.handleLocationResponse(results);
			return;
		}
		
		String replyText = reply.toString();
		// The offsets 10 and 13 below are the lengths of the labels, and each value runs to the
		// end of its line; e.g. "error\nerrorCode:7\nerrorMessage:bad\n" gives status "7" and
		// message "bad".
		if (replyText.startsWith("error")) {
			LocationResults result = new LocationResults(-1);
			
			String status = null;
			String errorMessage = null;
			
			int index;
			int endIndex;
			if ((index = replyText.indexOf("errorCode:")) >= 0) {
				status = replyText.substring(index + 10);
				if ((endIndex = status.indexOf("\n")) > 0) {
					status = status.substring(0, endIndex);
				}
			}
			if ((index = replyText.indexOf("errorMessage:")) >= 0) {
				errorMessage = replyText.substring(index + 13);
				if ((endIndex = errorMessage.indexOf("\n")) > 0) {
					errorMessage = errorMessage.substring(0, endIndex);
				}
			}
			
			// When neither field is found, no status is set and a null error is passed on; when
			// only a message is found, the status becomes "-2".
			if (status == null && errorMessage == null) {
				if (replyText.length() > 30) {
					log.error(
							"Got error from location server. Unknown error format. First 30 chars are [" +
							replyText.substring(0, 30) + "]");
				} else {
					log.error(
							"Got error from location server. Unknown error format. Complete reply was [" +
							replyText + "]");
				}
			} else {
				if (status == null) {
					log.error(
							"Got error from location server. Unknown error format, but error message was [" +
							errorMessage + "]");
					status = "-2";
				} else if (errorMessage == null) {
					log.error(
							"Got error from location server. Unknown error format, but error code was [" +
							status + "]");
				} else {
					log.error(
							"Got error from location server. Error code [" + status +
							"] with message [" + errorMessage + "].");
				}
				result.setStatus(status);
			}
			
			result.setError(errorMessage);
			
			locator.handleLocationResponse(result);
			return;
		}
		
		Vector users = new Vector();
		Vector msgs = new Vector();
		
		Place currentPlace = null;
		Message currentMessage = null;
		
		int i = 0;
		int index;
		
		// Parses one line per pass and then cuts it off replyText, so text after the last newline
		// is never parsed; lines without "=" and keys not listed here are skipped.
		while ((index = replyText.indexOf("\n")) != -1) {
			if (!running) {
				log.warn("External location thread was cancelled in middle of parsing a response.");
				return;
			}
			
			// A new Place and Message are created only after a separator has consumed the previous
			// ones, so fields pile up until the separator line; a record with no separator is
			// never added.
			if (currentPlace == null) {
				currentPlace = new Place();
			}
			if (currentMessage == null) {
				currentMessage = new Message();
			}
			
			String line = replyText.substring(0, index);
			int keyIndex;
			if ((keyIndex = line.indexOf("=")) == -1) {
				replyText = replyText.substring(index + 1);
				continue;
			}
			String key = line.substring(0, keyIndex);
			String value = line.substring(keyIndex + 1);
			
			if ("phoneNo".equals(key)) {
				currentPlace.setKey(value);
			} else if ("nick".equals(key)) {
				currentPlace.setAddress(value);
			} else if ("timestamp".equals(key)) {
				//Timestamp
				int secsSinceLastUpdate = -1;
				try {
					secsSinceLastUpdate = Integer.valueOf(value).intValue();
				} catch (NumberFormatException e) {
					log.logException(
							"NumberFormatException while trying to parse timestamp user was last seen [" +
							value + "] to integer.", e);
				}
				// A failed parse leaves -1 and stores it as is; otherwise seconds-ago becomes
				// absolute millis, e.g. "90" gives now minus 90000.
				if (secsSinceLastUpdate != -1) {
					currentPlace.setTimestamp(
							System.currentTimeMillis() - (secsSinceLastUpdate * 1000L));
				} else {
					currentPlace.setTimestamp(secsSinceLastUpdate);
				}
			} else if ("latitude".equals(key)) {
				//Latitude
				double latitude = Double.NaN;
				try {
					latitude = Double.valueOf(value).doubleValue();
				} catch (NumberFormatException e) {
					log.logException(
							"NumberFormatException while trying to parse latitude [" + value +
							"] to double. Using [NaN].", e);
				}
				currentPlace.setLatitude(latitude);
			} else if ("longitude".equals(key)) {
				//Longitude
				double longitude = Double.NaN;
				try {
					longitude = Double.valueOf(value).doubleValue();
				} catch (NumberFormatException e) {
					log.logException(
							"NumberFormatException while trying to parse longitude [" + value +
							"] to double. Using [NaN].", e);
				}
				currentPlace.setLongitude(longitude);
			} else if ("accuracy".equals(key)) {
				//Accuracy
				double accuracy = Double.NaN;
				try {
					accuracy = Double.valueOf(value).doubleValue();
				} catch (NumberFormatException e) {
					log.logException(
							"NumberFormatException while trying to parse accuracy [" + value +
							"] to double. Using [NaN].", e);
				}
				currentPlace.setAltitude(accuracy);
			} else if ("locationName".equals(key)) {
				//Location name
				currentPlace.setDescription(value);
			} else if ("mood".equals(key)) {
				//Mood
				currentPlace.setComment(value);
			} else if ("online".equals(key)) {
				if ("true".equals(value)) {
					currentPlace.setEnabled(true);
				} else {
					currentPlace.setEnabled(false);
				}
			} else if ("----////----".equals(key)) {
				// End of a buddy record
				users.addElement(currentPlace);
				currentPlace = null;
			} else if ("msg:senderUsername".equals(key)) {
				currentMessage.setSenderUsername(value);
			} else if ("msg:senderNick".equals(key)) {
				currentMessage.setSenderNick(value);
			} else if ("msg:secsSinceSent".equals(key)) {
				Integer secsSinceSent = null;
				Date dateSent = null;
				try {
					secsSinceSent = Integer.valueOf(value);
				} catch (NumberFormatException e) {
					log.logException(
							"NumberFormatException while trying to parse timestamp message was sent [" +
							value + "] to integer.", e);
				}
				// An unparsable value leaves the sent date null.
				if (secsSinceSent != null) {
					dateSent = new Date(
							System.currentTimeMillis() - secsSinceSent.longValue() * 1000);
				}
				currentMessage.setSentDate(dateSent);
			} else if ("msg:message".equals(key)) {
				// Repeated msg:message lines build multi-line text through appendText.
				currentMessage.appendText(value);
			} else if ("----\\\\\\\\----".equals(key)) {
				// End of a message record
				msgs.addElement(currentMessage);
				currentMessage = null;
			}
			
			
			replyText = replyText.substring(index + 1);
		}
		
		log.debug("[" + users.size() + "] buddies are/have just been online. [" + msgs.size() +
				  "] msgs received.");
		log.debug("Buddies: " + users + ".");
		log.debug("Msgs: " + msgs + ".");
		// Both lists go to the locator in one result, even when they are empty.
		locator.handleLocationResponse(new LocationResults(users, msgs, 1));
	}
	
	
	public final void cancel() {
		// Only clears the flag; the thread stops at its next check, and a blocking open or read is
		// not interrupted.
		running = false;
	}
	
	
	public final void setBuddies(Vector buddies) {
		// The next request URL is built from this vector; null sends no buddy parameters.
		this.buddies = buddies;
	}
}
