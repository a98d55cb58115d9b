/*
 * Stand-in for the JSR-120 Wireless Messaging API, which no registry serves: only the members the
 * suite's SMS sender calls.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {
	String getPayloadText();

	void setPayloadText(String text);
}
