/*
 * Stand-in: not part of the suite. The phone's SMS sending, the sms: connection of the JSR-120
 * stand-in (javax.wireless.messaging). MicroEmulator's Connector opens a scheme's connection
 * through the class com.sun.cdc.io.j2me.<scheme>.Protocol, so Connector.open("sms://<number>")
 * lands here. Each message sent is appended to the outbox file that the system property
 * stubs.sms.outbox names: "To: <number>", "Date: <UTC time>", a blank line, the text, "----".
 */
package com.sun.cdc.io.j2me.sms;

import com.sun.cdc.io.ConnectionBaseInterface;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;

import javax.microedition.io.Connection;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class Protocol implements ConnectionBaseInterface, MessageConnection {
	private static final String PREFIX = "sms://";
	private String address;

	/** name is the URL after "sms:", e.g. "//+15551234". */
	public Connection openPrim(String name, int mode, boolean timeouts) {
		Protocol connection = new Protocol();
		connection.address = "sms:" + name;
		return connection;
	}

	public Message newMessage(String type) {
		if (!TEXT_MESSAGE.equals(type)) {
			throw new IllegalArgumentException("unsupported message type " + type);
		}
		Text message = new Text();
		message.setAddress(address);
		return message;
	}

	public void send(Message message) throws IOException {
		String to = message.getAddress();
		if (to == null || !to.startsWith(PREFIX) || to.length() == PREFIX.length()) {
			throw new IllegalArgumentException("no phone number in " + to);
		}
		String text = ((TextMessage) message).getPayloadText();
		try (Writer out = new OutputStreamWriter(
				new FileOutputStream(System.getProperty("stubs.sms.outbox"), true), StandardCharsets.UTF_8)) {
			out.write("To: " + to.substring(PREFIX.length()) + "\nDate: " + Instant.now().truncatedTo(ChronoUnit.SECONDS) + "\n\n"
					+ (text == null ? "" : text) + "\n----\n");
		}
	}

	public void close() {
	}

	static class Text implements TextMessage {
		private String address;
		private String text;

		public String getAddress() {
			return address;
		}

		public void setAddress(String address) {
			this.address = address;
		}

		public String getPayloadText() {
			return text;
		}

		public void setPayloadText(String text) {
			this.text = text;
		}
	}
}
