/*
 * Stand-in for the JSR-120 Wireless Messaging API, which no registry serves: only the members the
 * suite's SMS sender calls. Connector.open("sms://<number>") returns one.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
	String TEXT_MESSAGE = "text";

	/** A new message of this type (TEXT_MESSAGE only), addressed to the connection's address. */
	Message newMessage(String type);

	void send(Message message) throws IOException;
}
