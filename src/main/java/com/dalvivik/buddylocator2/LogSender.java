/*
 * Runs on its own thread to join the log entries into newline-separated text and post it,
 * URL-encoded with the username, to the location server's log page at the host and port from the
 * locator's settings. It then reports success or failure through the locator's alert.
 */
package com.dalvivik.buddylocator2;

import com.dalvivik.logger.impl.Logger;
import com.dalvivik.net.UrlEncoder;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.AlertType;

/**
 * Posts the application log to the location server, one line an entry, and tells the user how it
 * went.
 */
public class LogSender implements Runnable {
	private static final Logger log = new Logger(LogSender.class.getName(), 0);

	private final BuddyLocator2 locator;
	private final String[] logItems;
	private final String username;

	public LogSender(BuddyLocator2 locator, String[] logItems, String username) {
		this.locator = locator;
		this.logItems = logItems;
		this.username = username;
	}

	public void run() {
		StringBuffer lines = new StringBuffer();
		for (int i = 0; i < logItems.length; i++) {
			lines.append(logItems[i]).append('\n');
		}
		// Both values are encoded so that '&' or '=' inside log lines cannot split the form
		// fields; getBytes uses the platform default encoding.
		byte[] body = ("username=" + UrlEncoder.encode(username) + "&log=" + UrlEncoder.encode(lines.toString())).getBytes();
		Settings settings = locator.getSettings();
		try {
			HttpConnection conn = (HttpConnection) Connector.open("http://" + settings.getServerHost() + ":" + settings.getServerPort() + "/location/log.php");
			try {
				conn.setRequestMethod(HttpConnection.POST);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = conn.openOutputStream();
				out.write(body);
				out.close();
				// The code is read only after the body is written; a non-200 answer becomes an
				// IOException so it takes the same failure path as a network error.
				if (conn.getResponseCode() != HttpConnection.HTTP_OK) {
					throw new IOException("Response code [" + conn.getResponseCode() + "] from location server");
				}
			} finally {
				// Closing in finally releases the connection before either alert is shown, on
				// success and on failure alike.
				conn.close();
			}
			locator.showAlert("Log sent", "The application log was sent.", AlertType.CONFIRMATION, false);
		} catch (Exception e) {
			log.logException("Exception while sending the log.", e);
			locator.showAlert("Sending failed", "Failed to send the log. See log for details.", AlertType.ERROR, true);
		}
	}
}
