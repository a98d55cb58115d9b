/*
 * Looks up one contact by UID on a background thread and lists its details as plain rows. The
 * constructor shows a loading row and starts run, which opens the PIM contact list read-only and
 * scans until the first UID match. It collects that contact's details, then replaces the rows and
 * repaints. A PIM error swaps in a single error row and ends the thread early. The fallback name
 * is only stored and handed back to callers.
 */
package com.dalvivik.location.screens;

import java.util.Enumeration;
import java.util.Vector;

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

/**
 * Shows the e-mail address and phone numbers of the contact whose first UID value equals the
 * given username.
 */
public class ContactUsernameScreen
        extends ItemMenuCanvas
        implements Runnable {

    public final static Logger LOG = new Logger(
            ContactUsernameScreen.class.getName(), 0
    );
    protected Font font;
    /**
     * username is the UID to match; fallbackName is kept for callers through getFallbackName.
     */
    protected String username, fallbackName;

    public ContactUsernameScreen(
            Font f,
            int background,
            Image image,
            Image tooltipImage,
            Font tooltipFont,
            String username,
            String fallbackName) {
        super(null,
                new TextItem[]{}, background, image);
        this.font = f;
        bar = new TextBar(12829635, f,
                0);
        ((TextBar) bar).setText("Select username");
        this.username = username;
        this.fallbackName = fallbackName;
        items = new TextItem[1];
        items[0] = new IconItem(12897494, f,
                0,
                23, null);
        items[0].setText("Reading contact details...");
        // The thread starts last, after username is set, because run compares contacts against it.
        new Thread(this).start();
    }

    public void run() {
        // Detail strings in the order they become rows: e-mail first, then phone numbers.
        Vector details = new Vector();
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
            items = new TextItem[1];
            items[0] = new IconItem(12897494, font,
                    0,
                    23, null);
            items[0].setText("Error opening contact list");
            repaint();
            return;
        }
        if (contactList != null) {
            LOG.debug("Got contact list instance [" + contactList + "].");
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
                items[0].setText("Error getting contact from contact list");
                repaint();
                return;
            }
            if (contactListenumeration != null) {
                while (contactListenumeration.hasMoreElements()) {
                    Contact contactItem = (Contact) contactListenumeration.nextElement();
                    // The first UID value is compared with equals, so matching is exact and
                    // case-sensitive, and a null username matches nothing.
                    String name = contactItem.getString(Contact.UID, 0);
                    if (name != null && name.equals(username)) {
                        LOG.debug("Found contact!");
                        // Contact details
                        LOG.debug("1");
                        int count = 0;
                        String address = null;
                        // E-mail
                        if (contactList.isSupportedField(Contact.EMAIL)) {
                            // Only the first e-mail value is used, and only if it is non-null and
                            // non-empty.
                            if ((count = contactItem.countValues(Contact.EMAIL)) > 0) {
                                if ((address = contactItem.getString(Contact.EMAIL, 0)) != null &&
                                        (!"".equals(address))) {
                                    details.addElement(address);
                                }
                            }
                        }
                        LOG.debug("2");
                        int i = 0;
                        // Phone numbers
                        if (contactList.isSupportedField(Contact.TEL)) {
                            if ((count = contactItem.countValues(Contact.TEL)) > 0) {
                                // Every phone value is added as stored, in order. Example: one
                                // e-mail and two numbers give three rows.
                                for (i = 0; i < count; i++) {
                                    details.addElement(contactItem.getString(Contact.TEL, i));
                                }
                            }
                        }
                        // Stops at the first matching contact; later contacts with the same UID
                        // are ignored.
                        break;
                    }
                }
            }
        }
        // Update UI
        int numberOfDetails;
        // No match, or a match with neither e-mail nor phone, gives the single "Did not find
        // details for contact" row.
        if ((numberOfDetails = details.size()) > 0) {
            items = new TextItem[numberOfDetails];
            for (int i = 0; i < numberOfDetails; i++) {
                String detail = (String) details.elementAt(i);
                IconItem detailItem = new IconItem(12897494, font,
                        0,
                        23, null);
                detailItem.setText(detail);
                items[i] = detailItem;
            }
        } else {
            items = new TextItem[1];
            items[0] = new IconItem(12897494, font,
                    0,
                    23, null);
            items[0].setText("Did not find details for contact");
        }
        LOG.debug("Added [" + numberOfDetails + "] details for contact [" + username + "].");
        // Selection resets to the first row of the new list.
        selectedIndex = 0;
        items[selectedIndex].setSelected(true);
        repaint();
    }

    /**
     * Returns the name passed to the constructor, unchanged.
     */
    public final String getFallbackName() {
        return fallbackName;
    }
}
