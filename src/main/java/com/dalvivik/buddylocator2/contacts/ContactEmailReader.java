package com.dalvivik.buddylocator2.contacts;

import com.dalvivik.buddylocator2.PhoneBookReader;
import com.dalvivik.logger.impl.Logger;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.List;
import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;

/**
 * Reads the phone book (JSR 75 PIM) and fills the list it is handed with the contacts' e-mail
 * addresses, one a row. Handed null, it leaves the list alone from then on.
 */
public class ContactEmailReader implements PhoneBookReader, Runnable {
	private static final Logger log = new Logger(ContactEmailReader.class.getName(), 0);
	private List list;
	private boolean detached;

	public synchronized void setParameter(Object parameter) {
		list = (List) parameter;
		detached = list == null;
		notifyAll();
	}

	public void run() {
		Vector emails = new Vector();
		String failure = null;
		try {
			ContactList contacts = (ContactList) PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY);
			for (Enumeration items = contacts.items(); items.hasMoreElements();) {
				Contact contact = (Contact) items.nextElement();
				for (int i = 0; i < contact.countValues(Contact.EMAIL); i++) {
					emails.addElement(contact.getString(Contact.EMAIL, i));
				}
			}
			contacts.close();
		} catch (Exception e) {
			log.logException("Exception while reading the contact list.", e);
			failure = "Unable to read contact list";
		}
		synchronized (this) {
			// The thread starts before the GUI hands in the list.
			while (list == null && !detached) {
				try {
					wait();
				} catch (InterruptedException e) {
					return;
				}
			}
			for (int i = 0; list != null && i < emails.size(); i++) {
				list.append((String) emails.elementAt(i), null);
			}
			if (list != null && failure != null) {
				list.append(failure, null);
			}
		}
	}
}
