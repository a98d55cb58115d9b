/*
 * Stand-in for the JSR-75 PIM API (javax.microedition.pim): the contacts of a vCard file (vCard
 * 2.1/3.0: BEGIN:VCARD ... END:VCARD, folded lines, ';'-separated name parts, '\' escapes).
 */
package javax.microedition.pim;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

public class ContactList {
	private final List<Contact> contacts = new ArrayList<>();

	ContactList(String vcards) {
		Contact contact = null;
		for (String line : vcards.replaceAll("\r?\n[ \t]", "").split("\r?\n")) {
			int colon = line.indexOf(':');
			if (colon < 0) {
				continue;
			}
			String name = line.substring(0, colon).toUpperCase();
			if (name.indexOf(';') >= 0) {
				name = name.substring(0, name.indexOf(';'));
			}
			String value = line.substring(colon + 1);
			if (name.equals("BEGIN")) {
				contact = new Contact();
			} else if (name.equals("END") && contact != null) {
				contacts.add(contact);
				contact = null;
			} else if (contact != null) {
				contact.add(name, value);
			}
		}
	}

	public Enumeration items() throws PIMException {
		return Collections.enumeration(contacts);
	}

	public boolean isSupportedField(int field) {
		return Contact.supported(field);
	}
	/** The contacts were read when the list was opened: nothing is held open. */
	public void close() {
	}
}
