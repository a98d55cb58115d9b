/*
 * Lists the device's contacts by display name, reading the phone book on a background thread so
 * the screen can show a loading row at once. run opens the PIM contact list read-only, picks a
 * name for each contact, and records its UID in a parallel vector at the same index. It then swaps
 * in one row per contact and repaints. On a PIMException it replaces the rows with a single error
 * row and stops. getSelectedValue and getSelectedName map the selected row index back into the two
 * vectors.
 */
package com.dalvivik.location.screens;

import java.util.Enumeration;
import java.util.Vector;

import com.dalvivik.location.items.LocationTextItem;
import com.dalvivik.logger.impl.Logger;
import com.dalvivik.midp.gui.bars.TextBar;
import com.dalvivik.midp.gui.displays.ItemMenuCanvas;
import com.dalvivik.midp.gui.items.IconItem;
import com.dalvivik.midp.gui.items.TextItem;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;

public class ContactListScreen
        extends ItemMenuCanvas
        implements Runnable {

    public final static Logger LOG = new Logger(
            ContactListScreen.class.getName(), 0
    );
    protected Font font;
    /**
     * UIDs of contacts at the same index as contactNames; run grows both together, one entry per
     * contact.
     */
    protected Vector contactValues;
    protected Vector contactNames;

    public ContactListScreen(
            Font f,
            int background,
            Image image,
            Image tooltipImage,
            Font tooltipFont) {
        super(null,
                new TextItem[]{}, background, image);
        this.font = f;
        bar = new TextBar(12829635, f,
                0);
        ((TextBar) bar).setText("Contact list");
        items = new TextItem[1];
        items[0] = new IconItem(12897494, f,
                0,
                23, null);
        items[0].setText("Reading contact list...");
        contactValues = new Vector();
        contactNames = new Vector();
        // run starts only after the placeholder row and both vectors exist, since it writes into
        // the vectors and replaces items.
        new Thread(this).start();
    }

    /**
     * Runs on its own thread, replacing items wholesale and calling repaint rather than editing
     * rows in place.
     */
    public void run() {
        LOG.debug("About to open contact list.");
        ContactList contactList = null;
        Enumeration contactListenumeration = null;
        try {
            contactList = (ContactList) PIM.getInstance()
                    .openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY);
        }
        catch (PIMException pimException) {
            LOG.logException(
                    "PIMException while opening the contact list",
                    pimException
            );
            // This error path returns without selecting any row.
            items = new TextItem[1];
            items[0] = new IconItem(12897494, font,
                    0,
                    23, null);
            items[0].setText("Error opening contact list");
            repaint();
            return;
        }
        LOG.debug("Got contact list instance [" + contactList + "].");
        if (contactList != null) {
            try {
                contactListenumeration = contactList.items();
            }
            catch (PIMException pimException) {
                LOG.logException(
                        "PIMException while getting contacts from the contact list",
                        pimException
                );
                items = new TextItem[1];
                items[0] = new IconItem(12897494, font,
                        0,
                        23, null);
                items[0].setText("Error getting contacts from contact list");
                repaint();
                return;
            }
            LOG.debug("Got contact list enumeration [" + contactListenumeration + "].");
            if (contactListenumeration != null) {
                while (contactListenumeration.hasMoreElements()) {
                    Contact contactItem = (Contact) contactListenumeration.nextElement();
                    String name = null;
                    // Name choice falls through in order: nickname, formatted name, first
                    // non-empty part of the structured name, then "No name". Each step is tried
                    // only if the field is supported, has a value, and the previous step gave null
                    // or an empty string.
                    if (contactList.isSupportedField(Contact.NICKNAME)) {
                        if (contactItem.countValues(Contact.NICKNAME) > 0) {
                            name = contactItem.getString(Contact.NICKNAME, 0); // Nickname
                        }
                    }
                    if (name == null || "".equals(name)) {
                        if (contactList.isSupportedField(Contact.FORMATTED_NAME)) {
                            if (contactItem.countValues(Contact.FORMATTED_NAME) > 0) {
                                name = contactItem.getString(Contact.FORMATTED_NAME, 0); // Formatted name
                            }
                        }
                    }
                    if (name == null || "".equals(name)) {
                        if (contactList.isSupportedField(Contact.NAME) && contactItem.countValues(Contact.NAME) > 0) {
                            // First non-empty part of the name
                            String[] parts = contactItem.getStringArray(Contact.NAME, 0);
                            // If every part is null or empty, name ends as the last part and the
                            // check below turns it into "No name". Example: parts {"", null,
                            // "Ann"} stop at "Ann".
                            for (int i = 0; i < parts.length; i++) {
                                name = parts[i];
                                if (name != null && !"".equals(name)) {
                                    break;
                                }
                            }
                        }
                    }
                    if (name == null || "".equals(name)) {
                        name = "No name";
                    }
                    contactNames.addElement(name);
                    // Added right after the name, so index i of both vectors always describes the
                    // same contact.
                    contactValues.addElement(contactItem.getString(Contact.UID, 0));
                }
            }
        }
        // Update UI
        int numberOfContacts;
        // Rows are rebuilt from the vectors; zero contacts, or a null list or enumeration, shows a
        // single "Did not find any contacts" row instead.
        if ((numberOfContacts = contactNames.size()) > 0) {
            items = new TextItem[numberOfContacts];
            for (int i = 0; i < numberOfContacts; i++) {
                String name = (String) contactNames.elementAt(i);
                String value = (String) contactValues.elementAt(i);
                // Each row carries both its display name and its UID value.
                LocationTextItem locationTextItem = new LocationTextItem(12897494, font,
                        0,
                        23,
                        null,
                        name,
                        value);
                locationTextItem.setText(name);
                items[i] = locationTextItem;
            }
        } else {
            items = new TextItem[1];
            items[0] = new IconItem(12897494, font,
                    0,
                    23, null);
            items[0].setText("Did not find any contacts");
        }
        // numberOfContacts was assigned inside the if condition, so it holds the count on both
        // branches, including 0.
        LOG.info("Added [" + numberOfContacts + "] contacts to list.");
        selectedIndex = 0;
        items[selectedIndex].setSelected(true);
        repaint();
    }

    /**
     * Looks up the UID at the selected row's index; this matches a contact only when the rows came
     * from the vectors, since loading, error and empty rows have no vector entry.
     */
    public final String getSelectedValue() {
        return (String) contactValues.elementAt(getSelectedIndex());
    }

    /**
     * Same index lookup, into the names vector.
     */
    public final String getSelectedName() {
        return (String) contactNames.elementAt(getSelectedIndex());
    }
}
