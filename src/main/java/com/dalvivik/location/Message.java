/*
 * Holds one message parsed from the location server's reply: sender username and nick, sent date
 * and text. The text arrives line by line through appendText.
 */
package com.dalvivik.location;

import java.util.Date;

public final class Message {
	protected Date sentDate;
	protected String text;
	protected String senderUsername;
	protected String senderNick;
	
	
	public final void appendText(String text) {
		// The first call stores the line and later calls add a newline plus the line, so "a" then
		// "b" gives "a\nb".
		this.text = (this.text == null) ? text : this.text + "\n" + text;
	}
	
	
	public final void setSentDate(Date sentDate) {
		this.sentDate = sentDate;
	}
	
	
	public final String getSenderUsername() {
		return senderUsername;
	}
	
	
	public final void setSenderUsername(String senderUsername) {
		this.senderUsername = senderUsername;
	}
	
	
	public final void setSenderNick(String senderNick) {
		this.senderNick = senderNick;
	}
	
	
	public final String toString() {
		return "[" + senderNick + " <" + getSenderUsername() + "> (" + sentDate + ")]";
	}
}
