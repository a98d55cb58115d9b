package com.dalvivik.buddylocator2.sms;

import com.dalvivik.buddylocator2.BuddyLocatorGUI;
import com.dalvivik.buddylocator2.PhoneBookReader;
import com.dalvivik.logger.impl.Logger;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.TextField;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Tip a friend: sends the message of the SMS form to its phone number (JSR 120) and shows the
 * progress on the form's gauge. It is handed the GUI, then the form.
 */
public class SmsSender implements PhoneBookReader, Runnable {
	private static final Logger log = new Logger(SmsSender.class.getName(), 0);
	private BuddyLocatorGUI gui;
	private Form form;

	public void setParameter(Object parameter) {
		// Anything that is not the GUI is cast to Form, so a null argument clears the form.
		if (parameter instanceof BuddyLocatorGUI) {
			gui = (BuddyLocatorGUI) parameter;
		} else {
			form = (Form) parameter;
		}
	}

	public void run() {
		// Form rows: phone number, message, sending progress
		String number = ((TextField) form.get(0)).getString();
		Gauge progress = (Gauge) form.get(2);
		MessageConnection connection = null;
		try {
			progress.setValue(10);
			// The number is used in the address as typed, with nothing removed or checked.
			connection = (MessageConnection) Connector.open("sms://" + number);
			TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
			message.setPayloadText(((TextField) form.get(1)).getString());
			progress.setValue(50);
			connection.send(message);
			progress.setValue(100);
			log.info("SMS sent to [" + number + "].");
			gui.showAlert("SMS sent", "The tip was sent to " + number + ".", AlertType.CONFIRMATION, false);
		} catch (Exception e) {
			log.logException("Exception while sending SMS to [" + number + "].", e);
			progress.setValue(0);
			gui.showAlert("Sending failed", "Failed to send SMS. See log for details.", AlertType.ERROR, true);
		} finally {
			// Closing has its own try so that a close failure only logs a warning and does not
			// replace the alert already shown.
			try {
				if (connection != null) {
					connection.close();
				}
			} catch (Exception e) {
				log.warn("Closing the SMS connection: " + e.getMessage());
			}
		}
	}
}
