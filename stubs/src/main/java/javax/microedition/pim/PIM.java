/*
 * Stand-in for the JSR-75 PIM API (javax.microedition.pim), which no registry serves. The phone
 * book is the vCard file that the system property stubs.pim.vcard names (the launcher points it at
 * stubs/data/contacts.vcf); only the contact list is there.
 */
package javax.microedition.pim;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class PIM {
	public static final int CONTACT_LIST = 1;
	public static final int READ_ONLY = 1;

	private static final PIM INSTANCE = new PIM();

	private PIM() {
	}

	public static PIM getInstance() {
		return INSTANCE;
	}

	public ContactList openPIMList(int pimListType, int mode) throws PIMException {
		if (pimListType != CONTACT_LIST) {
			throw new PIMException("only the contact list is supported");
		}
		String file = System.getProperty("stubs.pim.vcard");
		if (file == null) {
			throw new PIMException("no phone book: stubs.pim.vcard is not set");
		}
		try {
			return new ContactList(Files.readString(Paths.get(file), StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new PIMException("cannot read " + file + ": " + e);
		}
	}
}
