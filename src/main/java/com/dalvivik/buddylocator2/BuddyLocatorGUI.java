/*
 * Builds and drives the menu-based user interface of a MIDlet that shows buddies and their
 * positions. One abstract class owns every screen, creates most of them on first use in getX
 * methods, and sends every command through one commandAction that branches on which screen fired
 * it. Screens are matched by identity against the cached fields, so a screen that is rebuilt or
 * set to null must be stored in its field again before its commands arrive. Data and effects come
 * from abstract hooks such as getSettings, getBuddies, addBuddy and openService. The Bluetooth,
 * phone book and SMS helpers are created by class name, and the splash screen hands over to
 * showMainMenu, which must run before setStatus or updateLocationDisplay write to the main list.
 */
package com.dalvivik.buddylocator2;

import com.dalvivik.buddylocator2.screens.BluetoothDeviceList;
import com.dalvivik.buddylocator2.screens.BuddyMapCanvas;
import com.dalvivik.buddylocator2.screens.NmeaCanvas;
import com.dalvivik.location.LocationFormatter;
import com.dalvivik.i18n.text.EnglishTexts;
import com.dalvivik.i18n.text.Translations;
import com.dalvivik.logger.impl.Logger;
import com.dalvivik.calendar.RelativeDateFormatter;
import com.dalvivik.splashscreen.SplashScreen;
import com.dalvivik.net.SizeText;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import henson.midp.Float11;

/**
 * Acts as the listener for every screen it creates and as the splash screen's owner, so both
 * command handling and the first transition to the main menu pass through this class.
 */
public abstract class BuddyLocatorGUI
        extends MIDlet
        implements CommandListener, SplashScreen.Owner {

    // Constants
    private static final Logger log = new Logger(BuddyLocatorGUI.class.getName(), 0);
    /**
     * Icons shared by many screens, loaded once when the class is initialised. loadImage returns
     * null when a resource fails to load, and lcdui lists accept null images, so a missing file
     * gives an entry with no icon rather than an error. These initialisers run in textual order,
     * so they rely on log being declared above them, because loadImage writes to it.
     */
    private static Image ballGreyImage = loadImage("/icon_ball_grey.png");
    private static Image ballBlueImage = loadImage("/icon_ball_blue.png");
    private static Image ballGreenImage = loadImage("/icon_ball_green.png");
    private static Image satelliteImage = loadImage("/icon_satellite.png");
    private static Image satelliteOffImage = loadImage("/icon_satellite_off.png");
    private static Image smileyImage = loadImage("/icon_smiley.png");
    // Variables
    // Translations
    private Translations translations;
    // Commands
    private Command selectCommand;
    /**
     * backCommand and closeCommand carry the same label but are separate objects. commandAction
     * checks closeCommand first, before looking at the screen, so it can serve the throwaway forms
     * that are never stored in a field.
     */
    private Command backCommand;
    /**
     * Used only on the NMEA canvas and on the usage, help and about forms, which are built fresh
     * each time and kept in no field. Pressing it always returns to the tools list.
     */
    private Command closeCommand;
    /**
     * okCommand and cancelCommand are shared by the e-mail box, the details and settings forms,
     * and the landmark text box. Their meaning comes from the screen that fired them.
     */
    private Command okCommand;
    private Command cancelCommand;
    /**
     * Bound as the select command of the buddy details list, so choosing any row there opens the
     * buddy options.
     */
    private Command optionsCommand;
    private Command updateCommand;
    /**
     * submitCommand and updateCommand are added only to the log form.
     */
    private Command submitCommand;
    /**
     * Added only to the SMS form, where it starts the SMS sender.
     */
    private Command sendSmsCommand;
    // Lists and views
    private List mainList;
    private List statusList;
    private Form logForm;
    private List bluetoothDeviceList;
    private List bluetoothServiceList;
    private Form detailsForm;
    private List locationList;
    private List buddyMenuList;
    private List buddyDetailsList;
    private List buddyList;
    private List buddyOptionsList;
    private List addBuddyList;
    private TextBox emailBox;
    private List phoneBookList;
    private List landmarkList;
    private List homeLandmarkList;
    private List landmarkDetailsList;
    private List landmarkOptionsList;
    private List landmarkFieldsList;
    private TextBox landmarkTextBox;
    private List toolsList;
    private Form settingsForm;
    private Form smsForm;
    // Bluetooth device chosen before the service search
    private Object pendingDevice;
    // Map
    private BuddyMapCanvas mapCanvas;
    // Buddy shown in the details list
    private Buddy selectedBuddy;
    /**
     * Holds the contact reader while the phone book list is open. It is cleared, after
     * setParameter(null), when the user cancels or picks an address.
     */
    private PhoneBookReader phoneBookReader;

    /**
     * Sets up translations with a single English table registered under "en" and passed as the
     * default language, then creates all shared commands once. They must exist before any getX
     * method runs, because those methods bind them by reference.
     */
    public BuddyLocatorGUI() {
        EnglishTexts englishTexts = new EnglishTexts();
        Hashtable texts = new Hashtable();
        texts.put("en", englishTexts.getTexts());
        translations = new Translations("en", texts, true);

        // Commands
        this.selectCommand = new Command(translations.get("cmd.select"), Command.OK, 1);
        this.backCommand = new Command(translations.get("cmd.back"), Command.BACK, 2);
        this.closeCommand = new Command(translations.get("cmd.back"), Command.BACK, 2);
        this.okCommand = new Command(translations.get("cmd.ok"), Command.OK, 1);
        this.cancelCommand = new Command(translations.get("cmd.cancel"), Command.CANCEL, 1);
        this.optionsCommand = new Command(translations.get("cmd.options"), Command.OK, 1);
        this.updateCommand = new Command(translations.get("cmd.update"), Command.SCREEN, 4);
        this.submitCommand = new Command(translations.get("cmd.submit_online"), Command.SCREEN, 3);
        this.sendSmsCommand = new Command(translations.get("cmd.send_sms"), Command.SCREEN, 4);
    }

    /**
     * Builds the main list on the first call and reuses it afterwards. Row 0 is the status row
     * that setStatus rewrites. Row 1 is the location row that updateLocationDisplay rewrites,
     * shown in parentheses with the satellite-off icon until an own position is known. When
     * getSettings returns null the row shows coordinates for NaN; the later writers read the
     * settings without that check.
     */
    protected final void showMainMenu() {
        if (this.mainList == null) {
            this.mainList = new List("BuddyLocator 2", List.IMPLICIT, new String[]{
                        "Mode: Offline",
                        this.getSettings() != null ? new StringBuffer().append("(").append(LocationFormatter.formatCoordinates(this.getSettings().getLatitude(), this.getSettings().getLongitude())).append(")").toString() : new StringBuffer().append("(").append(LocationFormatter.formatCoordinates(Double.NaN, Double.NaN)).append(")").toString(),
                        "Buddy list",
                        "Your details",
                        "Map",
                        this.translations.get("tools"),
                        "Exit"
                    }, new Image[]{ballGreyImage, satelliteOffImage, smileyImage, loadImage("/icon_details.png"), loadImage("/icon_map.png"), loadImage("/icon_settings.png"), loadImage("/icon_exit.png")});
            this.mainList.setCommandListener(this);
            this.mainList.setSelectCommand(this.selectCommand);
        }
        this.getDisplay().setCurrent(this.mainList);
    }

    /**
     * The splash screen calls back onSplashScreenDone, which opens the main menu. The splash is
     * therefore the entry point, and the main list does not exist until it finishes.
     */
    protected final void showSplash() {
        // Show splash screen
        SplashScreen sc = new SplashScreen("BuddyLocator 2", "Pat Example", this, BuddyLocator2.loadImage("/splash2.png"));
        this.getDisplay().setCurrent(sc);
        sc.show();
    }

    /**
     * Central dispatcher for all screens. It first handles closeCommand whatever the screen, then
     * compares d by identity with each cached screen field. A screen that was rebuilt into a new
     * object while an older one is still showing will not match, and its commands are ignored.
     */
    public void commandAction(Command c, Displayable d) {
        if (c == this.closeCommand) {
            this.getDisplay().setCurrent(this.getToolsList());
            return;
        }

        // Status rows map to status codes in a different order: row 0 gives 1 (private), row 1
        // gives 2 (public), row 2 gives 0 (offline).
        if (d == this.statusList) {
            // Status list
            if (c == this.selectCommand) {
                // For private or public, -1 from setStatus means failure and the user goes back to
                // the main list. Any other value goes on to the Bluetooth device search. The base
                // setStatus returns -1 for every input, so a subclass must override it to reach
                // the search.
                switch (this.getStatusList().getSelectedIndex()) {
                    case 0: // Private
                        int status = this.setStatus(1);
                        if (status == -1) {
                            this.getDisplay().setCurrent(this.mainList);
                            return;
                        }
                        this.showBluetoothDevices();
                        break;
                    case 1: // Public
                        status = this.setStatus(2);
                        if (status == -1) {
                            this.getDisplay().setCurrent(this.mainList);
                            return;
                        }
                        this.showBluetoothDevices();
                        break;
                    case 2: // Offline
                        this.setStatus(0);
                        this.getDisplay().setCurrent(this.mainList);
                        break;
                }
            } else if (c == this.cancelCommand) {
                this.getDisplay().setCurrent(this.mainList);
            }

        } else if (d == this.buddyMenuList) {
            // Buddy list menu
            if (c == this.selectCommand) {
                switch (this.getBuddyMenuList().getSelectedIndex()) {
                    case 0: // Buddy list
                        this.getDisplay().setCurrent(this.getBuddyList());
                        break;
                    case 1: // Add new buddy
                        this.getDisplay().setCurrent(this.getAddBuddyList());
                        break;
                }
            } else if (c == this.backCommand) {
                this.getDisplay().setCurrent(this.mainList);
            }

        } else if (d == this.bluetoothDeviceList) {
            // Bluetooth devices
            BluetoothDeviceList list = (BluetoothDeviceList) d;
            // Stopping the running search comes before reading the choice, so the device list is
            // not still changing while the selection is handled.
            if (c == this.selectCommand) {
                // Select device
                list.stopSearch();
                // The two fixed entries are recognised by their display text, so these literals
                // must stay identical to the labels the device list adds.
                String choice = this.bluetoothDeviceList.getString(this.bluetoothDeviceList.getSelectedIndex());
                log.info(new StringBuffer().append("Selected device [").append(choice).append("].").toString());
                // Drops the cached device list so showBluetoothDevices creates a new one, which
                // starts a fresh search.
                if ("New search".equals(choice)) {
                    BuddyLocator2.initialized = true;
                    this.bluetoothDeviceList = null;
                    this.showBluetoothDevices();
                } else if ("Last used unit".equals(choice)) {
                    // Reconnects to the service URL stored in the settings without a new search.
                    BuddyLocator2.initialized = false;
                    this.openService(this.getSettings().getServiceUrl());
                    this.getDisplay().setCurrent(this.mainList);
                } else {
                    // For a real device the path depends on the guess-service-URL setting. When it
                    // is off, the device is taken from the list and a service search follows. When
                    // it is on, the URL comes straight from the device list and no service search
                    // runs.
                    BuddyLocator2.initialized = false;
                    if (!this.getSettings().isGuessServiceUrl()) {
                        // Keeps what exchangeDevice(null) returns so that showBluetoothServices
                        // can pass it to the new service list. When this is null,
                        // showBluetoothServices shows nothing.
                        this.pendingDevice = list.exchangeDevice(null);
                        this.showBluetoothServices();
                    } else {
                        // Clearing the field before opening the service means a later search
                        // builds a new device list.
                        this.bluetoothDeviceList = null;
                        this.openService(list.getServiceUrl());
                        this.getDisplay().setCurrent(this.mainList);
                    }
                }
            } else if (c == this.cancelCommand) {
                // Cancelling the search also resets the status to offline, because no GPS unit was
                // chosen.
                this.setStatus(0);
                BuddyLocator2.initialized = false;
                list.stopSearch();
                this.getDisplay().setCurrent(this.mainList);
            }

        } else if (d == this.bluetoothServiceList) {
            // Bluetooth services
            BluetoothDeviceList list = (BluetoothDeviceList) d;
            // The service list is cast to the same BluetoothDeviceList type as the device list, so
            // it offers the same stopSearch and getServiceUrl calls.
            if (c == this.selectCommand) {
                // Select service
                String choice = this.bluetoothServiceList.getString(this.bluetoothServiceList.getSelectedIndex());
                // The search is stopped before the choice is handled, as in the device branch.
                list.stopSearch();

                log.info(new StringBuffer().append("Selected service [").append(choice).append("].").toString());
                // Any choice other than "New search" counts as a service. A null URL opens nothing
                // but still returns to the main list.
                if (!"New search".equals(choice)) {
                    String serviceURL = list.getServiceUrl();
                    if (serviceURL != null) {
                        this.openService(serviceURL);
                    }
                    this.getDisplay().setCurrent(this.mainList);
                } else {
                    this.showBluetoothServices();
                }
            } else if (c == this.cancelCommand) {
                // Cancelling here goes back to the device list and not to the main menu. The
                // status is still reset to offline.
                this.setStatus(0);
                list.stopSearch();
                this.showBluetoothDevices();
            }

        } else if (d == this.locationList) {
            // Location
            if (c == this.backCommand) {
                this.getDisplay().setCurrent(this.mainList);
            } else if (c == List.SELECT_COMMAND) {
                int selected = this.getLocationList().getSelectedIndex();
            }

        } else if (d == this.buddyList) {
            // Buddy list
            if (c == this.selectCommand) {
                // getSelectedIndex is -1 on an empty list, so an empty buddy list ignores select.
                if (this.buddyList.getSelectedIndex() > -1) {
                    this.getDisplay().setCurrent(this.getBuddyDetails(this.buddyList.getSelectedIndex()));
                }
            } else if (c == this.backCommand) {
                this.getDisplay().setCurrent(this.getBuddyMenuList());
            }

        } else if (d == this.buddyDetailsList) {
            // Buddy details
            if (c == this.optionsCommand) {
                this.getDisplay().setCurrent(this.getBuddyOptionsList());
            } else if (c == this.backCommand) {
                // Clearing the selection on back means the next details screen must be opened with
                // a real index.
                this.selectedBuddy = null;
                this.getDisplay().setCurrent(this.getBuddyList());
            }


        } else if (d == this.buddyOptionsList) {
            // Buddy options
            if (c == this.selectCommand) {
                switch (this.getBuddyOptionsList().getSelectedIndex()) {
                    case 0: // See map
                        // showMap replaces mapCanvas with a new canvas centred on this buddy, and
                        // the back command on that canvas later clears it.
                        this.getDisplay().setCurrent(this.showMap(this.selectedBuddy));
                        break;
                    case 1: // Remove
                        // After removal the buddy list field is set to null, so getBuddyList
                        // rebuilds it from getBuddies and the removed buddy no longer appears.
                        this.removeBuddy(this.selectedBuddy);
                        this.selectedBuddy = null;
                        this.buddyList = null;
                        this.getDisplay().setCurrent(this.getBuddyList());
                        // The alert goes up through callSerially, after the buddy list was set
                        // current, so it covers the list and then returns to it.
                        this.showAlert("Removed", "The buddy was removed.", AlertType.CONFIRMATION, false);
                        break;
                }
            } else if (c == this.backCommand) {
                // -1 keeps the current selectedBuddy and rebuilds its details screen.
                this.getDisplay().setCurrent(this.getBuddyDetails(-1));
            }


        } else if (d == this.emailBox) {
            // E-mail box
            if (c == this.okCommand) {
                // Empty input shows the alert and returns early, keeping the user in the e-mail
                // box.
                String email = this.emailBox.getString();
                if (email == null || "".equals(email)) {
                    // The alert returns to the e-mail box; showing the add-buddy list after it
                    // would replace the alert at once.
                    this.showAlert("Invalid username", "Username cannot be empty.", AlertType.ERROR, true);
                    return;
                } else {
                    // The cached buddy list is dropped before the add so the next visit rebuilds
                    // it. The box is cleared so the next entry starts empty.
                    this.buddyList = null; // Invalidate buddy list
                    this.emailBox.setString("");
                    // Addresses typed here are lowercased before they are passed on. Phone book
                    // picks are passed as read.
                    this.addBuddy(email.toLowerCase());
                }
            }
            // Cancel, or OK with an e-mail, ends on the add-buddy list.
            this.getDisplay().setCurrent(this.getAddBuddyList());


        } else if (d == this.addBuddyList) {
            // Add buddy list
            if (c == this.selectCommand) {
                // Row 1 exists only when the PIM property was present when getAddBuddyList first
                // built the list; otherwise the list has one row.
                switch (this.addBuddyList.getSelectedIndex()) {
                    case 0: // Enter e-mail
                        this.getDisplay().setCurrent(this.getEmailBox());
                        break;
                    case 1: // Add new buddy from phone book
                        this.getDisplay().setCurrent(this.getPhoneBookList());
                        break;
                }
            } else if (c == this.backCommand) {
                this.getDisplay().setCurrent(this.getBuddyMenuList());
            }


        } else if (d == this.landmarkOptionsList) {
            // Landmark options
            if (c == this.selectCommand) {
                switch (this.getLandmarkOptionsList().getSelectedIndex()) {
                    case 0: // See map
                        this.getDisplay().setCurrent(this.showMap(null));
                        break;
                    case 1: // Delete
                        this.getDisplay().setCurrent(this.getHomeLandmarkList());
                        break;
                }
            } else if (c == this.backCommand) {
                this.getDisplay().setCurrent(this.getLandmarkDetailsList());
            }


        } else if (d == this.landmarkList) {
            // Landmark list
            if (c == this.selectCommand) {
                switch (this.getLandmarkList().getSelectedIndex()) {
                    case 0:
                        this.getDisplay().setCurrent(this.getHomeLandmarkList());
                        break;
                    case 1:
                        this.getDisplay().setCurrent(this.getLandmarkFieldsList());
                        break;
                }
            } else if (c == this.backCommand) {
                this.getDisplay().setCurrent(this.mainList);
            }


        } else if (d == this.homeLandmarkList) {
            // Landmark list
            if (c == this.selectCommand) {
                switch (this.getHomeLandmarkList().getSelectedIndex()) {
                    case 0:
                        this.getDisplay().setCurrent(this.getLandmarkDetailsList());
                        break;
                }
            } else if (c == this.backCommand) {
                this.getDisplay().setCurrent(this.getLandmarkList());
            }


        } else if (d == this.landmarkFieldsList) {
            // Landmark fields
            if (c == this.selectCommand) {
                switch (this.getLandmarkFieldsList().getSelectedIndex()) {
                    case 0: // Name
                        this.getDisplay().setCurrent(this.getLandmarkTextBox());
                        break;
                    case 1: // Latitude
                        this.getDisplay().setCurrent(this.getLandmarkTextBox());
                        break;
                    case 2: // Altitude
                        this.getDisplay().setCurrent(this.getLandmarkTextBox());
                        break;
                }
            }


        } else if (d == this.toolsList) {
            // Tools list
            if (c == this.selectCommand) {
                // Row 0 is always Settings. The other rows shift when the SMS entry is missing, so
                // the index is moved back onto a fixed numbering before the switch.
                int selected = this.getToolsList().getSelectedIndex();
                if (selected == 0) {
                    // Show settings
                    this.getDisplay().setCurrent(this.getSettingsForm());
                } else {
                    // Example without SMS: the rows are Settings, Log, NMEA, Usage, Help, About.
                    // Picking Log gives index 1, which becomes 2 and reaches the Log case. With
                    // SMS present index 1 stays 1, the tip-a-friend case.
                    if (!BuddyLocator2.isSmsAvailable()) {
                        selected++; // "Tip a friend" is not in the list
                    }
                    switch (selected) {
                        case 1: // Tip a friend
                            this.getDisplay().setCurrent(this.getSmsForm());
                            break;
                        case 2: // Log
                            this.getDisplay().setCurrent(this.getLogForm());
                            break;
                        case 3: // NMEA data
                            // The NMEA canvas, like the forms below, is a throwaway screen with no
                            // field. It can only leave through closeCommand, which the first check
                            // in commandAction handles.
                            NmeaCanvas nmea = new NmeaCanvas(true);
                            nmea.addCommand(this.closeCommand);
                            nmea.setCommandListener(this);
                            this.getDisplay().setCurrent(nmea);
                            break;
                        case 4: // Memory / net usage
                            Form usageForm = new Form("Memory/net usage");
                            Runtime r = Runtime.getRuntime();
                            long freeBefore = r.freeMemory();
                            // Free memory is read before and after a requested collection, so the
                            // two rows show roughly how much was reclaimable.
                            System.gc(); // Try to free memory first
                            long freeAfter = r.freeMemory();
                            long totalMemory = r.totalMemory();
                            usageForm.append(new StringItem("Free memory before gc", SizeText.formatSize(freeBefore)));
                            usageForm.append(new StringItem("Free memory after gc", SizeText.formatSize(freeAfter)));
                            usageForm.append(new StringItem("Totally memory", SizeText.formatSize(totalMemory)));
                            // The unit is chosen from fixed limits. Above 10 MiB (10485760 bytes)
                            // it is whole MB, above 10 KiB (10240 bytes) whole KB, otherwise
                            // bytes. For example 20000000 gives 20000000 / 1048576 = 19 MB and
                            // 50000 gives 48 KB. Integer division drops the remainder.
                            int bandwidthUsage = BuddyLocator2.netUsage;
                            String usage = null;
                            if (bandwidthUsage > 1024 * 1024 * 10) {
                                usage = bandwidthUsage / (1024 * 1024) + " MB";
                            } else if (bandwidthUsage > 1024 * 10) {
                                usage = bandwidthUsage / 1024 + " KB";
                            } else {
                                usage = bandwidthUsage + " B";
                            }
                            usageForm.append(new StringItem("Approx. net usage", usage));
                            usageForm.addCommand(this.closeCommand);
                            usageForm.setCommandListener(this);
                            this.getDisplay().setCurrent(usageForm);
                            break;
                        case 5: // Help
                            Form helpForm = new Form("Help");
                            StringItem registration = new StringItem("Registration", "You have to register at\nhttp://java.vendor.example/gps/\nbefore you can use the mode 'Friends'.");
                            registration.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                            registration.setLayout(Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);
                            helpForm.append(registration);
                            StringItem setup = new StringItem("Setup", "Enter your registered e-mail and password in 'Your details' and you're ready to go.");
                            setup.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                            setup.setLayout(Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);
                            helpForm.append(setup);
                            StringItem addBuddies = new StringItem("Add buddies", "In 'Buddy list' you can add new buddies by entering their e-mail address.");
                            addBuddies.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                            addBuddies.setLayout(Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);
                            helpForm.append(addBuddies);
                            StringItem mapNav = new StringItem("Map navigation", "1 - Zoom out\n3 - Zoom in\n5 - Switch between satellite and map\n0 - Change map provider\nSoft key - Menu");
                            mapNav.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                            mapNav.setLayout(Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);
                            helpForm.append(mapNav);
                            StringItem moreInformation = new StringItem("More information", "Visit http://vendor.example for more help on BuddyLocator.");
                            moreInformation.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                            moreInformation.setLayout(Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);
                            helpForm.append(moreInformation);
                            helpForm.addCommand(this.closeCommand);
                            helpForm.setCommandListener(this);
                            this.getDisplay().setCurrent(helpForm);
                            break;
                        case 6: // Info
                            Form infoForm = new Form("About BuddyLocator");
                            StringItem version = new StringItem("BuddyLocator 2", "");
                            version.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                            version.setLayout(Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);
                            infoForm.append(version);
                            StringItem versionVersion = new StringItem("Version", "2.0.02");
                            versionVersion.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                            versionVersion.setLayout(Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);
                            infoForm.append(versionVersion);
                            StringItem vendor = new StringItem("Vendor", "Pat Example");
                            vendor.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                            vendor.setLayout(Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);
                            infoForm.append(vendor);
                            StringItem moreInformation1 = new StringItem("More information", "http://java.vendor.example/gps\n\n ");
                            moreInformation1.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                            moreInformation1.setLayout(Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);
                            infoForm.append(moreInformation1);
                            StringItem maps = new StringItem("Maps", "Maps are served by J2MEMap\n(http://j2memap.8motions.com/).");
                            maps.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                            maps.setLayout(Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);
                            infoForm.append(maps);
                            infoForm.addCommand(this.closeCommand);
                            infoForm.setCommandListener(this);
                            this.getDisplay().setCurrent(infoForm);
                            break;
                    }
                }
            } else if (c == this.backCommand) {
                this.getDisplay().setCurrent(this.mainList);
            }

        } else if (d == this.mainList) {
            // Main list
            if (c == this.selectCommand) {
                // Row 1, the location row, has no action. Select on it leaves the main menu
                // showing.
                switch (this.mainList.getSelectedIndex()) {
                    case 0: // Status
                        this.getDisplay().setCurrent(this.getStatusList());
                        break;
                    case 1: // Location
                        break;
                    case 2: // Buddy list
                        this.getDisplay().setCurrent(this.getBuddyMenuList());
                        break;
                    case 3: // Your details
                        this.getDisplay().setCurrent(this.getDetailsForm());
                        break;
                    case 4: // Map
                        this.getDisplay().setCurrent(this.showMap(null));
                        break;
                    case 5: // Tools
                        this.getDisplay().setCurrent(this.getToolsList());
                        break;
                    case 6: // Exit
                        this.exit();
                        break;
                }
            }

        } else if (d == this.phoneBookList) {
            // Phone book list
            if (c == this.cancelCommand) {
                // The reader receives setParameter(null) before being released, both on cancel and
                // after a pick.
                if (this.phoneBookReader != null) {
                    this.phoneBookReader.setParameter(null);
                    this.phoneBookReader = null;
                }
                this.getDisplay().setCurrent(this.getAddBuddyList());
                return;
            } else if (c == this.selectCommand) {
                // No selection in an empty list means nothing to add.
                if (this.phoneBookList.getSelectedIndex() == -1) {
                    return;
                }
                String value = this.phoneBookList.getString(this.phoneBookList.getSelectedIndex());
                // Only entries containing "@" are treated as e-mail addresses. Any other row, such
                // as the error row, is ignored and the list stays open.
                if (value != null && value.indexOf("@") != -1) {
                    if (this.phoneBookReader != null) {
                        this.phoneBookReader.setParameter(null);
                        this.phoneBookReader = null;
                    }
                    this.buddyList = null; // Invalidate buddy list
                    this.addBuddy(value);
                    this.getDisplay().setCurrent(this.getAddBuddyList());
                    this.showAlert("Added", new StringBuffer().append(value).append(" was added to your buddy list.").toString(), AlertType.CONFIRMATION, false);
                }
            }
        } else if (d == this.detailsForm) {
            // Details form
            if (c == this.cancelCommand) {
            } else if (c == this.okCommand) {
                // Fields are read by position, so these indexes must match the append order in
                // getDetailsForm: nickname, mood, location, e-mail, password. Cancel saves
                // nothing, and both commands return to the main list.
                this.getSettings().setNickname(((TextField) this.detailsForm.get(0)).getString());
                this.getSettings().setMood(((TextField) this.detailsForm.get(1)).getString());
                this.getSettings().setLocationName(((TextField) this.detailsForm.get(2)).getString());
                this.getSettings().setEmail(((TextField) this.detailsForm.get(3)).getString());
                this.getSettings().setPassword(((TextField) this.detailsForm.get(4)).getString());
                this.saveDetails();
            }
            this.getDisplay().setCurrent(this.mainList);
        } else if (d == this.settingsForm) {
            // Settings form
            if (c == this.cancelCommand) {
            } else if (c == this.okCommand) {
                // The chosen location method is mapped back by its display text, so these strings
                // must match the labels in getSettingsForm. Simulation, or any other label, maps
                // to 0.
                ChoiceGroup locationMethod = (ChoiceGroup) this.settingsForm.get(0);
                int selectedIndex = locationMethod.getSelectedIndex();
                if (selectedIndex != -1) {
                    String selected = locationMethod.getString(selectedIndex);
                    if ("Location API (JSR 179)".equals(selected)) {
                        this.getSettings().setLocationMethod(1);
                    } else if ("Bluetooth (JSR 82)".equals(selected)) {
                        this.getSettings().setLocationMethod(2);
                    } else {
                        this.getSettings().setLocationMethod(0);
                    }
                }
                // The Bluetooth group is read only when it was added to the form, which happens
                // under the same availability check. Its boxes are read by position: 0 is guess
                // service URL, 1 is reconnect on EOF.
                if (BuddyLocator2.isBluetoothAvailable()) {
                    ChoiceGroup bluetoothOptions = (ChoiceGroup) this.settingsForm.get(1);
                    boolean guessServiceURL = bluetoothOptions.isSelected(0);
                    boolean reconnectOnEof = bluetoothOptions.isSelected(1);
                    this.getSettings().setGuessServiceUrl(guessServiceURL);
                    this.getSettings().setReconnectOnEof(reconnectOnEof);
                }
            }
            this.getDisplay().setCurrent(this.getToolsList());
        } else if (d == this.smsForm) {
            // Send tip to friend via SMS
            if (c == this.cancelCommand) {
                this.getDisplay().setCurrent(this.getToolsList());
                return;
            } else if (c == this.sendSmsCommand) {
                // The sender is created by class name and receives this object and then the form
                // through two setParameter calls before its thread starts. The form stays showing
                // while the thread runs.
                try {
                    // Send SMS
                    Object sms = Class.forName("com.dalvivik.buddylocator2.sms.SmsSender").newInstance();
                    PhoneBookReader smsSender = (PhoneBookReader) sms;
                    smsSender.setParameter(this);
                    smsSender.setParameter(this.smsForm);
                    // The same object is used both as a Runnable and as a PhoneBookReader. A class
                    // that does not implement both ends in the catch.
                    new Thread((Runnable) sms).start();
                    return;
                } catch (Exception e) {
                    log.error(new StringBuffer().append("Exception while trying to start SMS thread:").append("Cls:").append(e.getClass()).append(",msg:").append(e.getMessage()).toString());
                    this.showAlert("Sending failed", "Failed to send SMS. See log for details.", AlertType.ERROR, true);
                    return;
                }
            }


        } else if (d == this.logForm) {
            // Log form
            if (c == this.backCommand) {
                this.getDisplay().setCurrent(this.getToolsList());
            } else if (c == this.updateCommand) {
                // Logging this line before rebuilding means the refreshed form already shows it,
                // because getLogForm reads the history when it runs.
                log.info("Log refreshed.");
                this.getDisplay().setCurrent(this.getLogForm());
            } else if (c == this.submitCommand) {
                this.sendLog();
            }


        } else if (d == this.landmarkDetailsList) {
            // Landmark details
            if (c == this.backCommand) {
                this.getDisplay().setCurrent(this.getHomeLandmarkList());
            } else if (c == this.selectCommand) {
                this.getLandmarkDetailsList().getSelectedIndex();
            } else if (c == this.optionsCommand) {
                this.getDisplay().setCurrent(this.getLandmarkOptionsList());
            }


        } else if (d == this.landmarkTextBox) {
            if (c == this.cancelCommand) {
                this.getDisplay().setCurrent(this.getLandmarkFieldsList());
            } else if (c == this.okCommand) {
                this.getDisplay().setCurrent(this.getLandmarkFieldsList());
            }

        } else if (d == this.mapCanvas) {
            // Map canvas
            if (c == this.backCommand) {
                this.getDisplay().setCurrent(this.mainList);
                // Clearing the field stops updateLocationDisplay and refreshViews from pushing
                // updates to a canvas that is no longer shown.
                this.mapCanvas = null;
            }
        }
    }

    // Abstract methods go here
    protected abstract void addBuddy(String email);

    /**
     * Called after the details form has copied its fields into the settings object, so the hook
     * only has to persist them.
     */
    protected abstract void saveDetails();

    /**
     * Receives the buddy last opened in the details screen. Afterwards the caller clears that
     * selection and the cached list.
     */
    protected abstract void removeBuddy(Buddy b);

    /**
     * Receives the service URL of the chosen GPS unit. The caller switches to the main list right
     * after the call.
     */
    protected abstract void openService(String URL);

    /**
     * Creates the device search list by class name on first use and reuses it until a handler sets
     * the field to null. Any exception while creating it, including a missing class or a failure
     * in its constructor, resets the status to offline and shows an alert that stays until
     * dismissed, then returns to the main list.
     */
    private void showBluetoothDevices() {
        try {
            if (this.bluetoothDeviceList == null) {
                // The JSR 82 device list is loaded by class name
                this.bluetoothDeviceList = (List) Class.forName("com.dalvivik.buddylocator2.screens.DeviceSearchList").newInstance();
                // The list gets select, cancel and this listener before setGui, so it is fully
                // wired when it appears.
                this.bluetoothDeviceList.setSelectCommand(this.selectCommand);
                this.bluetoothDeviceList.addCommand(this.cancelCommand);
                this.bluetoothDeviceList.setCommandListener(this);
                ((BluetoothDeviceList) this.bluetoothDeviceList).setGui(this);
            }
            this.getDisplay().setCurrent(this.bluetoothDeviceList);
        } catch (Exception e) {
            log.error(new StringBuffer().append("Constructor of the JSR 82 device list threw an exception:").append("class:").append(e.getClass()).append(",msg:").append(e.getMessage()).toString());
            Alert alert = new Alert("Failed to get devices", "Bluetooth must be started on this device to discover other units.", null, AlertType.ERROR);
            alert.setTimeout(Alert.FOREVER);
            // The status is reset before the alert so that the main list it returns to already
            // shows offline.
            this.setStatus(0);
            // Show the alert, then return to the main list
            this.getDisplay().setCurrent(alert, this.mainList);
        }
    }

    /**
     * Works only when a device is waiting in pendingDevice; otherwise it shows nothing and the
     * device list stays current. A new service list is built on every call, which is how "New
     * search" restarts the search. Errors lead to the same alert as the device search, but the
     * status is left unchanged.
     */
    private void showBluetoothServices() {
        try {
            if (this.pendingDevice != null) {
                // Dropping the device list means the next device search after this one starts
                // fresh.
                this.bluetoothDeviceList = null;
                Object device = this.pendingDevice;
                // The JSR 82 service list is loaded by class name
                this.bluetoothServiceList = (List) Class.forName("com.dalvivik.buddylocator2.screens.ServiceSearchList").newInstance();
                this.bluetoothServiceList.setSelectCommand(this.selectCommand);
                this.bluetoothServiceList.addCommand(this.cancelCommand);
                this.bluetoothServiceList.setCommandListener(this);
                BluetoothDeviceList serviceList = (BluetoothDeviceList) this.bluetoothServiceList;
                // Hands the stored device to the service list before setGui, so the list knows the
                // target device before it is shown.
                serviceList.exchangeDevice(device);
                serviceList.setGui(this);
                this.getDisplay().setCurrent(this.bluetoothServiceList);
            }
        } catch (Exception e) {
            log.error(new StringBuffer().append("Constructor of the JSR 82 service list threw an exception:").append("class:").append(e.getClass()).append(",msg:").append(e.getMessage()).toString());
            Alert alert = new Alert("Failed to get services", "Bluetooth must be started on this device to discover other units.", null, AlertType.ERROR);
            alert.setTimeout(Alert.FOREVER);
            // Show the alert, then return to the main list
            this.getDisplay().setCurrent(alert, this.mainList);
        }
    }

    /**
     * Called from the log form's submit command. The form stays showing.
     */
    protected abstract void sendLog();

    /**
     * Codes are 0 offline, 1 private and 2 public. Each sets row 0 of the main list to the
     * translated label and the matching coloured ball, and any other code leaves the row
     * unchanged. The main list must already exist. Callers treat -1 as failure.
     */
    protected int setStatus(int status) {
        switch (status) {
            case 0: // Offline
                this.mainList.set(0, this.translations.get("status.offline"), BuddyLocatorGUI.ballGreyImage);
                break;
            case 1: // Private
                this.mainList.set(0, this.translations.get("status.private"), BuddyLocatorGUI.ballBlueImage);
                break;
            case 2: // Public
                this.mainList.set(0, this.translations.get("status.public"), BuddyLocatorGUI.ballGreenImage);
                break;
        }
        // The base version returns -1 for every code, so after this version a private or public
        // choice returns to the main list.
        return -1;
    }

    /**
     * Called from the main list's Exit row.
     */
    protected abstract void exit();

    /**
     * Looked up on each call rather than stored. The lookup is keyed by this MIDlet.
     */
    public final Display getDisplay() {
        return Display.getDisplay(this);
    }

    /**
     * Built once. The three rows are in the order private, public, offline, and commandAction
     * relies on that order to map them to status codes.
     */
    private List getStatusList() {
        if (this.statusList == null) {
            this.statusList = new List(this.translations.get("status"), List.IMPLICIT, new String[]{
                        this.translations.get("private"),
                        this.translations.get("public"),
                        this.translations.get("offline"),
                    }, new Image[]{ballBlueImage, ballGreenImage, ballGreyImage});
            this.statusList.addCommand(this.cancelCommand);
            this.statusList.setCommandListener(this);
            this.statusList.setSelectedFlags(new boolean[]{false, false, false});
            this.statusList.setSelectCommand(this.selectCommand);
        }
        return this.statusList;
    }

    /**
     * Row 0 opens the buddy list and row 1 opens the add-buddy screen. commandAction uses the same
     * order.
     */
    private List getBuddyMenuList() {
        if (this.buddyMenuList == null) {
            this.buddyMenuList = new List("Buddy list menu", List.IMPLICIT, new String[]{
                        "Buddy list",
                        "Add new buddy",
                    }, new Image[]{
                        smileyImage,
                        BuddyLocator2.loadImage("/icon_add.png")
                    });
            this.buddyMenuList.addCommand(this.backCommand);
            this.buddyMenuList.setCommandListener(this);
            this.buddyMenuList.setSelectCommand(this.selectCommand);
        }
        return this.buddyMenuList;
    }

    /**
     * Built from getBuddies on first use and kept until another path sets the field to null. Each
     * row title is the nickname, or the e-mail when the nickname is null or empty, or "Unknown
     * nick" when both are missing. The icon is green for online and grey otherwise. Null entries
     * in the array get no row.
     */
    private List getBuddyList() {
        if (this.buddyList == null) {
            this.buddyList = new List("Buddy list", List.IMPLICIT);
            Buddy[] buddies = this.getBuddies();
            for (int i = 0; i < buddies.length; i++) {
                if (buddies[i] != null) {
                    String title = buddies[i].getNickname();
                    if (title == null || "".equals(title)) {
                        title = buddies[i].getEmail();
                        if (title == null) {
                            title = "Unknown nick";
                        }
                    }
                    this.buddyList.append(title, (buddies[i].isOnline() ? ballGreenImage : ballGreyImage));
                }

            }
            this.buddyList.addCommand(this.backCommand);
            this.buddyList.setCommandListener(this);
            this.buddyList.setSelectCommand(this.selectCommand);
        }
        return this.buddyList;
    }

    /**
     * Rebuilds the details screen on every call. An index of -1, or one past the end of the array,
     * keeps the current selectedBuddy. The list starts with seven empty rows that are filled from
     * the top, and rows left over stay blank. For example, with no mood and no location name the
     * rows are name, coordinates, distance, accuracy and time, followed by two blank rows.
     */
    private List getBuddyDetails(int index) {
        this.buddyDetailsList = new List("Buddy details", List.IMPLICIT, new String[]{"", "", "", "", "", "", ""}, null);
        if (index > -1) {
            Buddy[] buddies = this.getBuddies();
            if (buddies.length > index) {
                this.selectedBuddy = buddies[index];
            }

        }

        // With no buddy selected the blank list is returned without commands or a listener.
        if (this.selectedBuddy != null) {
            this.buddyDetailsList.setTitle(this.selectedBuddy.getEmail());
            int i = 0;
            String name = this.selectedBuddy.getNickname();
            if (name == null || "".equals(name)) {
                name = this.selectedBuddy.getEmail();
            }

            // Nick
            this.buddyDetailsList.set(i++, name, (this.selectedBuddy.isOnline() ? ballGreenImage : ballGreyImage));
            // Mood
            String mood = this.selectedBuddy.getMood();
            if (mood != null && !"".equals(mood)) {
                this.buddyDetailsList.set(i++, this.selectedBuddy.getMood(), smileyImage);
            }
            // Location name
            String locationName = this.selectedBuddy.getLocationName();
            if (locationName != null && !"".equals(locationName)) {
                this.buddyDetailsList.set(i++, this.selectedBuddy.getLocationName(), loadImage("/icon_map.png"));
            }
            // Lat/long
            this.buddyDetailsList.set(i++, LocationFormatter.formatCoordinates(this.selectedBuddy.getLatitude(), this.selectedBuddy.getLongitude()), satelliteImage);
            // Distance
            if (!Double.isNaN(this.getSettings().getLatitude()) && !Double.isNaN(this.getSettings().getLongitude()) && !Double.isNaN(this.selectedBuddy.getLatitude()) && !Double.isNaN(this.selectedBuddy.getLongitude())) {
                // Distance is computed only when both positions are known, that is, when none of
                // the four coordinates is NaN.
                double lat1 = this.getSettings().getLatitude();
                double lon1 = this.getSettings().getLongitude();
                double lat2 = this.selectedBuddy.getLatitude();
                double lon2 = this.selectedBuddy.getLongitude();
                // Haversine formula, earth radius in meters
                int earthRadius = 6371000;
                // Haversine term: h = sin²(dLat/2) + cos(lat1)·cos(lat2)·sin²(dLon/2), with angles
                // in radians. h lies between 0 for the same point and 1 for opposite points.
                double dLat = Math.toRadians(lat2 - lat1);
                double dLon = Math.toRadians(lon2 - lon1);
                double haversine = Math.sin(dLat / 2.0) * Math.sin(dLat / 2.0) + Math.cos(Math.toRadians(lat1))
                        * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2.0) * Math.sin(dLon / 2.0);
                // y and x are the two square roots of the atan2 form, so both are at least 0 and
                // only the x > 0 and x = 0 branches below can be reached.
                double y = Math.sqrt(haversine);
                double x = Math.sqrt(1.0 - haversine);
                // atan2(y, x) built on atan
                double angle;
                // Computes atan2(y, x) case by case from Float11.atan. For the same point h = 0,
                // so y = 0 and x = 1, atan(0) = 0 and the distance is 0. For opposite points h =
                // 1, so x = 0 and the angle is π/2.
                if (y == 0.0 && x == 0.0) {
                    angle = 0.0;
                } else if (x > 0.0) {
                    angle = Float11.atan(y / x);
                } else if (x < 0.0) {
                    angle = y < 0.0 ? -(Math.PI - Float11.atan(y / x)) : Math.PI - Float11.atan(-y / x);
                } else {
                    angle = y < 0.0 ? -Math.PI / 2.0 : Math.PI / 2.0;
                }
                // Central angle times radius. At π/2 this gives 6371000 · π ≈ 20015 km, half the
                // Earth's circumference.
                double distance = earthRadius * (2.0 * angle);
                this.buddyDetailsList.set(i++, LocationFormatter.formatDistance(distance), loadImage("/icon_distance.png"));
            }
            // Accuracy
            if (!Double.isNaN(this.selectedBuddy.getAccuracy())) {
                // Accuracy is shown only when it is known, marked by a non-NaN value. It goes
                // through the same distance formatter.
                this.buddyDetailsList.set(i++, LocationFormatter.formatDistance(this.selectedBuddy.getAccuracy()), loadImage("/icon_accuracy.png"));
            }
            // Timestamp
            if (this.selectedBuddy.getTimestamp() != -1L) {
                // -1 marks an unknown timestamp. This is the last possible row, so i is not
                // incremented.
                this.buddyDetailsList.set(i, RelativeDateFormatter.formatTimestamp(this.selectedBuddy.getTimestamp()), loadImage("/icon_calendar.png"));
            }

            // Setting optionsCommand as the select command makes choosing any row open the options
            // menu.
            this.buddyDetailsList.setSelectCommand(this.optionsCommand);
            this.buddyDetailsList.addCommand(this.backCommand);
            this.buddyDetailsList.setCommandListener(this);
        }
        return this.buddyDetailsList;
    }

    /**
     * Row 0 shows the map and row 1 removes the buddy, in the order commandAction expects.
     */
    private List getBuddyOptionsList() {
        if (this.buddyOptionsList == null) {
            this.buddyOptionsList = new List("Options", List.IMPLICIT, new String[]{
                        "See map",
                        "Remove",
                    }, new Image[]{loadImage("/icon_map.png"), loadImage("/icon_exit.png")});
            this.buddyOptionsList.addCommand(this.backCommand);
            this.buddyOptionsList.setCommandListener(this);
            this.buddyOptionsList.setSelectCommand(this.selectCommand);
        }
        return this.buddyOptionsList;
    }

    /**
     * Creates a new canvas on each call, built from the current settings, the given buddy (which
     * may be null) and all buddies, then stores it in mapCanvas so position and buddy updates
     * reach it until back clears the field.
     */
    private net.fenvatro.map.MapCanvas showMap(Buddy buddy) {
        this.mapCanvas = new BuddyMapCanvas(this.getSettings(), buddy, this.getBuddies(), smileyImage);
        this.mapCanvas.initialize();
        this.mapCanvas.addCommand(this.backCommand);
        this.mapCanvas.setCommandListener(this);
        // The canvas runs full screen, so the back command is reached through its own menu.
        this.mapCanvas.setFullScreenMode(true);
        return this.mapCanvas;
    }

    /**
     * Built once. The phone book row is added only when the microedition.pim.version property is
     * present, so a list built without it never offers that row.
     */
    private List getAddBuddyList() {
        if (this.addBuddyList == null) {
            // The device's PIM support is checked through its system property instead of by
            // referencing PIM classes.
            if (System.getProperty("microedition.pim.version") != null) {
                this.addBuddyList = new List(this.translations.get("add_buddy"), List.IMPLICIT, new String[]{
                            this.translations.get("enter_email"),
                            this.translations.get("from_phonebook")
                        }, null);
            } else {
                this.addBuddyList = new List(this.translations.get("add_buddy"), List.IMPLICIT, new String[]{this.translations.get("enter_email")}, null);
            }
            this.addBuddyList.addCommand(this.backCommand);
            this.addBuddyList.setCommandListener(this);
            this.addBuddyList.setSelectCommand(this.selectCommand);
        }
        return this.addBuddyList;
    }

    /**
     * The box is created once and reused, so text left in it stays until the OK path clears it.
     * Input is limited to 120 characters with the e-mail constraint.
     */
    private TextBox getEmailBox() {
        if (this.emailBox == null) {
            this.emailBox = new TextBox("E-mail", null, 120, TextField.EMAILADDR);
            this.emailBox.addCommand(this.okCommand);
            this.emailBox.addCommand(this.cancelCommand);
            this.emailBox.setCommandListener(this);
        }
        return this.emailBox;
    }

    /**
     * Builds a new list on every call and starts a contact reader thread that fills it. The reader
     * is created by class name; if that fails the list shows one error row, which has no "@" and
     * so cannot be added.
     */
    private List getPhoneBookList() {
        this.phoneBookList = new List("Phone book", List.IMPLICIT);
        try {
            Object o = Class.forName("com.dalvivik.buddylocator2.contacts.ContactEmailReader").newInstance();

            Runnable r = (Runnable) o;
            new Thread(r).start();
            // The reader thread is started first and then given the list through setParameter.
            this.phoneBookReader = (PhoneBookReader) r;
            this.phoneBookReader.setParameter(this.phoneBookList);
        } catch (Exception e) {
            log.error(new StringBuffer().append("Exception while trying to read contact list:").append(e.getClass()).append(",msg:").append(e.getMessage()).toString());
            this.phoneBookList.append("Unable to read contact list", null);
        }
        this.phoneBookList.addCommand(this.cancelCommand);
        this.phoneBookList.setSelectCommand(this.selectCommand);
        this.phoneBookList.setCommandListener(this);
        return this.phoneBookList;
    }

    /**
     * The landmark screens below are built once with fixed placeholder rows and all share the same
     * select listener.
     */
    private List getLandmarkList() {
        if (this.landmarkList == null) {
            this.landmarkList = new List(null, List.IMPLICIT, new String[]{"Landmark list", "Add new landmark"}, new Image[]{null, null});
            this.landmarkList.addCommand(this.backCommand);
            this.landmarkList.setCommandListener(this);
            this.landmarkList.setSelectedFlags(new boolean[]{false, false});
            this.landmarkList.setSelectCommand(this.selectCommand);
        }
        return this.landmarkList;
    }

    private List getHomeLandmarkList() {
        if (this.homeLandmarkList == null) {
            this.homeLandmarkList = new List(null, List.IMPLICIT, new String[]{"Hjemme"}, new Image[]{null});
            this.homeLandmarkList.addCommand(this.backCommand);
            this.homeLandmarkList.setCommandListener(this);
            this.homeLandmarkList.setSelectedFlags(new boolean[]{false});
            this.homeLandmarkList.setSelectCommand(this.selectCommand);
        }
        return this.homeLandmarkList;
    }

    private List getLandmarkDetailsList() {
        if (this.landmarkDetailsList == null) {
            this.landmarkDetailsList = new List("Landmark details", List.IMPLICIT, new String[]{"Name"}, new Image[]{null});
            this.landmarkDetailsList.addCommand(this.backCommand);
            this.landmarkDetailsList.addCommand(this.optionsCommand);
            this.landmarkDetailsList.setCommandListener(this);
            this.landmarkDetailsList.setSelectedFlags(new boolean[]{false});
            this.landmarkDetailsList.setSelectCommand(this.selectCommand);
        }
        return this.landmarkDetailsList;
    }

    private List getLandmarkOptionsList() {
        if (this.landmarkOptionsList == null) {
            this.landmarkOptionsList = new List("Options", List.IMPLICIT, new String[]{"See map", "Delete"}, new Image[]{null, null});
            this.landmarkOptionsList.addCommand(this.backCommand);
            this.landmarkOptionsList.setCommandListener(this);
            this.landmarkOptionsList.setSelectedFlags(new boolean[]{false, false});
            this.landmarkOptionsList.setSelectCommand(this.selectCommand);
        }
        return this.landmarkOptionsList;
    }

    /**
     * Uses cancelCommand in place of a back command.
     */
    private List getLandmarkFieldsList() {
        if (this.landmarkFieldsList == null) {
            this.landmarkFieldsList = new List(null, List.IMPLICIT, new String[]{"Name", "Latitude", "Alltitude"}, new Image[]{null, null, null});
            this.landmarkFieldsList.addCommand(this.cancelCommand); // Use cancelCommand as back
            this.landmarkFieldsList.setCommandListener(this);
            this.landmarkFieldsList.setSelectedFlags(new boolean[]{false, false, false});
            this.landmarkFieldsList.setSelectCommand(this.selectCommand);
        }
        return this.landmarkFieldsList;
    }

    /**
     * Reused for every landmark field, with room for 120 characters of any text.
     */
    private TextBox getLandmarkTextBox() {
        if (this.landmarkTextBox == null) {
            this.landmarkTextBox = new TextBox(null, null, 120, TextField.ANY);
            this.landmarkTextBox.addCommand(this.cancelCommand); // Use cancelCommand as back
            this.landmarkTextBox.addCommand(this.okCommand);
            this.landmarkTextBox.setCommandListener(this);
        }
        return this.landmarkTextBox;
    }

    /**
     * Built once. The SMS row exists only when SMS was available at build time, which is why
     * commandAction moves the index for later rows.
     */
    private List getToolsList() {
        if (this.toolsList == null) {
            this.toolsList = new List(this.translations.get("tools"), List.IMPLICIT);
            this.toolsList.append(this.translations.get("settings"), null);
            if (BuddyLocator2.isSmsAvailable()) {
                this.toolsList.append(this.translations.get("tip_friend"), null);
            }
            this.toolsList.append(this.translations.get("application_log"), null);
            this.toolsList.append(this.translations.get("nmea_data"), null);
            this.toolsList.append(this.translations.get("memory_net_usage"), null);
            this.toolsList.append(this.translations.get("help"), null);
            this.toolsList.append(this.translations.get("about"), null);
            this.toolsList.addCommand(this.backCommand);
            this.toolsList.setCommandListener(this);
            this.toolsList.setSelectCommand(this.selectCommand);
        }
        return this.toolsList;
    }

    /**
     * Built once. The message text includes the e-mail from the settings at build time, so a later
     * e-mail change does not reach a form that already exists.
     */
    private Form getSmsForm() {
        if (this.smsForm == null) {
            this.smsForm = new Form(this.translations.get("tip_friend"));
            this.smsForm.append(new TextField("Phone number", "", 255, TextField.PHONENUMBER));
            this.smsForm.append(new TextField("Message", "Hey :)\nJust wanted to tell you about BuddyLocator. Download it from http://bl.vendor.example and try it out! And add me - " + this.getSettings().getEmail() + " - as your buddy.", 600, TextField.ANY));
            // A non-interactive gauge from 0 to 100, starting at 0, appended third. The SMS sender
            // receives this form.
            this.smsForm.append(new Gauge("Sending progress", false, 100, 0));
            this.smsForm.addCommand(this.sendSmsCommand);
            this.smsForm.addCommand(this.cancelCommand);
            this.smsForm.setCommandListener(this);
        }
        return this.smsForm;
    }

    /**
     * Rebuilt on each call from the current settings. The location group offers the JSR 179 option
     * only when the location property is present and the Bluetooth option only when Bluetooth is
     * available, and it always ends with Simulation.
     */
    private Form getSettingsForm() {
        this.settingsForm = new Form("Settings");
        // Location method
        ChoiceGroup locationMethod = new ChoiceGroup("Location method", ChoiceGroup.EXCLUSIVE);
        // Records whether any real GPS option was added, so Simulation can be selected when no
        // other method exists.
        boolean legalOptionAdded = false;
        if (System.getProperty("microedition.location.version") != null) {
            int index = locationMethod.append("Location API (JSR 179)", null);
            locationMethod.setSelectedIndex(index, this.getSettings().getLocationMethod() == 1);
            legalOptionAdded = true;
        }
        if (BuddyLocator2.isBluetoothAvailable()) {
            int index = locationMethod.append("Bluetooth (JSR 82)", null);
            locationMethod.setSelectedIndex(index, this.getSettings().getLocationMethod() == 2);
            legalOptionAdded = true;
        }
        int index = locationMethod.append("Simulation (no GPS)", null);
        // Simulation is selected for method 0, or when no real option was added. Example: method 2
        // with Bluetooth but no Location API gives Bluetooth selected and Simulation not selected.
        locationMethod.setSelectedIndex(index, this.getSettings().getLocationMethod() == 0 || !legalOptionAdded);
        this.settingsForm.append(locationMethod);

        // Bluetooth settings
        if (BuddyLocator2.isBluetoothAvailable()) {
            // A MULTIPLE group whose two boxes are read back by position, 0 and 1, in
            // commandAction, so this append order must stay.
            ChoiceGroup bluetoothOptions = new ChoiceGroup("Bluetooth", ChoiceGroup.MULTIPLE);
            // Options: Guess service URL, Reconnect on EOF
            int guessServiceURL = bluetoothOptions.append("Guess service URL", null);
            bluetoothOptions.setSelectedIndex(guessServiceURL, this.getSettings().isGuessServiceUrl());
            int reconnect = bluetoothOptions.append("Reconnect on EOF", null);
            bluetoothOptions.setSelectedIndex(reconnect, this.getSettings().isReconnectOnEof());
            this.settingsForm.append(bluetoothOptions);
        }
        this.settingsForm.addCommand(this.okCommand);
        this.settingsForm.addCommand(this.cancelCommand);
        this.settingsForm.setCommandListener(this);

        return this.settingsForm;
    }

    /**
     * Rebuilt on each call so the fields start from the current settings. Their order is the one
     * the details-form handler reads by index.
     */
    private Form getDetailsForm() {
        this.detailsForm = new Form("Your details");
        this.detailsForm.append(new TextField("Nickname", this.getSettings().getNickname(), 64, TextField.ANY));
        this.detailsForm.append(new TextField("Mood", this.getSettings().getMood(), 64, TextField.ANY));
        this.detailsForm.append(new TextField("Location", this.getSettings().getLocationName(), 64, TextField.ANY));
        this.detailsForm.append(new TextField("E-mail", this.getSettings().getEmail(), 255, TextField.EMAILADDR));
        this.detailsForm.append(new TextField("Password", this.getSettings().getPassword(), 255, TextField.PASSWORD));

        this.detailsForm.setCommandListener(this);
        this.detailsForm.addCommand(this.okCommand);
        this.detailsForm.addCommand(this.cancelCommand);
        return this.detailsForm;
    }

    /**
     * Built once with a single "N/A" row and no select command.
     */
    private List getLocationList() {
        if (this.locationList == null) {
            this.locationList = new List("Location", List.IMPLICIT, new String[]{"N/A"}, new Image[]{null});
            this.locationList.addCommand(this.backCommand);
            this.locationList.setCommandListener(this);
            this.locationList.setSelectedFlags(new boolean[]{false});
        }
        return this.locationList;
    }

    /**
     * Rebuilt on each call from a snapshot of the logger history, one small-font item per entry,
     * each ending with a newline.
     */
    private Form getLogForm() {
        this.logForm = new Form("Log");
        String[] history = log.getHistory();
        Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        for (int i = 0; i < history.length; i++) {
            StringItem l = new StringItem(null, new StringBuffer().append(history[i]).append("\n").toString());
            l.setFont(f);
            l.setLayout(Item.LAYOUT_NEWLINE_AFTER);
            this.logForm.append(l);
        }
        this.logForm.addCommand(this.updateCommand);
        this.logForm.addCommand(this.submitCommand);
        this.logForm.addCommand(this.backCommand);
        this.logForm.setCommandListener(this);
        return this.logForm;
    }

    /**
     * Without the forever flag the alert uses the platform's default timeout. Either way it
     * returns to the screen that is current once the screen changes asked for before it have
     * taken effect, so a screen set just before does not cover the alert.
     */
    public final void showAlert(String title, String message, AlertType type, boolean forever) {
        final Alert alert = new Alert(title, message, null, type);
        if (forever) {
            alert.setTimeout(Alert.FOREVER);
        }
        // Deferred through callSerially so that it runs after screen changes the caller has
        // already requested, as the note above describes. getCurrent is read at that moment and
        // becomes the screen the alert returns to.
        this.getDisplay().callSerially(new Runnable() {
            public void run() {
                getDisplay().setCurrent(alert, getDisplay().getCurrent());
            }
        });
    }

    // Abstract methods go here

    protected abstract Settings getSettings();

    /**
     * The result must not be null: getBuddyList and getBuddyDetails read its length directly.
     */
    protected abstract Buddy[] getBuddies();

    /**
     * Returns null, after logging, when the resource cannot be read. Callers pass the result
     * straight to lcdui, which accepts null images. Only IOException is caught.
     */
    public static Image loadImage(String path) {
        Image i = null;
        try {
            i = Image.createImage(path);
            BuddyLocatorGUI.log.debug(new StringBuffer().append("Image [").append(path).append("] created.").toString());
        } catch (IOException e) {
            BuddyLocatorGUI.log.logException(new StringBuffer().append("IOException while loading image [").append(path).append("].").toString(), e);
        }
        return i;
    }

    /**
     * Rewrites row 1 of the main list, so showMainMenu must have run. An own fix shows the
     * coordinates bare with the satellite icon; otherwise they appear in parentheses with the off
     * icon, matching the initial row.
     */
    public final void updateLocationDisplay(boolean ownLocation) {
        if (ownLocation) {
            this.mainList.set(1, LocationFormatter.formatCoordinates(this.getSettings().getLatitude(), this.getSettings().getLongitude()), satelliteImage);
        } else {
            this.mainList.set(1, new StringBuffer().append("(").append(LocationFormatter.formatCoordinates(this.getSettings().getLatitude(), this.getSettings().getLongitude())).append(")").toString(), satelliteOffImage);
        }
        // A map that is open follows the same coordinates.
        if (this.mapCanvas != null) {
            this.mapCanvas.updatePosition(this.getSettings().getLatitude(), this.getSettings().getLongitude());
        }
    }

    /**
     * Brings the buddy screens up to date with new data. A showing buddy list is rebuilt only if
     * the field was cleared earlier, because getBuddyList reuses a cached list. A showing details
     * screen is rebuilt for the current selection, and in most other cases the list cache is
     * dropped for the next visit.
     */
    public final void refreshViews() {
        Displayable current = this.getDisplay().getCurrent();
        if (current == this.buddyList) {
            this.getDisplay().setCurrent(this.getBuddyList()); // It will re-generate the list if this is null
        } else if (current == this.buddyDetailsList) {
            // The list is dropped here so that going back from the details screen builds a fresh
            // one.
            this.buddyList = null;
            this.getDisplay().setCurrent(this.getBuddyDetails(-1));
        } else if (!(current instanceof Alert)) {
            // An alert returns to the screen it covers, which may be the buddy list, so the list
            // is only invalidated when no alert shows.
            this.buddyList = null;
        }
        // An open map receives the new buddy array.
        if (this.mapCanvas != null) {
            this.mapCanvas.updateBuddies(this.getBuddies());
        }
    }

    /**
     * Runs once the splash screen finishes and opens the main menu, which creates the main list
     * that setStatus and updateLocationDisplay need.
     */
    public final void onSplashScreenDone() {
        this.showMainMenu();
    }
}
