/*
 * Loops on its own thread. Each pass builds one GET URL from the credentials, the last position
 * handed to onProviderEvent and the e-mails in the buddy vector, reads the reply, wraps it (or an
 * I/O failure as status -1, code 8) in a ServerResponse, and hands that to the locator before
 * sleeping the update interval. exchange uses the username, password, host, port and buddies, so
 * their setters must be called before the thread starts. stop only clears the flag; the loop ends
 * after the current pass and sleep.
 */
package com.dalvivik.buddylocator2.remote;

import com.dalvivik.buddylocator2.Buddy;
import com.dalvivik.buddylocator2.BuddyLocator2;
import com.dalvivik.buddylocator2.tracker.ProviderEvent;
import com.dalvivik.buddylocator2.tracker.TrackerListener;
import com.dalvivik.logger.impl.Logger;
import com.dalvivik.net.UrlEncoder;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Public mode: logs in to the location server, sends your latest position and gets your buddies'
 * positions, once every update interval, until stopped. Each answer goes to the MIDlet as a
 * ServerResponse.
 */
public class PositionProvider implements Runnable, TrackerListener {
	private static final Logger log = new Logger(PositionProvider.class.getName(), 0);

	private final BuddyLocator2 locator;
	/**
	 * Volatile so that a stop called from another thread is seen by the loop on its next check.
	 */
	private volatile boolean running;
	private String username;
	private String password;
	private String serverHost;
	private int serverPort;
	private int updateInterval;
	private Vector buddies;
	/**
	 * Until the tracker's first event, the values sent are the NaNs passed here, which append
	 * writes as the text "NaN".
	 */
	private ProviderEvent position = new ProviderEvent(Double.NaN, Double.NaN, Double.NaN);

	public PositionProvider(BuddyLocator2 locator, boolean running) {
		this.locator = locator;
		this.running = running;
	}

	public void run() {
		// Set here whatever the constructor was given, so isRunning reports true while the loop
		// runs.
		running = true;
		try {
			while (running) {
				ServerResponse response;
				try {
					response = new ServerResponse(exchange());
				} catch (IOException e) {
					log.logException("Exception while talking to the location server.", e);
					// Only IOException becomes a response; a runtime exception thrown while
					// parsing the reply leaves run and ends the thread.
					response = new ServerResponse(-1, 8);
				}
				// Checked again because stop may have been called while exchange was waiting on
				// the network; such a late answer is dropped.
				if (running) {
					locator.onServerResponse(response);
				}
				Thread.sleep(updateInterval);
			}
		} catch (InterruptedException e) {
			log.info("Position provider interrupted.");
		}
	}

	/**
	 * One request in the location server's protocol; returns its reply.
	 */
	private String exchange() throws IOException {
		// Buddies go in vector order as buddyPhoneNoArray[0], buddyPhoneNoArray[1] and so on;
		// coordinates are written as Java double text.
		StringBuffer url = new StringBuffer("http://").append(serverHost).append(':').append(serverPort)
				.append("/location/location.php?phoneNo=").append(UrlEncoder.encode(username))
				.append("&password=").append(UrlEncoder.encode(password))
				.append("&latitude=").append(position.getLatitude())
				.append("&longitude=").append(position.getLongitude())
				.append("&accuracy=").append(position.getAccuracy());
		// Locks the vector so that code locking the same vector cannot change it while the e-mails
		// are copied.
		synchronized (buddies) {
			for (int i = 0; i < buddies.size(); i++) {
				url.append("&buddyPhoneNoArray[").append(i).append("]=").append(UrlEncoder.encode(((Buddy) buddies.elementAt(i)).getEmail()));
			}
		}
		HttpConnection conn = (HttpConnection) Connector.open(url.toString());
		try {
			InputStream in = conn.openInputStream();
			StringBuffer reply = new StringBuffer();
			// Each byte is taken as one char, so a multi-byte character in the reply comes out as
			// several chars.
			for (int c = in.read(); c != -1; c = in.read()) {
				reply.append((char) c);
			}
			in.close();
			// Counts only the chars of the URL and the reply, not headers: a 200-char URL and a
			// 300-char reply add 500.
			BuddyLocator2.netUsage += url.length() + reply.length();
			// Checked after the body is read; a non-200 code is thrown as IOException, which run
			// turns into error code 8.
			if (conn.getResponseCode() != HttpConnection.HTTP_OK) {
				throw new IOException("Response code [" + conn.getResponseCode() + "] from location server");
			}
			return reply.toString();
		} finally {
			conn.close();
		}
	}

	public final boolean isRunning() {
		return running;
	}

	public final void stop() {
		running = false;
	}

	public final void setUsername(String username) {
		this.username = username;
	}

	public final void setPassword(String password) {
		this.password = password;
	}

	public final void setServerHost(String serverHost) {
		this.serverHost = serverHost;
	}

	public final void setServerPort(int serverPort) {
		this.serverPort = serverPort;
	}

	public final void setUpdateInterval(int updateInterval) {
		this.updateInterval = updateInterval;
	}

	public final void setBuddies(Vector buddies) {
		this.buddies = buddies;
	}

	public final void onProviderEvent(ProviderEvent event) {
		position = event;
	}

	public final void onProviderStateChanged(int state) {
		// The last known position is sent whatever the tracker's state.
	}
}
