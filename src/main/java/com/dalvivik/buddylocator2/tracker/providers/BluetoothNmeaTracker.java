package com.dalvivik.buddylocator2.tracker.providers;

import com.dalvivik.buddylocator2.screens.NmeaCanvas;
import com.dalvivik.buddylocator2.tracker.ProviderEvent;
import com.dalvivik.buddylocator2.tracker.Tracker;
import com.dalvivik.logger.impl.Logger;

import gps.datatypes.NmeaData;
import gps.parser.NmeaParser;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * Tracking with a Bluetooth GPS: reads the NMEA sentences from the service URL, shows each on the
 * NMEA canvas and hands on the position of each $GPGGA with a fix. At the end of the stream it
 * connects again when the flag it is handed (the "Reconnect on EOF" setting) is on.
 */
public class BluetoothNmeaTracker extends Tracker {
	private static final Logger log = new Logger(BluetoothNmeaTracker.class.getName(), 0);
	private volatile boolean running = true;
	private StreamConnection connection;
	private InputStream in;

	public void run() {
		boolean reconnect = reconnectOnEof != null && reconnectOnEof.booleanValue();
		try {
			while (running) {
				log.info("Connecting to [" + url + "].");
				StreamConnection opened = (StreamConnection) Connector.open(url);
				InputStream stream = opened.openInputStream();
				synchronized (this) {
					connection = opened;
					in = stream;
				}
				fireState(1);
				readSentences();
				close();
				if (running && !reconnect) {
					log.info("End of NMEA stream.");
					fireState(3);
					return;
				}
				if (running) {
					log.info("End of NMEA stream, reconnecting.");
					fireState(2);
					// A receiver that just dropped the link is given a moment before the next try
					Thread.sleep(1000);
				}
			}
		} catch (Exception e) {
			close();
			if (running) {
				log.logException("Bluetooth GPS connection failed.", e);
				fireState(12);
				return;
			}
		}
		fireState(11);
	}

	/** Reads sentences, one a line, until the stream ends. */
	private void readSentences() throws IOException {
		StringBuffer line = new StringBuffer();
		byte[] buffer = new byte[256];
		int read;
		while (running && (read = in.read(buffer)) != -1) {
			for (int i = 0; i < read; i++) {
				char c = (char) buffer[i];
				if (c == '\n' || c == '\r') {
					if (line.length() > 0) {
						onSentence(line.toString());
						line.setLength(0);
					}
				} else {
					line.append(c);
				}
			}
		}
	}

	private void onSentence(String sentence) {
		NmeaCanvas.addSentence(sentence);
		if (sentence.startsWith("$GPGGA")) {
			NmeaData data = new NmeaData();
			try {
				if (NmeaParser.parse(sentence, data) == 1) {
					firePosition(new ProviderEvent(data.latitude, data.longitude, Double.NaN));
				}
			} catch (Exception e) {
				log.warn("Skipped NMEA sentence [" + sentence + "]: " + e.getMessage());
			}
		}
	}

	public void stop() {
		running = false;
		close();
	}

	/** Closes the stream and the connection, both: the port stays taken otherwise. */
	private synchronized void close() {
		try {
			if (in != null) {
				in.close();
			}
			if (connection != null) {
				connection.close();
			}
		} catch (IOException e) {
			log.warn("Closing the Bluetooth GPS connection: " + e.getMessage());
		}
		in = null;
		connection = null;
	}
}
