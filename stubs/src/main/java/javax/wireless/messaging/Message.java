/*
 * Stand-in for the JSR-120 Wireless Messaging API, which no registry serves: only the members the
 * suite's SMS sender calls. The sms: connection is com.sun.cdc.io.j2me.sms.Protocol.
 */
package javax.wireless.messaging;

public interface Message {
	/** The address, "sms://" and the phone number. */
	String getAddress();

	void setAddress(String address);
}
