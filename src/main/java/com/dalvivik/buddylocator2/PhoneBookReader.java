package com.dalvivik.buddylocator2;

/**
 * A part the GUI loads by class name and runs on its own thread (the phone-book reader, the SMS
 * sender); it is handed what it works on, and null to detach it.
 */
public interface PhoneBookReader {
	void setParameter(Object parameter);
}
