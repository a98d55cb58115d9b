/*
 * Runs a location-sharing MIDlet: initDisplay builds each screen from an integer id and shows it,
 * and commandAction, or a listener set on the screen, turns each command into the next id. Ids
 * grow by appended digits along a path, such as 4, 41, 411, 4111 and 41111 for the buddy screens.
 * Several ids read the buddy, landmark or contact to show from currentDisplayable, so the screen
 * that was current before the call matters. setTrackingMode starts and stops the local, proximity
 * and external location threads. Their callbacks update the main menu's location row and merge
 * server results into the shared buddies vector, which is locked wherever it is changed. Start-up
 * runs startApp, initApp and the splash, then onSplashScreenDone opens the main menu.
 */
package com.dalvivik.location;

import com.dalvivik.location.items.LandmarkItem;
import com.dalvivik.location.recordstore.BuddyStore;
import com.dalvivik.location.screens.AddLandmarkScreen;
import com.dalvivik.location.screens.BuddyDetailsScreen;
import com.dalvivik.location.screens.BuddyListScreen;
import com.dalvivik.location.screens.BuddyOptionsScreen;
import com.dalvivik.location.screens.ContactListScreen;
import com.dalvivik.location.screens.ContactUsernameScreen;
import com.dalvivik.location.screens.LandmarkDetailsScreen;
import com.dalvivik.location.screens.LandmarkListScreen;
import com.dalvivik.location.screens.LandmarkOptionsScreen;
import com.dalvivik.location.screens.LocationDetailsScreen;
import com.dalvivik.location.screens.MapScreen;
import com.dalvivik.logger.impl.Logger;
import com.dalvivik.midp.gui.bars.TextBar;
import com.dalvivik.midp.gui.displays.ItemMenuCanvas;
import com.dalvivik.midp.gui.displays.PagedTextCanvas;
import com.dalvivik.midp.gui.items.IconItem;
import com.dalvivik.midp.gui.items.TextItem;
import com.dalvivik.midp.gui.tooltip.Tooltip;
import com.dalvivik.net.SizeText;
import com.dalvivik.splashscreen.SplashScreen;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.location.AddressInfo;
import javax.microedition.location.Coordinates;
import javax.microedition.location.Landmark;
import javax.microedition.location.Location;
import javax.microedition.location.LocationException;
import javax.microedition.location.LocationListener;
import javax.microedition.location.LocationProvider;
import javax.microedition.location.ProximityListener;
import javax.microedition.location.QualifiedCoordinates;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class BuddyLocator extends MIDlet implements CommandListener, LocationListener, ProximityListener, SplashScreen.Owner {
	/* Statics */
	final static Logger log = new Logger(BuddyLocator.class.getName(), 0);

	/* Images */
	protected final static Image backgroundImage = loadImage("/bg_road-02.jpg");
	/**
	 * loadImage writes to log, which is declared above the images so its static initializer runs
	 * first; if log were moved below them, these initializers would call it while it is still
	 * null. Each image is null when its resource can't be read, and the screens receive that null
	 * as it is.
	 */
	protected final static Image tooltipImage = loadImage("/tooltip.png");
	public final static Image satelliteIcon = loadImage("/icon_satellite.png");
	public final static Image offlineIcon = loadImage("/icon_ball_grey.png");
	protected final static Image ballBlueIcon = loadImage("/icon_ball_blue.png");
	public final static Image ballGreenIcon = loadImage("/icon_ball_green.png");
	public final static Image landmarkIcon = loadImage("/icon_landmark.png");
	public final static Image mapIcon = loadImage("/icon_map.png");

	/* Fonts */
	protected final static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * Fonts are fetched once from the system: small plain for menu rows, bold medium for title
	 * bars, and a separate small plain font for tooltips.
	 */
	protected final static Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	protected final static Font tooltipFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	/* Components */
	protected IconItem statusItem, locationItem;

	/* State */
	protected Display display;
	/**
	 * Holds the screen that initDisplay or a text-box listener last passed to setCurrent. Cases
	 * 411, 711, 4111, 4221, 7111, 41111 and 71111 read the selected buddy, landmark or contact
	 * from it before replacing it.
	 */
	protected Displayable currentDisplayable;
	/**
	 * Created in initApp and loaded from then on; pauseApp and destroyApp write buddies into it
	 * and save it.
	 */
	protected BuddyStore recordStore;
	/**
	 * Set at the end of initDisplay, so a case that returns early leaves the previous id. startApp
	 * replays it after a pause.
	 */
	protected int displayState; /* Id of the screen currently shown. */
	/**
	 * Read by setTrackingMode to pick which threads to start or stop, then overwritten with the
	 * new mode.
	 */
	protected int monitorState; /* 0 = offline, 1 = private, 2 = public. */

    /* Screens */
    protected ItemMenuCanvas listDisplay;
    /**
     * Kept between visits to id 71. It is set to null on Back from the list and after a landmark
     * is removed, so the next id 71 constructs a fresh list.
     */
    protected LandmarkListScreen landmarkListScreen;

	/* Threads */
	protected LocalLocationThread monitorThread;
	/**
	 * Each thread field holds at most the one thread that setTrackingMode or a landmark change
	 * last started; null means that service is off.
	 */
	protected ProximityLocationThread proximityThread;
	/**
	 * Started only for the public mode (2) and given the buddies vector; it is stopped with cancel
	 * rather than stopListening.
	 */
	protected ExternalLocationThread updateThread;

	/* Location */
	protected Location location;

	/* Proximity */
	protected String proximityName;
	/**
	 * Set together with proximityName by proximityEvent. A fix within 50 metres of these
	 * coordinates shows the landmark name in place of numbers.
	 */
	protected Coordinates proximityCoordinates;

	/* Buddy */
	protected Vector buddies;
	/**
	 * Holds messages whose sender is a known buddy, oldest first, capped at 50 by
	 * handleLocationResponse.
	 */
	protected Vector recentUpdates;
	/**
	 * The user's own record from the store. The details menu edits it, and locationUpdated writes
	 * each valid fix's latitude, longitude and accuracy into it.
	 */
	protected Buddy settings;
	/**
	 * Pending landmark built from the name box in menu 7 and read by id 321. It is set back to
	 * null after Add.
	 */
	protected Landmark landmark;

	/*
	 * (non-Javadoc)
	 *
	 * @see javax.microedition.midlet.MIDlet#startApp()
	 */
	protected void startApp() throws MIDletStateChangeException {
		log.debug("startApp()");
		// display is null only on the first start, which sets tracking status to offline (0). After
		// a pause the instance keeps its fields and its location threads, so the status stays as it
		// was, the store is reloaded and the screen recorded in displayState is rebuilt.
		if (display == null) {
			// Tracking starts offline, which matches the "Status: Offline" text that the main menu
			// is first built with.
			monitorState = 0;
			// initApp also creates the store, so the else branch can rely on recordStore only
			// after a first start.
			initApp();
		} else {
			recordStore.load();
			// Rebuilds from displayState. For ids that read currentDisplayable, the screen held
			// there is the one that id itself built, which is why several cases accept their own
			// screen type as the source.
			initDisplay(displayState);
		}

		log.debug("startApp() done.");
	}

	/**
	 * Initializes the display, the record store and the buddy data.
	 */
	protected final void initApp() {
		// Order matters: the display must exist before initDisplay, and the store and settings
		// must be loaded before the main menu is built.
		log.debug("initApp()");

		// initDisplay ends with display.setCurrent, so the Display has to be fetched before the
		// first initDisplay call.
		display = Display.getDisplay(this);

		// The splash reads no settings, so it can be shown before the store is loaded. The main
		// menu, which does read settings, is built later by onSplashScreenDone.
		initDisplay(0);

		// The store is read once here; the vector and user object taken from it are then shared
		// with every screen and thread.
		recordStore = new BuddyStore();
		recordStore.load();
		// This single vector is passed to the buddy list, the maps and the external thread, and is
		// locked wherever it is changed.
		buddies = recordStore.getBuddies();
		// Starts empty on each launch; only handleLocationResponse adds to it.
		recentUpdates = new Vector();

		// Every screen that shows or edits the user's own data works on this one object.
		settings = recordStore.getUser();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see javax.microedition.midlet.MIDlet#destroyApp(boolean)
	 */
	protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		// Saves first, then stops the threads. The Exit paths in commandAction call this before
		// notifyDestroyed.
		log.debug("destroyApp(" + unconditional + ")");

		// Buddy additions and removals live in the vector, so they are copied back into the store
		// before saving.
		recordStore.setBuddies(buddies);
		recordStore.save();

		// Stop all location threads.
		if (updateThread != null) {
			// Each thread field is cleared after stopping, so no later call touches a stopped
			// thread.
			updateThread.cancel();
			updateThread = null;
		}

		if (monitorThread != null) {
			monitorThread.stopListening();
			monitorThread = null;
		}

		if (proximityThread != null) {
			proximityThread.stopListening();
			proximityThread = null;
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see javax.microedition.midlet.MIDlet#pauseApp()
	 */
	protected void pauseApp() {
		// Only saves; the location threads keep running across a pause, and startApp reloads the
		// store on resume.
		log.debug("pauseApp()");

		// Same save sequence as destroyApp, so a pause followed by the platform ending the MIDlet
		// still keeps the buddy list.
		recordStore.setBuddies(buddies);
		recordStore.save();
	}

	/* Midlet specific methods */

	/**
	 * Called when the SplashScreen is done.
	 */
	public final void onSplashScreenDone() {
		log.debug("splashScreenDone()");

		// Id 1 has no case of its own and falls into default, which is the main menu.
		initDisplay(1);
	}

	/**
	 * Builds and shows the screen with the given id.
	 *
	 */
	protected final void initDisplay(int screenId) {
		// Each case builds its screen into currentDisplayable; the shared tail then records
		// screenId and shows it. Ids with no case, including 1, reach the main menu. Cases 4221
		// and 711 can return early, leaving both the display and displayState unchanged.
		log.debug("initDisplay()");

		/* Make the display right. */
		switch (screenId) {

		case 0: /* Splash screen */
		    // The MIDlet is passed as the splash's owner, and onSplashScreenDone is called on that
		    // owner. The splash is shown here and again by the setCurrent after the switch.
		    currentDisplayable = new SplashScreen("BuddyLocator", "Ola Nordmann", this, loadImage("/splash2.png"));
			((SplashScreen) currentDisplayable).show();
			break;

		case 2: /* statusItem selected */
		    {
    			/* Sets up the menu. */
    			TextItem privateItem = new IconItem(0xc4ccd6, smallFont, 0, 23, ballBlueIcon);
    			// The texts "Private", "Public" and "Offline" are matched exactly by case 2 of
    			// commandAction; changing a label here without changing it there makes that choice
    			// do nothing.
    			privateItem.setText("Private");
    			Tooltip tooltip = new Tooltip(tooltipImage, tooltipFont, 0);
    			tooltip.setText("Noone else can see");
    			tooltip.setSubText(" your location.");
    			privateItem.setTooltip(tooltip);

    			TextItem publicItem = new IconItem(0xc4ccd6, smallFont, 0, 23, ballGreenIcon);
    			publicItem.setText("Public");
    			tooltip = new Tooltip(tooltipImage, tooltipFont, 0);
    			tooltip.setText("Your buddies can");
    			tooltip.setSubText(" see your location.");
    			publicItem.setTooltip(tooltip);

    			TextItem offlineItem = new IconItem(0xc4ccd6, smallFont, 0, 23, offlineIcon);
    			offlineItem.setText("Offline");
    			tooltip = new Tooltip(tooltipImage, tooltipFont, 0);
    			tooltip.setText("Location service");
    			tooltip.setSubText(" is stopped.");
    			offlineItem.setTooltip(tooltip);

    			// Row order gives the selection index, but case 2 chooses by text, so the rows can
    			// be reordered freely.
    			TextItem[] items = new TextItem[3];
    			items[0] = privateItem;
    			items[1] = publicItem;
    			items[2] = offlineItem;

    			TextBar titleBar = new TextBar(0xc3c3c3, boldFont, 0);
    			titleBar.setText("Select status");

    			// The same constructor builds every menu here: a title bar, the rows, a white
    			// background colour and the shared background image.
    			ItemMenuCanvas canvas = new ItemMenuCanvas(titleBar, items, 0xffffff, backgroundImage);
    			// Select and Cancel reach commandAction's ItemMenuCanvas branch, which finds this
    			// menu by the screen id set below.
    			canvas.addCommand(new Command("Select", Command.OK, 1));
    			canvas.addCommand(new Command("Cancel", Command.BACK, 1));
    			// Without this id, commandAction could not tell the status menu from other
    			// ItemMenuCanvas menus and would ignore its commands.
    			canvas.setScreenId(2);
    			canvas.setCommandListener(this);
    			currentDisplayable = canvas;
		    }
			break;

		case 3: /* locationItem is selected. */
		    {
				// location is null until the first valid fix. While this screen is current,
				// locationUpdated calls refreshItems on it with each new fix and the main menu's
				// locationItem.
				LocationDetailsScreen details = new LocationDetailsScreen(smallFont,
		                								  0xffffff, 
		                								  backgroundImage,
		                								  location,
		                								  locationItem,
		                								  tooltipImage,
		                								  tooltipFont);

				details.addCommand(new Command("Back", Command.BACK, 1));
				details.setScreenId(3);
				// Any command on this screen, not only Back, returns to the main menu.
				details.setCommandListener(new CommandListener() {
		            public final void commandAction(Command command, Displayable displayable) {
		                initDisplay(1);
		            }
		        });

				currentDisplayable = details;
		    }
			break;

		case 4: /* Buddy list menu */
		    {
    			/* Sets up the menu. */
    			TextItem buddylistItem = new IconItem(0xc4ccd6, smallFont, 0, 23, loadImage("/icon_smiley.png"));
    			// Case 4 of commandAction matches "Buddy list" and "Add new buddy" with
    			// startsWith, so the texts may gain a suffix but not a different start.
    			buddylistItem.setText("Buddy list");
    			Tooltip tooltip = new Tooltip(tooltipImage, tooltipFont, 0);
    			tooltip.setText("See your buddies.");
    			buddylistItem.setTooltip(tooltip);

    			TextItem addItem = new IconItem(0xc4ccd6, smallFont, 0, 23, loadImage("/icon_add.png"));
    			addItem.setText("Add new buddy");
    			tooltip = new Tooltip(tooltipImage, tooltipFont, 0);
    			tooltip.setText("Let's you add a");
    			tooltip.setSubText(" new buddy.");
    			addItem.setTooltip(tooltip);

    			TextItem[] items = new TextItem[2];
    			items[0] = buddylistItem;
    			items[1] = addItem;

    			TextBar titleBar = new TextBar(0xc3c3c3, boldFont, 0);
    			titleBar.setText("Buddy list menu");

    			ItemMenuCanvas canvas = new ItemMenuCanvas(titleBar, items, 0xffffff, backgroundImage);
    			canvas.addCommand(new Command("Select", Command.OK, 1));
    			canvas.addCommand(new Command("Back", Command.BACK, 1));
    			// Routes Select and Back through commandAction case 4.
    			canvas.setScreenId(4);
    			canvas.setCommandListener(this);
    			currentDisplayable = canvas;
		    }
			break;

		case 5: /* Your details */
		    {
    			/* Sets up the menu. */
    			TextItem nickItem = new IconItem(0xc4ccd6, smallFont, 0, 23, null);
    			// Each row shows a snapshot of settings; after every edit the text box listener
    			// rebuilds id 5 so the rows show the new values.
    			nickItem.setText(settings.getNick());
    			Tooltip tooltip = new Tooltip(tooltipImage, tooltipFont, 0);
    			tooltip.setText("Nick shown");
    			tooltip.setSubText(" to buddies.");
    			nickItem.setTooltip(tooltip);

    			TextItem moodItem = new IconItem(0xc4ccd6, smallFont, 0, 23, loadImage("/icon_smiley.png"));
    			moodItem.setText(settings.getMood());
    			tooltip = new Tooltip(tooltipImage, tooltipFont, 0);
    			tooltip.setText("Mood shown");
    			tooltip.setSubText(" to buddies.");
    			moodItem.setTooltip(tooltip);

    			TextItem locationItem = new IconItem(0xc4ccd6, smallFont, 0, 23, mapIcon);
    			locationItem.setText(settings.getLocationName());
    			tooltip = new Tooltip(tooltipImage, tooltipFont, 0);
    			tooltip.setText("Location name");
    			tooltip.setSubText(" shown to buddies.");
    			locationItem.setTooltip(tooltip);

    			TextItem usernameItem = new IconItem(0xc4ccd6, smallFont, 0, 23, ballBlueIcon);
    			usernameItem.setText("Username: " + settings.getUsername());
    			tooltip = new Tooltip(tooltipImage, tooltipFont, 0);
    			tooltip.setText("Username you've");
    			tooltip.setSubText(" registered with.");
    			usernameItem.setTooltip(tooltip);

    			TextItem passwordItem = new IconItem(0xc4ccd6, smallFont, 0, 23, ballBlueIcon);
    			// The row shows one asterisk per password character and never the characters, e.g.
    			// a four-character password shows "Password: ****".
    			String password = new String();
    			for (int i=0; i < settings.getPassword().length(); i++) {
    				password += "*";
    			}
    			passwordItem.setText("Password: " + password);
    			tooltip = new Tooltip(tooltipImage, tooltipFont, 0);
    			tooltip.setText("Password you've");
    			tooltip.setSubText(" registered with.");
    			passwordItem.setTooltip(tooltip);

    			// Index order here is the order the Edit handler expects: 0 nick, 1 mood, 2
    			// location name, 3 username, 4 password.
    			TextItem[] items = new TextItem[5];
    			items[0] = nickItem;
    			items[1] = moodItem;
    			items[2] = locationItem;
    			items[3] = usernameItem;
    			items[4] = passwordItem;

    			TextBar titleBar = new TextBar(0xc3c3c3, boldFont, 0);
    			titleBar.setText("Your details");

    			ItemMenuCanvas canvas = new ItemMenuCanvas(titleBar, items, 0xffffff, backgroundImage);
    			// Edit is an ITEM command and Back is BACK; the listener below tells them apart
    			// only by the BACK type.
    			canvas.addCommand(new Command("Edit", Command.ITEM, 1));
    			canvas.addCommand(new Command("Back", Command.BACK, 1));
    			canvas.setScreenId(5);
    			// This menu handles its own commands, so commandAction never sees id 5 and has no
    			// case for it.
    			canvas.setCommandListener(new CommandListener() {

    				public final void commandAction(Command command, Displayable displayable) {

    					// Any command other than BACK is treated as Edit.
    					if (command.getCommandType() == Command.BACK) {
    						initDisplay(1);
    						return;
    					}
    					if (!(displayable instanceof ItemMenuCanvas)) {
							/* We have a problem. Shouldn't happen normally. */
    						return;
				    	}

    					ItemMenuCanvas mainCanvas = (ItemMenuCanvas) displayable;
    					// The selected row index chooses which field the text box edits, in the
    					// order of the items array.
    					int index = mainCanvas.getSelectedIndex();

    					/* Draw the right screen. */
    					TextBox textBox = new TextBox("Set nick", settings.getNick(), 200, TextField.ANY);
    					// The box starts set up for the nick with a 200-character limit; cases 1
    					// to 4 change its title, text and constraints for their field.
    					textBox.addCommand(new Command("OK", Command.OK, 1));
    					textBox.addCommand(new Command("Cancel", Command.CANCEL, 1));

    					switch (index) {
    					case 0: /* Nick */
        					// OK copies the text into settings; both OK and Cancel rebuild menu 5,
        					// so the rows show the current value either way.
        					textBox.setCommandListener(new CommandListener() {

    		    				public final void commandAction(Command command, Displayable displayable) {
    		    					if (command.getCommandType() == Command.OK) {
    		    						settings.setNick(((TextBox)displayable).getString());
    		    					}
    		    					initDisplay(5);
    		    				}
    						});
    						break;
			    		case 1: /* Mood */
			    			// Reuses the nick box with a new title and text rather than building a
			    			// second TextBox.
			    			textBox.setTitle("Set mood");
			    			textBox.setString(settings.getMood());
	    					textBox.setCommandListener(new CommandListener() {

	    						public final void commandAction(Command command, Displayable displayable) {
	    		    					if (command.getCommandType() == Command.OK) {
	    		    						settings.setMood(((TextBox)displayable).getString());
	    		    					}
	    		    					initDisplay(5);
	    		    				}
	    						});
	    					break;
			    		case 2: /* Location name */
			    			textBox.setTitle("Set location name");
			    			textBox.setString(settings.getLocationName());
	    					textBox.setCommandListener(new CommandListener() {

	    						public final void commandAction(Command command, Displayable displayable) {
	    		    					if (command.getCommandType() == Command.OK) {
	    		    						settings.setLocationName(((TextBox)displayable).getString());
	    		    					}
	    		    					initDisplay(5);
	    		    				}
	    						});
	    					break;
			    		case 3: /* Username */
			    			// TextField.ANY is zero, so setting SENSITIVE alone keeps free-text
			    			// input and only asks the platform not to store or predict the entry.
			    			textBox.setConstraints(TextField.SENSITIVE);
			    			textBox.setTitle("Set username");
			    			textBox.setString(settings.getUsername());
	    					textBox.setCommandListener(new CommandListener() {

	    						public final void commandAction(Command command, Displayable displayable) {
	    		    					if (command.getCommandType() == Command.OK) {
	    		    						settings.setUsername(((TextBox)displayable).getString());
	    		    					}
	    		    					initDisplay(5);
	    		    				}
	    						});
	    					break;
			    		case 4: /* Password */
			    			// PASSWORD masks the characters as they are typed; the stored value is
			    			// the plain string returned by getString.
			    			textBox.setConstraints(TextField.PASSWORD);
			    			textBox.setTitle("Set password");
			    			textBox.setString(settings.getPassword());
	    					textBox.setCommandListener(new CommandListener() {

	    						public final void commandAction(Command command, Displayable displayable) {
	    		    					if (command.getCommandType() == Command.OK) {
	    		    						settings.setPassword(((TextBox)displayable).getString());
	    		    					}
	    		    					initDisplay(5);
	    		    				}
	    						});
	    					break;
			    		}
    					// The box is shown directly instead of through initDisplay, so
    					// displayState stays 5 and a resume rebuilds the menu rather than the box.
    					currentDisplayable = textBox;
    					log.debug("Setting new display:" + currentDisplayable); //$NON-NLS-1$
    			        display.setCurrent(currentDisplayable);
				    }
		    	});
    			currentDisplayable = canvas;
		    }
			break;

		case 6: /* Map */
		    {
			    // The map of the user and all buddies gets id 6, which commandAction's MapScreen
			    // branch uses to send Back to the main menu.
			    MapScreen map = new MapScreen(settings, buddies);
			    map.setScreenId(6);
			    map.addCommand(new Command("Back", Command.BACK, 1));

			    map.setCommandListener(this);
				currentDisplayable = map;
		    }
			break;

		case 7: /* Landmark menu */
		    {
    			/* Sets up the menu. */
    			TextItem listItem = new IconItem(0xc4ccd6, smallFont, 0, 23, landmarkIcon);
    			// The labels in this menu are chosen by index in the listener below, not by text,
    			// so row order here decides the action.
    			listItem.setText("Landmark list");
    			Tooltip tooltip = new Tooltip(tooltipImage, tooltipFont, 0);
    			tooltip.setText("See your landmark");
    			tooltip.setSubText(" collection.");
    			listItem.setTooltip(tooltip);

    			TextItem addItem = new IconItem(0xc4ccd6, smallFont, 0, 23, loadImage("/icon_add.png"));
    			addItem.setText("Add this location");
    			tooltip = new Tooltip(tooltipImage, tooltipFont, 0);
    			tooltip.setText("Adds current location");
    			tooltip.setSubText(" as landmark.");
    			addItem.setTooltip(tooltip);

    			TextItem[] items = new TextItem[2];
    			items[0] = listItem;
    			items[1] = addItem;

    			TextBar titleBar = new TextBar(0xc3c3c3, boldFont, 0);
    			titleBar.setText("Landmark menu");

    			ItemMenuCanvas canvas = new ItemMenuCanvas(titleBar, items, 0xffffff, backgroundImage);
    			canvas.addCommand(new Command("Select", Command.OK, 1));
    			canvas.addCommand(new Command("Back", Command.BACK, 1));
    			canvas.setScreenId(7);
    			// Like menu 5, this menu has its own listener, so commandAction never receives id
    			// 7.
    			canvas.setCommandListener(new CommandListener() {

    				public final void commandAction(Command command, Displayable displayable) {

    					if (command.getCommandType() == Command.BACK) {
    						initDisplay(1);
    						return;
    					}
    					if (!(displayable instanceof ItemMenuCanvas)) {
							/* We have a problem. Shouldn't happen normally. */
    						return;
				    	}

    					ItemMenuCanvas mainCanvas = (ItemMenuCanvas) displayable;
    					int index = mainCanvas.getSelectedIndex();

    					switch (index) {
    					case 0: /* List landmarks */
    						// Row 0 opens the landmark list, which may be the cached
    						// landmarkListScreen.
    						initDisplay(71);
    						break;
			    		case 1: /* Add current location */

							// The default name is "Location #" plus whole seconds since the epoch;
							// for example, a clock of 1,234,567 ms gives "Location #1234".
							final TextBox textBox = new TextBox("Enter name", "Location #" + System.currentTimeMillis()/1000, 200, TextField.ANY);
							textBox.addCommand(new Command("OK", Command.OK, 1));
							textBox.addCommand(new Command("Cancel", Command.CANCEL, 1));
							textBox.setCommandListener(new CommandListener() {
			    				public final void commandAction(Command command, Displayable displayable) {

			    					// Cancel returns to the landmark menu without building a
			    					// landmark.
			    					if (command.getCommandType() == Command.CANCEL) {
			    						initDisplay(7);
			    						return;
			    					}
			    					if (command.getCommandType() == Command.OK) {
			    						// Final so the name can be used inside the block below.
			    						final String name = ((TextBox)displayable).getString();

			    						if (location != null) {
			    							// Locks the fix object while its coordinates and
			    							// address are read. locationUpdated reassigns the
			    							// field to new objects rather than writing into this
			    							// one.
			    							synchronized (location) {
				    							QualifiedCoordinates coordinates = location.getQualifiedCoordinates();

				    							// The landmark takes the fix's qualified coordinates
				    							// and address info as they are at this moment.
				    							landmark = new Landmark(name, "BuddyLocator landmark", coordinates, location.getAddressInfo());
			    							}
			    						} else {
			    							// With no fix yet, the landmark is placed at latitude
			    							// 0, longitude 0, with altitude and both accuracies
			    							// NaN, which means unknown in the location API, and an
			    							// empty address.
			    							landmark = new Landmark(name, "BuddyLocator landmark", new QualifiedCoordinates(0, 0, Float.NaN, Float.NaN, Float.NaN), new AddressInfo());
			    						}

						    			// Id 321 builds the Add screen from the landmark field
						    			// just set here.
						    			initDisplay(321);
				    				}
			    				}
							});

		    			    // As in menu 5, the name box is shown directly, so displayState stays
		    			    // 7.
		    			    currentDisplayable = textBox;
							log.debug("Setting new display:" + currentDisplayable); //$NON-NLS-1$
							display.setCurrent(currentDisplayable);
							break;
			    		}
				    }
		    	});
    			currentDisplayable = canvas;
		    }
			break;

		case 8: /* Advanced menu */
		    {
    			/* Sets up the menu. */
    			TextItem registerItem = new IconItem(0xc4ccd6, smallFont, 0, 23, ballGreenIcon);
    			// Case 8 of commandAction matches these four labels exactly with equals.
    			registerItem.setText("Registration");
    			Tooltip tooltip = new Tooltip(tooltipImage, tooltipFont, 0);
    			tooltip.setText("Register with");
    			tooltip.setSubText(" your e-mail.");
    			registerItem.setTooltip(tooltip);

    			TextItem logItem = new IconItem(0xc4ccd6, smallFont, 0, 23, ballGreenIcon);
    			logItem.setText("Log");
    			tooltip = new Tooltip(tooltipImage, tooltipFont, 0);
    			tooltip.setText("Application log");
    			logItem.setTooltip(tooltip);

    			TextItem memoryItem = new IconItem(0xc4ccd6, smallFont, 0, 23, ballGreenIcon);
    			// This row has no tooltip, unlike its neighbours.
    			memoryItem.setText("Memory/net usage");

    			TextItem aboutItem = new IconItem(0xc4ccd6, smallFont, 0, 23, ballGreenIcon);
    			aboutItem.setText("About BuddyLocator");
    			tooltip = new Tooltip(tooltipImage, tooltipFont, 0);
    			tooltip.setText("Details about");
    			tooltip.setSubText(" this MIDlet.");
    			aboutItem.setTooltip(tooltip);

    			TextItem[] items = new TextItem[4];
    			items[0] = registerItem;
    			items[1] = logItem;
    			items[2] = memoryItem;
    			items[3] = aboutItem;

    			TextBar titleBar = new TextBar(0xc3c3c3, boldFont, 0);
    			titleBar.setText("Advanced");

    			ItemMenuCanvas canvas = new ItemMenuCanvas(titleBar, items, 0xffffff, backgroundImage);
    			canvas.addCommand(new Command("Select", Command.OK, 1));
    			canvas.addCommand(new Command("Back", Command.BACK, 1));
    			canvas.setScreenId(8);
    			canvas.setCommandListener(this);
    			currentDisplayable = canvas;
		    }
			break;

		case 42: /* Add buddy */
		    {
    			/* Sets up the menu. */
    			final TextItem manualItem = new IconItem(0xc4ccd6, smallFont, 0, 23, ballGreenIcon);
    			// manualItem is final so the listener below can compare the selected row against
    			// it by identity.
    			manualItem.setText("Enter manually");
    			Tooltip tooltip = new Tooltip(tooltipImage, tooltipFont, 0);
    			tooltip.setText("Enter username");
    			tooltip.setSubText(" manually.");
    			manualItem.setTooltip(tooltip);

    			TextItem contactItem = new IconItem(0xc4ccd6, smallFont, 0, 23, ballGreenIcon);
    			contactItem.setText("Contact list");
    			tooltip = new Tooltip(tooltipImage, tooltipFont, 0);
    			tooltip.setText("Pick a buddy from");
    			tooltip.setSubText(" your phone book.");
    			contactItem.setTooltip(tooltip);

    			TextItem[] items = new TextItem[2];
    			items[0] = manualItem;
    			items[1] = contactItem;

    			TextBar titleBar = new TextBar(0xc3c3c3, boldFont, 0);
    			titleBar.setText("Add buddy");

    			ItemMenuCanvas canvas = new ItemMenuCanvas(titleBar, items, 0xffffff, backgroundImage);
    			canvas.addCommand(new Command("Select", Command.OK, 1));
    			canvas.addCommand(new Command("Back", Command.BACK, 1));
    			canvas.setScreenId(42);
    			// Handles Back and Enter manually here; every other row is passed on to
    			// commandAction.
    			canvas.setCommandListener(new CommandListener() {

    				public final void commandAction(Command command, Displayable displayable) {

    					// Any BACK command returns to the buddy list menu.
    					if (command.getCommandType() == Command.BACK) {
    						initDisplay(4);
    						return;
    					}
    					// The contact list row goes to the id 42 handler in commandAction.
    					if (((ItemMenuCanvas) displayable).getSelectedItem() != manualItem) {
    						// Passes the same command and screen on, so commandAction's case 42
    						// sees the menu's own screen id and opens the contact list.
    						BuddyLocator.this.commandAction(command, displayable);
    						return;
    					}

						// Starts empty, with SENSITIVE input and a 200-character limit.
						final TextBox textBox = new TextBox("Enter username", "", 200, TextField.SENSITIVE);
						textBox.addCommand(new Command("OK", Command.OK, 1));
						textBox.addCommand(new Command("Cancel", Command.CANCEL, 1));
						textBox.setCommandListener(new CommandListener() {
		    				public final void commandAction(Command command, Displayable displayable) {

		    					// Only OK adds a buddy; Cancel just returns to menu 4. An empty
		    					// string is still added on OK.
		    					if (command.getCommandType() == Command.OK) {
		    						final String string = ((TextBox)displayable).getString();
		    						// Locked because the external thread and
		    						// handleLocationResponse read and update this vector.
		    						synchronized (buddies) {
										// The entered text is used for both constructor arguments
										// of the new Place.
										buddies.addElement(new Place(string, string));

										/* Add to updateThread buddy list. */
										if (updateThread != null) {
											// Hands the external thread the vector again after the
											// change, when public tracking is running.
											updateThread.setBuddies(buddies);
										}
		    						}
		    					}
				    			// Reached for both OK and Cancel, so the box always returns to the
				    			// buddy list menu.
				    			initDisplay(4);
		    				}
						});

		    			// Set directly, so displayState stays 42.
		    			currentDisplayable = textBox;
						log.debug("Setting new display:" + currentDisplayable); //$NON-NLS-1$
						display.setCurrent(currentDisplayable);
				    }
		    	});
    			currentDisplayable = canvas;
		    }
			break;

		case 422: /* Contact list */
		    {
    			/* Sets up the menu. */
    			ContactListScreen list = new ContactListScreen(smallFont, 0xffffff, backgroundImage, tooltipImage, tooltipFont);
    			// Add... is an OK command, which commandAction's ContactListScreen branch turns
    			// into id 4221; Cancel returns to 42.
    			list.addCommand(new Command("Add...", Command.OK, 1));
    			list.addCommand(new Command("Cancel", Command.CANCEL, 1));
    			list.setScreenId(422);
    			list.setCommandListener(this);
    			currentDisplayable = list;
		    }
			break;

		case 4221: /* Contact confirmation */
		    {
    			// Both stay null unless the current screen is the contact list, which is the only
    			// screen that opens this id.
    			String contactId = null;
    			String contactName = null;

    			if (currentDisplayable instanceof ContactListScreen) {
    				contactId = ((ContactListScreen) currentDisplayable).getSelectedValue();
    				contactName = ((ContactListScreen) currentDisplayable).getSelectedName();
    			}

    			// With no usable contact id, the method returns here: the contact list stays on
    			// screen and displayState keeps its old value.
    			if (contactId == null || "".equals(contactId)) {
    				log.error("Contact id is invalid: [" + contactId + "]. Unable to display contact details.");
    				return;
    			}

    			/* Sets up the menu. */
    			ContactUsernameScreen details = new ContactUsernameScreen(smallFont, 0xffffff, backgroundImage, tooltipImage, tooltipFont, contactId, contactName);
    			// The contact id and name read above are given to the new screen, which
    			// commandAction reads back through getSelectedItem and getFallbackName.
    			details.addCommand(new Command("Add", Command.OK, 1));
    			details.addCommand(new Command("Back", Command.CANCEL, 1));
    			details.setScreenId(4221);
    			details.setCommandListener(this);
    			currentDisplayable = details;
		    }
			break;

		case 41: /* Buddy list */
		    {
    			/* Sets up the menu. */
    			BuddyListScreen list = new BuddyListScreen(smallFont, 0xffffff, backgroundImage, tooltipImage, tooltipFont, buddies, ballGreenIcon, offlineIcon);
    			// Details is an ITEM command; commandAction opens id 411 only when a row is
    			// selected.
    			list.addCommand(new Command("Details", Command.ITEM, 1));
    			list.addCommand(new Command("Back", Command.BACK, 1));
    			list.setScreenId(41);
    			list.setCommandListener(this);
    			currentDisplayable = list;
		    }
			break;

		case 411: /* Buddy details */
		    {
    			/* Sets up the menu. */
    			Place buddydetailsPlace = null;

    			// The buddy is taken from the details screen when rebuilding after a server update
    			// or a resume, and from the options screen when coming Back.
    			if (currentDisplayable instanceof BuddyDetailsScreen) {
    				BuddyDetailsScreen buddyDetailsScreen = (BuddyDetailsScreen) currentDisplayable;
    				buddydetailsPlace = buddyDetailsScreen.getBuddy();
    			} else if (currentDisplayable instanceof BuddyOptionsScreen) {
    				BuddyOptionsScreen options = (BuddyOptionsScreen) currentDisplayable;
    				buddydetailsPlace = options.getBuddy();
    			} else {
	    			// Otherwise the current screen is taken to be the buddy list. The selected row
	    			// index is used directly as an index into buddies, e.g. row 2 shows
	    			// buddies.elementAt(2).
	    			ItemMenuCanvas buddylistDisplay = (ItemMenuCanvas) currentDisplayable;
	    			int selectedIndex = buddylistDisplay.getSelectedIndex();
	    			buddydetailsPlace = (Place) buddies.elementAt(selectedIndex);
    			}

    			// The user's own coordinates are passed when there is a fix, otherwise null.
    			BuddyDetailsScreen details = new BuddyDetailsScreen(smallFont, 0xffffff, backgroundImage, buddydetailsPlace, tooltipImage, tooltipFont, location != null ? location.getQualifiedCoordinates() : null);
    			details.addCommand(new Command("Back", Command.BACK, 1));
    			// Options is an ITEM command, which commandAction turns into id 4111.
    			details.addCommand(new Command("Options", Command.ITEM, 1));
    			details.setScreenId(411);
    			details.setCommandListener(this);
    			currentDisplayable = details;
		    }
			break;

		case 71: /* Landmark list */
		    {
    			/* Sets up the menu. */
			    if (landmarkListScreen == null) {
    			    // Built only when nothing is cached, so returning to id 71 normally shows the
    			    // same list object.
    			    landmarkListScreen = new LandmarkListScreen(smallFont,
                                                                0xffffff,
                                                                backgroundImage);
        			landmarkListScreen.addCommand(new Command("Details", Command.ITEM, 1));
        			landmarkListScreen.addCommand(new Command("Back", Command.BACK, 1));
        			landmarkListScreen.setScreenId(71);
        			landmarkListScreen.setCommandListener(this);
			    }
    			// The cached list is used whether or not it was just constructed.
    			currentDisplayable = landmarkListScreen;
		    }
			break;

		case 321: /* Landmark properties */
		    {
    			/* Sets up the menu. */
    			AddLandmarkScreen details = new AddLandmarkScreen(smallFont, 0xffffff, backgroundImage, landmark, tooltipImage, tooltipFont);
    			// Add is an OK command; commandAction then runs this screen on its own thread and
    			// opens the landmark list.
    			details.addCommand(new Command("Add", Command.OK, 1));
    			details.addCommand(new Command("Back", Command.BACK, 1));
    			details.setScreenId(321);
    			details.setCommandListener(this);
    			currentDisplayable = details;
		    }
			break;

		case 711: /* Landmark details */
		    {
    			/* Sets up the menu. */
    			Landmark selectedLandmark = null;

    			// Only the landmark list or the landmark options screen can supply the landmark;
    			// from any other screen, or from a list still being read or with no landmark,
    			// nothing changes.
    			if (currentDisplayable instanceof LandmarkListScreen
    					&& ((LandmarkListScreen) currentDisplayable).getSelectedItem() instanceof LandmarkItem) {
    				LandmarkListScreen listScreen = (LandmarkListScreen) currentDisplayable;
    				// The landmark comes from the selected row's LandmarkItem.
    				selectedLandmark = ((LandmarkItem) listScreen.getSelectedItem()).getLandmark();
    			} else if (currentDisplayable instanceof LandmarkOptionsScreen) {
    				LandmarkOptionsScreen options = (LandmarkOptionsScreen) currentDisplayable;
    				selectedLandmark = options.getLandmark();
    			} else {
    				return;
    			}

    			// settings is passed along with the landmark, in the same way the map screens
    			// receive it.
    			LandmarkDetailsScreen details = new LandmarkDetailsScreen(smallFont, 0xffffff, backgroundImage, selectedLandmark, tooltipImage, tooltipFont, settings);
    			details.addCommand(new Command("Back", Command.BACK, 1));
    			details.addCommand(new Command("Options", Command.ITEM, 1));
    			details.setScreenId(711);
    			details.setCommandListener(this);
    			currentDisplayable = details;
		    }
			break;

		// Opened from BuddyDetailsScreen or MapScreen, and rebuilt from itself on resume; any other
		// current screen fails the cast.
		case 4111: /* Buddy options */
		    {
    			/* Sets up the menu. */
    			Place optionsPlace = currentDisplayable instanceof BuddyDetailsScreen
    					? ((BuddyDetailsScreen) currentDisplayable).getBuddy()
    					: currentDisplayable instanceof BuddyOptionsScreen
    					? ((BuddyOptionsScreen) currentDisplayable).getBuddy()
    					: ((MapScreen) currentDisplayable).getBuddy();

    			// The options screen keeps the buddy, so Back to id 411 and See map to 41111 can
    			// read it from this screen.
    			BuddyOptionsScreen options = new BuddyOptionsScreen(smallFont, 0xffffff, backgroundImage, optionsPlace, tooltipImage, tooltipFont);
    			options.setScreenId(4111);
    			options.addCommand(new Command("Back", Command.BACK, 1));
    			options.addCommand(new Command("Select", Command.ITEM, 1));
    			options.setCommandListener(this);
    			currentDisplayable = options;
		    }
			break;

		case 7111: /* Landmark options */
		    {
    			/* Sets up the menu. */
    			Landmark selectedLandmark = null;

    			// Opened from LandmarkDetailsScreen or MapScreen, and rebuilt from itself on resume;
    			// any other current screen fails the cast.
    			if (currentDisplayable instanceof LandmarkDetailsScreen) {
    				// Back from the options screen returns to id 711, which then reads the
    				// landmark from this options screen.
    				LandmarkDetailsScreen landmarkDetailsScreen = (LandmarkDetailsScreen) currentDisplayable;
    				selectedLandmark = landmarkDetailsScreen.getLandmark();
    			} else if (currentDisplayable instanceof LandmarkOptionsScreen) {
    				selectedLandmark = ((LandmarkOptionsScreen) currentDisplayable).getLandmark();
    			} else {
    				// Any current screen other than the three handled types fails this cast.
    				MapScreen map = (MapScreen) currentDisplayable;
    				selectedLandmark = map.getLandmark();
    			}

    			LandmarkOptionsScreen details = new LandmarkOptionsScreen(smallFont, 0xffffff, backgroundImage, selectedLandmark, tooltipImage, tooltipFont);
    			details.setScreenId(7111);
    			details.addCommand(new Command("Back", Command.BACK, 1));
    			details.addCommand(new Command("Select", Command.ITEM, 1));
    			details.setCommandListener(this);
    			currentDisplayable = details;
		    }
			break;

		// The current screen must be the BuddyOptionsScreen that asked for the map, or the map
		// itself on resume.
		case 41111: /* Map of a buddy */
		    {
    			/* Sets up the menu. */
    			Place optionsPlace = currentDisplayable instanceof MapScreen
    					? ((MapScreen) currentDisplayable).getBuddy()
    					: ((BuddyOptionsScreen) currentDisplayable).getBuddy();

    			// This map constructor takes the chosen buddy first, then the user's settings and
    			// all buddies.
    			MapScreen map = new MapScreen(optionsPlace, settings, buddies);
    			map.setScreenId(41111);
    			map.addCommand(new Command("Back", Command.BACK, 1));
    			map.setCommandListener(this);
    			currentDisplayable = map;
		    }
			break;

		// The current screen must be the LandmarkOptionsScreen that asked for the map, or the map
		// itself on resume.
		case 71111: /* Map of a landmark */
		    {
    			/* Sets up the menu. */
    			Landmark optionsLandmark = currentDisplayable instanceof MapScreen
    					? ((MapScreen) currentDisplayable).getLandmark()
    					: ((LandmarkOptionsScreen) currentDisplayable).getLandmark();

    			// The landmark map receives the landmark list's static landmarks collection in
    			// place of buddies.
    			MapScreen map = new MapScreen(optionsLandmark, settings, LandmarkListScreen.landmarks);

    			map.setScreenId(71111);
    			map.addCommand(new Command("Back", Command.BACK, 1));
    			map.setCommandListener(this);
    			currentDisplayable = map;
		    }
			break;

		case 83: /* Memory/net usage */
		    {
    			/* Sets up the menu. */
    			Runtime runtime = Runtime.getRuntime();
    			// Free memory is read once before and once after a gc request. The platform may
    			// ignore the request, in which case both numbers can match.
    			long firstFreeMemory = runtime.freeMemory();
    			System.gc();
    			// Measured right after System.gc so the second row shows what remains once
    			// collectable objects are gone.
    			long secondFreeMemory = runtime.freeMemory();
    			// totalMemory is the heap size the runtime currently holds, shown under the label
    			// "Max".
    			long totalMemory = runtime.totalMemory();

    			TextItem firstItem = new IconItem(0xc4ccd6, smallFont, 0, 23, ballBlueIcon);
    			firstItem.setText("Free 1: " + SizeText.formatSize(firstFreeMemory));
    			Tooltip tooltip = new Tooltip(tooltipImage, tooltipFont, 0);
    			tooltip.setText("Free memory");
    			tooltip.setSubText(" before gc.");
    			firstItem.setTooltip(tooltip);

    			TextItem secondItem = new IconItem(0xc4ccd6, smallFont, 0, 23, ballBlueIcon);
    			secondItem.setText("Free 2: " + SizeText.formatSize(secondFreeMemory));
    			tooltip = new Tooltip(tooltipImage, tooltipFont, 0);
    			tooltip.setText("Free memory");
    			tooltip.setSubText(" after gc.");
    			secondItem.setTooltip(tooltip);

    			TextItem thirdItem = new IconItem(0xc4ccd6, smallFont, 0, 23, ballBlueIcon);
    			thirdItem.setText("Max: " + SizeText.formatSize(totalMemory));
    			tooltip = new Tooltip(tooltipImage, tooltipFont, 0);
    			tooltip.setText("Total memory");
    			tooltip.setSubText(" in the JVM.");
    			thirdItem.setTooltip(tooltip);

    			TextItem fourthItem = new IconItem(0xc4ccd6, smallFont, 0, 23, ballBlueIcon);
    			// Both traffic totals are static counters kept by ExternalLocationThread; they
    			// cover the external updates, not map downloads.
    			fourthItem.setText("Data received: " + SizeText.formatSize(ExternalLocationThread.totalCharsRead));
    			tooltip = new Tooltip(tooltipImage, tooltipFont, 0);
    			tooltip.setText("Without map");
    			tooltip.setSubText("  download.");
    			fourthItem.setTooltip(tooltip);

    			TextItem fifthItem = new IconItem(0xc4ccd6, smallFont, 0, 23, ballBlueIcon);
    			fifthItem.setText("Data sent: " + SizeText.formatSize(ExternalLocationThread.totalRequestLength));
    			tooltip = new Tooltip(tooltipImage, tooltipFont, 0);
    			tooltip.setText("Without map");
    			tooltip.setSubText("  download.");
    			fifthItem.setTooltip(tooltip);

    			TextItem[] items = new TextItem[5];
    			items[0] = firstItem;
    			items[1] = secondItem;
    			items[2] = thirdItem;
    			items[3] = fourthItem;
    			items[4] = fifthItem;

    			// setText returns the bar, so it can be built and labelled in one statement.
    			TextBar titleBar = new TextBar(0xc3c3c3, boldFont, 0).setText("Memory/net usage");

    			// This local named display hides the Display field only inside this block; the
    			// setCurrent after the switch still uses the field.
    			ItemMenuCanvas display = new ItemMenuCanvas(titleBar, items, 0xffffff, backgroundImage);

    			display.addCommand(new Command("Back", Command.BACK, 1));
    			display.setScreenId(83);
    			display.setCommandListener(this);
    			currentDisplayable = display;
		    }
			break;

		case 84: /* About */
		    {
    			/* Sets up the menu. */
    			TextBar titleBar = new TextBar(0xc3c3c3, boldFont, 0).setText("About BuddyLocator");
    			// The page takes its id as a constructor argument instead of through setScreenId.
    			// Any command on it goes back to id 8 through commandAction's PagedTextCanvas
    			// branch.
    			PagedTextCanvas display = new PagedTextCanvas(84, backgroundImage, titleBar);

    			// Lines are separated with newline characters in the text passed to the page.
    			display.setText("BuddyLocator\nVersion: 0.93\nVendor: Ola Nordmann\nMore information: http://buddylocator.example/gps\n\nMaps are served by J2MEMap (http://j2memap.fenvatro.net/).");
    			display.addCommand(new Command("Back", Command.BACK, 1));
    			display.setCommandListener(this);

    			currentDisplayable = display;
		    }
			break;

		case 81: /* Registration */
		    {
    			/* Sets up the menu. */
    			TextBar titleBar = new TextBar(0xc3c3c3, boldFont, 0).setText("Registration");
    			// Built the same way as the About page, with id 81.
    			PagedTextCanvas display = new PagedTextCanvas(81, backgroundImage, titleBar);

    			display.setText("Currently you need to go to http://buddylocator.example/gps/ to register as a user to be able to share location data with your buddies.");
    			display.addCommand(new Command("Back", Command.BACK, 1));
    			display.setCommandListener(this);

    			currentDisplayable = display;
		    }
		    break;

		case 82: /* Log */
		    {
    			/* Sets up the menu. */
    			String[] history = log.getHistory();

    			// One row per log history entry, in the order the logger returns them; an empty
    			// history gives a menu with no rows.
    			TextItem[] items = new TextItem[history.length];
    			// Every row gets the same blue ball icon and no tooltip.
    			for (int i=0; i < history.length; i++) {
        			TextItem item = new IconItem(0xc4ccd6, smallFont, 0, 23, ballBlueIcon);
        			item.setText(history[i]);
	    			items[i] = item;
	    		}

    			TextBar titleBar = new TextBar(0xc3c3c3, boldFont, 0).setText("Log");

    			ItemMenuCanvas display = new ItemMenuCanvas(titleBar, items, 0xffffff, backgroundImage);

    			display.addCommand(new Command("Back", Command.BACK, 1));
    			display.setScreenId(82);
    			display.setCommandListener(this);
    			currentDisplayable = display;
		    }
			break;

		default: /* Main menu */
		    // The main menu is built once and then reused, so the icon and text that
		    // setTrackingMode's caller and locationUpdated set on statusItem and locationItem
		    // survive every return to it.
		    if (listDisplay == null) {
		    	log.debug("Initializing main display!");

    			// Starts as offline to match monitorState 0; commandAction case 2 changes the icon
    			// and text.
    			statusItem = new IconItem(0xc4ccd6, smallFont, 0, 23, offlineIcon);
    			statusItem.setText("Status: Offline");
    			Tooltip tooltip = new Tooltip(tooltipImage, tooltipFont, 0);
    			tooltip.setText("Your status.");
    			tooltip.setSubText(null);
    			statusItem.setTooltip(tooltip);

    			locationItem = new IconItem(0xc4ccd6, smallFont, 0, 23, loadImage("/icon_satellite_off.png"));
    			// Before any fix, the row shows the coordinates stored in settings, in
    			// parentheses.
    			locationItem.setText("(" + LocationFormatter.formatCoordinates(settings.getLatitude(), settings.getLongitude()) + ")");
    			tooltip = new Tooltip(tooltipImage, tooltipFont, 0);
    			tooltip.setText("See detailed ");
    			tooltip.setSubText(" location info.");
    			locationItem.setTooltip(tooltip);

    			TextItem buddylistItem = new IconItem(0xc4ccd6, smallFont, 0, 23, loadImage("/icon_smiley.png"));
    			buddylistItem.setText("Buddy list");
    			tooltip = new Tooltip(tooltipImage, tooltipFont, 0);
    			tooltip.setText("Check your");
    			tooltip.setSubText(" buddies' status.");
    			buddylistItem.setTooltip(tooltip);

    			TextItem detailsItem = new IconItem(0xc4ccd6, smallFont, 0, 23, loadImage("/icon_details.png"));
    			detailsItem.setText("Your details");
    			tooltip = new Tooltip(tooltipImage, tooltipFont, 0);
    			tooltip.setText("Your login info");
    			tooltip.setSubText(" and status.");
    			detailsItem.setTooltip(tooltip);

    			TextItem mapItem = new IconItem(0xc4ccd6, smallFont, 0, 23, mapIcon);
    			mapItem.setText("Map");
    			tooltip = new Tooltip(tooltipImage, tooltipFont, 0);
    			tooltip.setText("See where");
    			tooltip.setSubText(" you are.");
    			mapItem.setTooltip(tooltip);

    			TextItem landmarkItem = new IconItem(0xc4ccd6, smallFont, 0, 23, loadImage("/icon_landmark.png"));
    			landmarkItem.setText("Landmark list");
    			tooltip = new Tooltip(tooltipImage, tooltipFont, 0);
    			tooltip.setText("Your stored");
    			tooltip.setSubText(" locations.");
    			landmarkItem.setTooltip(tooltip);

    			TextItem advancedItem = new IconItem(0xc4ccd6, smallFont, 0, 23, loadImage("/icon_settings.png"));
    			advancedItem.setText("Advanced");
    			tooltip = new Tooltip(tooltipImage, tooltipFont, 0);
    			tooltip.setText("Application log");
    			tooltip.setSubText(" and more.");
    			advancedItem.setTooltip(tooltip);

    			TextItem exitItem = new IconItem(0xc4ccd6, smallFont, 0, 23, loadImage("/icon_exit.png"));
    			exitItem.setText("Exit");
    			tooltip = new Tooltip(tooltipImage, tooltipFont, 0);
    			tooltip.setText("Save settings");
    			tooltip.setSubText(" and exit.");
    			exitItem.setTooltip(tooltip);

    			// commandAction matches statusItem and locationItem by identity and the other rows
    			// by exact text.
    			TextItem[] items = new TextItem[8];
    			items[0] = statusItem;
    			items[1] = locationItem;
    			items[2] = buddylistItem;
    			items[3] = detailsItem;
    			items[4] = mapItem;
    			items[5] = landmarkItem;
    			items[6] = advancedItem;
    			items[7] = exitItem;

    			// The main title bar has a different colour from every other menu.
    			TextBar titleBar = new TextBar(0x99ccff, boldFont, 0);
    			titleBar.setText("BuddyLocator");

    			// No screen id is set on the main menu; commandAction recognises it by comparing
    			// against listDisplay.
    			listDisplay = new ItemMenuCanvas(titleBar, items, 0xffffff, backgroundImage);
    			log.debug("Listdisplay created.");
    			// Select is an ITEM command and Exit an EXIT command; commandAction handles both
    			// types.
    			listDisplay.addCommand(new Command("Select", Command.ITEM, 1));
    			listDisplay.addCommand(new Command("Exit", Command.EXIT, 1));
    			listDisplay.setCommandListener(this);
		    }
		    // Reached on every default visit, so the cached menu is shown even when it already
		    // existed.
		    currentDisplayable = listDisplay;
			break;
		}

		// Recorded only here, after a case has built its screen, so startApp can rebuild the same
		// id after a pause.
		displayState = screenId;

		log.debug("Setting new display:" + currentDisplayable); //$NON-NLS-1$
        // Every case that breaks out of the switch is shown here.
        display.setCurrent(currentDisplayable);
	}

	/**
	 * Shows the alert over the screen that initDisplay has just set, after that setCurrent has
	 * taken effect (MicroEmulator carries it out later), so the screen can't cover the alert.
	 *
	 * @param alert
	 *            The alert, which returns to that screen.
	 */
	private void showOverCurrent(final Alert alert) {
		// Captured now, because the field may be replaced by another initDisplay before the queued
		// runnable runs.
		final Displayable next = currentDisplayable;
		// callSerially queues the runnable on the event thread after pending calls, including the
		// setCurrent just issued by initDisplay.
		Display.getDisplay(this).callSerially(new Runnable() {
			public void run() {
				// setCurrent with an alert and a next screen shows the alert first and then
				// returns to that screen.
				Display.getDisplay(BuddyLocator.this).setCurrent(alert, next);
			}
		});
	}

	/**
	 * Loads an image. If the image can't be found or loaded null is returned.
	 *
	 * @param path
	 *            Path to the image to load.
	 * @return The loaded image.
	 */
	public static Image loadImage(String path) {

		// Stays null when loading fails, which is what the caller receives.
		Image image = null;
		try {
			// Only IOException is caught; any other exception from createImage reaches the caller.
			image = Image.createImage(path);

			log.debug("Image [" + path + "] created.");
		} catch (IOException e) {
			log.logException("IOException while loading image [" + path +"].", e);
		}

		// Returns null for a missing or unreadable resource, so callers and the screens they feed
		// must accept a null image.
		return image;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see javax.microedition.lcdui.CommandListener#commandAction(javax.microedition.lcdui.Command,
	 *      javax.microedition.lcdui.Displayable)
	 */
	public void commandAction(Command command, Displayable displayable) {
		// Logs every command with the class of the screen that sent it.
		log.debug("Command:label=" + command.getLabel() +", display=" + displayable.getClass().getName());

		// listDisplay is compared by identity first because it is also an ItemMenuCanvas. The
		// specific screen types below must stay ahead of the generic ItemMenuCanvas branch at the
		// end; most of them are ItemMenuCanvas subclasses, so moving that branch up would
		// capture these screens.
		if (displayable == listDisplay) {

			// ITEM, SCREEN and OK all select the highlighted row.
			switch (command.getCommandType()) {
			case Command.ITEM:
			case Command.SCREEN:
			case Command.OK:

				// statusItem and locationItem are compared by identity because their text changes,
				// e.g. to "Status: Public"; the other rows are matched by label.
				TextItem selectedItem = listDisplay.getSelectedItem();
				String menuLabel = selectedItem.getText();

				if (selectedItem == statusItem) {
					/* Go to menu. */
					initDisplay(2);
				} else if (selectedItem == locationItem) { /* Location details. */
					// The location details screen is built with the current fix and this row.
					initDisplay(3);
				} else if ("Map".equals(menuLabel)) { //$NON-NLS-1$
					initDisplay(6);
				} else if ("Buddy list".equals(menuLabel)) { //$NON-NLS-1$
					// The "Buddy list" row opens the buddy list menu (4), not the list itself
					// (41).
					initDisplay(4);
				} else if ("Your details".equals(menuLabel)) { //$NON-NLS-1$
					initDisplay(5);
				} else if ("Landmark list".equals(menuLabel)) { //$NON-NLS-1$
					// The "Landmark list" row opens the landmark menu (7).
					initDisplay(7);
				} else if ("Exit".equals(menuLabel)) {
					// The Exit row does the same as the EXIT command: destroyApp saves and stops
					// the threads, then notifyDestroyed ends the MIDlet.
					try {
						/* No need to save since this is done by destroyApp */
						this.destroyApp(true);
					} catch (MIDletStateChangeException e) {
						log.logException("Got MIDletStateChangeException when trying to exit MIDlet.", e); //$NON-NLS-1$
					}
					log.info("See you!");
					// Called even after a failed destroyApp, so the MIDlet always ends on Exit.
					notifyDestroyed();
				} else if ("Advanced".equals(menuLabel)) { //$NON-NLS-1$
					initDisplay(8);
				}
				break;
			case Command.EXIT:
				try {
					/* No need to save since this is done by destroyApp */
					this.destroyApp(true);
				} catch (MIDletStateChangeException e) {
					log.logException("Got MIDletStateChangeException when trying to exit MIDlet.", e); //$NON-NLS-1$
				}
				log.info("See you!");
				notifyDestroyed();
				break;
			// Back and Cancel on the main menu do nothing.
			case Command.BACK:
			case Command.CANCEL:
				/* NOOP */
				break;
			}
		} else if (displayable instanceof LandmarkListScreen) {
	    	// Each specific screen below maps OK-like commands to its next id and Back or Cancel
	    	// to its parent id.
	    	switch (command.getCommandType()) {
    		case Command.ITEM:
    		case Command.OK:
    		case Command.SCREEN:
    			// Id 711 returns without changes when the selected row is not a landmark.
    			initDisplay(711);
    			return;
	    	case Command.CANCEL:
	    	case Command.BACK:
    			initDisplay(7);
    			// Cleared after the landmark menu is shown, so the next visit to id 71 constructs
    			// a new list.
    			landmarkListScreen = null;
    			return;
	    	}
	    } else if (displayable instanceof AddLandmarkScreen) {
	    	switch (command.getCommandType()) {
    		case Command.ITEM:
    		case Command.OK:
    		case Command.SCREEN:
    			// The Add screen is a Runnable and runs on its own thread, so commandAction
    			// returns without waiting for it to finish.
    			AddLandmarkScreen addLandmarkScreen = (AddLandmarkScreen) displayable;
    			new Thread(addLandmarkScreen).start();

    			/* Restart the proximity listener. */
    			if (proximityThread != null) {
    			    // Only done when tracking is on. The new thread replaces the old one while its
    			    // lock is held; proximityEvent takes the same lock.
    			    synchronized (proximityThread) {
        				proximityThread.stopListening();
        				proximityThread = null;

        				// A new thread is started in place of the stopped one.
        				proximityThread = new ProximityLocationThread(this);
        				proximityThread.start();
    			    }
    			}

    			// The pending landmark is dropped once it has been handed to the Add screen.
    			landmark = null;

    			// Shows the landmark list, which may be the cached one if it has not been cleared
    			// since it was last shown.
    			initDisplay(71);
    			return;
	    	case Command.CANCEL:
	    	case Command.BACK:
    			initDisplay(7);
    			return;
	    	}
	    } else if (displayable instanceof LandmarkDetailsScreen) {
	    	switch (command.getCommandType()) {
    		case Command.ITEM:
    		case Command.OK:
    		case Command.SCREEN:
    			// Options leads to id 7111, which reads the landmark from this details screen.
    			initDisplay(7111);
    			return;
	    	case Command.CANCEL:
	    	case Command.BACK:
    			// Back from details shows the landmark list again.
    			initDisplay(71);
    			return;
	    	}
	    } else if (displayable instanceof LandmarkOptionsScreen) {
	    	switch (command.getCommandType()) {
    		case Command.ITEM:
    		case Command.OK:
    		case Command.SCREEN:
    			LandmarkOptionsScreen options = (LandmarkOptionsScreen) displayable;
    			// The chosen action is identified by the row text, "See map" or "Remove"; any
    			// other row, or no row, does nothing.
    			TextItem item = options.getSelectedItem();

    			if (item != null) {
    				String text = item.getText();

    				if ("See map".equals(text)) {
    					// Id 71111 reads the landmark from this options screen.
    					initDisplay(71111);
    				} else if ("Remove".equals(text)) {
						// The options screen is a Runnable and carries out the removal on its own
						// thread.
						new Thread(options).start();
						// Cleared before id 71 so the list shown next is constructed again rather
						// than reused.
						landmarkListScreen = null;

						/* Restart the proximity listener. */
						if (proximityThread != null) {
							// Restarted the same way as after adding a landmark, and only when a
							// proximity thread is running.
							synchronized (proximityThread) {
								proximityThread.stopListening();
								proximityThread = null;

								proximityThread = new ProximityLocationThread(this);
								proximityThread.start();
							}
						}

						// The list is built while the removal thread may still be running.
						initDisplay(71);
    				}
    			}
    			return;
	    	case Command.CANCEL:
	    	case Command.BACK:
    			// Back returns to the details screen, which id 711 builds from this options
    			// screen's landmark.
    			initDisplay(711);
    			return;
	    	}
	    } else if (displayable instanceof ContactListScreen) {
	    	switch (command.getCommandType()) {
    		case Command.ITEM:
    		case Command.OK:
    		case Command.SCREEN:
    			// Id 4221 reads the selected contact from this list and returns without change
    			// when the contact id is null or empty.
    			initDisplay(4221);
    			return;
	    	case Command.CANCEL:
	    	case Command.BACK:
    			// Cancel leaves the contact list for the add-buddy menu.
    			initDisplay(42);
    			return;
	    	}
	    } else if (displayable instanceof ContactUsernameScreen) {
	    	switch (command.getCommandType()) {
    		case Command.ITEM:
    		case Command.OK:
    		case Command.SCREEN:
    			ContactUsernameScreen cuScreen = (ContactUsernameScreen) displayable;

    			// The selected row's text is taken as the username; getFallbackName supplies the
    			// first constructor argument of the new Place.
    			TextItem cuItem = cuScreen.getSelectedItem();
    			String cuFallback = cuScreen.getFallbackName();

    			if (cuItem != null) {
    				String text = cuItem.getText();

    				// An empty or missing username adds nothing and returns to the contact list.
    				if (text != null && !"".equals(text)) {
    					// Locked because the external thread and handleLocationResponse use the
    					// same vector.
    					synchronized (buddies) {
	    					buddies.addElement(new Place(cuFallback, text));

		        			/* Display alert. */
		        			Alert alert = new Alert("Added");
		        			alert.setString("User has been added to your buddy list.");
		        			alert.setType(AlertType.CONFIRMATION);

		        			// Shown over the contact list, which the alert then returns to.
		        			initDisplay(422);
		        			// Queued after the contact list has been shown, so the alert appears
		        			// over it and then returns to it.
		        			showOverCurrent(alert);
		        			return;
    					}
    				}
    			}

    			// Reached when no row is selected or its text is empty.
    			initDisplay(422);
    			return;
	    	case Command.CANCEL:
	    	case Command.BACK:
				initDisplay(422);
    			return;
	    	}
	    } else if (displayable instanceof BuddyListScreen) {
	    	switch (command.getCommandType()) {
    		case Command.ITEM:
    		case Command.OK:
    		case Command.SCREEN:
    			// Reads the index from currentDisplayable, which is this list when it sent the
    			// command.
    			ItemMenuCanvas mainCanvas = (ItemMenuCanvas) currentDisplayable;
    			int index = mainCanvas.getSelectedIndex();
    			// A negative index means no row is selected, and the list stays on screen.
    			if (index >= 0) {
    				initDisplay(411);
    			}
    			return;
	    	case Command.CANCEL:
	    	case Command.BACK:
				initDisplay(4);
    			return;
	    	}
	    } else if (displayable instanceof BuddyDetailsScreen) {
	    	switch (command.getCommandType()) {
    		case Command.ITEM:
    		case Command.OK:
    		case Command.SCREEN:
    			// The details screen sends both ITEM and OK to the options screen.
    			initDisplay(4111);
    			return;
	    	case Command.CANCEL:
	    	case Command.BACK:
				// Back from details shows a new buddy list built from the current vector.
				initDisplay(41);
    			return;
	    	}
	    } else if (displayable instanceof BuddyOptionsScreen) {
	    	switch (command.getCommandType()) {
    		case Command.ITEM:
    		case Command.OK:
    		case Command.SCREEN:
    			// The action is chosen by row text, as on the landmark options screen.
    			BuddyOptionsScreen options = (BuddyOptionsScreen) displayable;
    			TextItem item = options.getSelectedItem();

    			if (item != null) {
    				String text = item.getText();

    				if ("See map".equals(text)) {
    					initDisplay(41111);
    				} else if ("Remove".equals(text)) {
    					// The buddy comes from the options screen, so the entry removed is the one
    					// shown, not whichever row is selected in the list.
    					Place place = options.getBuddy();
    					synchronized (buddies) {
							// removeElement finds the entry through equals and removes only its
							// first occurrence.
							buddies.removeElement(place);
    					}
    					// Also deleted from the store at once, rather than waiting for the next
    					// save.
    					recordStore.deleteBuddy(place);

	        			/* Display alert. */
	        			Alert alert = new Alert("Removed");
	        			alert.setString("User has been removed from your buddy list.");
	        			alert.setType(AlertType.CONFIRMATION);

						// The list is rebuilt without the removed buddy before the alert is queued
						// over it.
						initDisplay(41);
	        			showOverCurrent(alert);
    				}
    			}
    			return;
	    	case Command.CANCEL:
	    	case Command.BACK:
    			// Back to id 411, which reads the buddy from this options screen.
    			initDisplay(411);
    			return;
	    	}
	    } else if (displayable instanceof PagedTextCanvas) {
	    	/* Text pages are only opened from the advanced menu. */
	    	initDisplay(8);
	    } else if (displayable instanceof MapScreen) {
			// Only Back or Cancel are handled for a map; other command types do nothing.
			MapScreen mapDisplay = (MapScreen) displayable;
			// The map's screen id (6, 41111 or 71111) tells which screen Back returns to.
			int screenId = mapDisplay.getScreenId();

			// The map's id tells which screen Back returns to: 4111 for a buddy map, 7111 for a
			// landmark map, 1 for the main map.
			switch (screenId) {
			case 41111:
	    	    switch (command.getCommandType()) {
		    	case Command.CANCEL:
		    	case Command.BACK:
					/* Stop the map's threads. */
					mapDisplay.stop();
	    			// The map's threads are stopped before leaving, and id 4111 then reads the
	    			// buddy from this map.
	    			initDisplay(4111);
	    			return;
	    	    }
		    	break;
			case 71111:
	    	    switch (command.getCommandType()) {
		    	case Command.CANCEL:
		    	case Command.BACK:
					/* Stop the map's threads. */
					mapDisplay.stop();
					initDisplay(7111);
		    		return;
	    	    }
			    break;
			case 6:
	    	    switch (command.getCommandType()) {
		    	case Command.CANCEL:
		    	case Command.BACK:
					/* Stop the map's threads. */
					mapDisplay.stop();
					// The main map returns to the main menu.
					initDisplay(1);
		    		return;
	    	    }
			}
	    } else if (displayable instanceof ItemMenuCanvas) {
			log.debug("instanceof ListDisplay");
	    	// Reached by every ItemMenuCanvas that is not one of the types above and not the main
	    	// menu.
	    	ItemMenuCanvas mainCanvas = (ItemMenuCanvas) displayable;

	    	// Every menu built in initDisplay gets its screen id through setScreenId, so getScreenId tells
	    	// which menu sent the command. A new menu that uses this listener needs a matching
	    	// case here, or its commands are ignored. Menus 5, 7 and 42 set their own listeners in
	    	// initDisplay.
	    	switch (mainCanvas.getScreenId()) {

			// The status menu's row text picks the new mode: Private is 1, Public is 2, Offline is
			// 0.
			case 2: /* Status menu */
			    switch (command.getCommandType()) {
				case Command.ITEM:
				case Command.OK:
				case Command.SCREEN:
					// No selection returns without leaving the menu.
					TextItem item = mainCanvas.getSelectedItem();

					if (item == null) {
					    return;
					}

					if ("Private".equals(item.getText())) { //$NON-NLS-1$
						statusItem.setIcon(ballBlueIcon);
						statusItem.setText("Status: Private");
						// The icon and text change before the threads switch; for Offline the
						// order is reversed.
						setTrackingMode(1);
					} else if ("Public".equals(item.getText())) { //$NON-NLS-1$
						statusItem.setIcon(ballGreenIcon);
						statusItem.setText("Status: Public");
						setTrackingMode(2);
					} else if ("Offline".equals(item.getText())) { //$NON-NLS-1$
						// Threads are stopped first, then the row goes back to the stored
						// coordinates in parentheses and the satellite-off icon.
						setTrackingMode(0);
						statusItem.setIcon(offlineIcon);
						statusItem.setText("Status: Offline");

						locationItem.setText("(" + LocationFormatter.formatCoordinates(settings.getLatitude(), settings.getLongitude()) +")");
						locationItem.setIcon(loadImage("/icon_satellite_off.png"));
					}
					// Both a selection and Back or Cancel end at the main menu below.
					break;
				case Command.CANCEL:
				case Command.BACK:
					/* NOOP */
					break;
				// Other command types return and leave the status menu on screen.
				default:
					return;
				}
				// Shows the cached main menu, which now carries the updated status row.
				initDisplay(1);
				return;

			case 4: /* Buddy list menu */
			    switch (command.getCommandType()) {
				case Command.CANCEL:
				case Command.BACK:
	    			initDisplay(1);
					return;
				case Command.ITEM:
				case Command.OK:
				case Command.SCREEN:
					TextItem item = mainCanvas.getSelectedItem();
					String menuLabel;

	    			// A missing row or label ends the command with no change.
	    			if (item == null || (menuLabel = item.getText()) == null) {
	    				return;
	    			}

					// Matched with startsWith, as built in id 4.
					if (menuLabel.startsWith("Buddy list")) {
		    			initDisplay(41);
					} else if (menuLabel.startsWith("Add new buddy")) {
		    			initDisplay(42);
					}
				}
			    return;
			// Only BACK returns from the advanced menu; CANCEL is ignored.
			case 8: /* Advanced menu */
		    	switch (command.getCommandType()) {
	    		case Command.OK:
				case Command.SCREEN:
				case Command.ITEM:
					TextItem advancedItem = mainCanvas.getSelectedItem();
					String advancedLabel;

		    		if (advancedItem == null || (advancedLabel = advancedItem.getText()) == null) {
	    				return;
	    			}

					// Each label opens its page or menu: 81 registration, 82 log, 83 memory, 84
					// about.
					if ("Registration".equals(advancedLabel)) {
						initDisplay(81);
					} else if ("Log".equals(advancedLabel)) {
						initDisplay(82);
					} else if ("Memory/net usage".equals(advancedLabel)) {
						initDisplay(83);
					} else if ("About BuddyLocator".equals(advancedLabel)) {
						initDisplay(84);
					}
					return;
		    	case Command.BACK:
		    		initDisplay(1);
		    		return;
		    	}
			    return;
			// Reached when the add-buddy menu's listener passes on a row other than Enter
			// manually.
			case 42: /* Add buddy */
		    	switch (command.getCommandType()) {
	    		case Command.OK:
				case Command.SCREEN:
				case Command.ITEM:
					TextItem addbuddylistItem = mainCanvas.getSelectedItem();
					String addbuddylistLabel;

		    		if (addbuddylistItem == null || (addbuddylistLabel = addbuddylistItem.getText()) == null) {
	    				return;
	    			}

					// Only the contact list row is handled; any other row text does nothing.
					if (addbuddylistLabel.startsWith("Contact list")) {
						initDisplay(422);
					}

					return;
		    	case Command.BACK:
		    	case Command.CANCEL:
	    			initDisplay(4);
		    		return;
		    	}
			    return;

		    // Memory and log menus have only Back, which returns to the advanced menu.
		    case 83: /* Memory/net usage */
		    	switch (command.getCommandType()) {
	    		case Command.BACK:
		    	case Command.CANCEL:
	    			initDisplay(8);
		    		return;
		    	}
		    	return;

		    case 82: /* Log */
		    	switch (command.getCommandType()) {
	    		case Command.BACK:
		    	case Command.CANCEL:
	    			initDisplay(8);
		    		return;
		    	}
			    return;
			}
	    }
	}

	/**
	 * Switches between offline (0), private (1) and public (2) tracking,
	 * starting and stopping the location threads as needed.
	 *
	 * @param newTrackingMode
	 */
	protected final void setTrackingMode(int newTrackingMode) {

		// Transitions: to 0 from 1 or 2 stops all three threads; 2 to 1 stops only the external
		// thread; 0 to 1 starts local and proximity; 0 to 2 starts all three; 1 to 2 adds the
		// external thread. Choosing the current mode again, or any value outside 0 to 2, starts
		// and stops nothing.
		if (newTrackingMode == 0
		    && (monitorState == 2 || monitorState == 1)) {

			/* Stop thread! */
			if (proximityThread != null) {
				/* Stop proximity event listener */
				log.info("Stopping proximity listener...");
				// Each thread is stopped and its field cleared, so a later mode change starts
				// fresh threads.
				proximityThread.stopListening();
				proximityThread = null;
			}
			if (monitorThread != null) {
				monitorThread.stopListening();
				monitorThread = null;
			}
			if (updateThread != null) {
				updateThread.cancel();
				updateThread = null;
			}
		} else if (newTrackingMode == 1){
			/* Set to private. */
			if (monitorState == 2) {
				/* Stop external update thread. */
				if (updateThread != null) {
					// Going from public to private keeps the local and proximity threads and drops
					// only the external one.
					updateThread.cancel();
					updateThread = null;
				}
			} else if (monitorState == 0) {
				/* Start monitoring thread. */
				if (monitorThread != null) {
					// A left-over thread in a field is stopped before a new one is started, so a
					// new thread never runs alongside one still held there.
					monitorThread.stopListening();
					monitorThread = null;
				}

				// The local thread receives this MIDlet, which is the location and proximity
				// listener, so its fixes reach locationUpdated.
				monitorThread = new LocalLocationThread(this);
				monitorThread.start();

				/* Start proximity listener */
				if (proximityThread != null) {
					proximityThread.stopListening();
					proximityThread = null;
				}

				// Started together with the local thread whenever tracking leaves offline.
				proximityThread = new ProximityLocationThread(this);
				proximityThread.start();
			}
		} else if (newTrackingMode == 2) {
			/* Set to public. */
			if (monitorState == 0) {
				/* Start update thread and monitor thread. */
				if (updateThread != null) {
					updateThread.cancel();
					updateThread = null;
				}
				// The interval is multiplied by 1000, e.g. an interval of 30 gives 30000. The
				// thread receives settings and the shared buddies vector.
				updateThread = new ExternalLocationThread(this, 1000 * settings.getInterval(), settings, buddies);
				updateThread.start();

				if (monitorThread != null) {
					monitorThread.stopListening();
					monitorThread = null;
				}

				monitorThread = new LocalLocationThread(this);
				monitorThread.start();

				/* Start proximity listener */
				if (proximityThread != null) {
					proximityThread.stopListening();
					proximityThread = null;
				}

				proximityThread = new ProximityLocationThread(this);
				proximityThread.start();
			} else if (monitorState == 1) {
				/* Start update thread. */
				if (updateThread != null) {
					updateThread.cancel();
					updateThread = null;
				}
				// From private only the external thread is added; the local and proximity threads
				// are already running.
				updateThread = new ExternalLocationThread(this, 1000 * settings.getInterval(), settings, buddies);
				updateThread.start();
			}
		}
		// Set for every value, including ones that matched no branch.
		monitorState = newTrackingMode;
	}

	/* Interface methods */

	/* LocationListener */

	/*
	 * (non-Javadoc)
	 *
	 * @see javax.microedition.location.LocationListener#locationUpdated(javax.microedition.location.LocationProvider,
	 *      javax.microedition.location.Location)
	 */
	public void locationUpdated(LocationProvider provider, final Location location) {

		// Invalid locations are ignored completely: no text, icon or screen changes.
		if (location.isValid()) {
			// The location parameter hides the field of the same name, so the field is written as
			// this.location.
			QualifiedCoordinates coords = location.getQualifiedCoordinates();
			double latitude = coords.getLatitude();
			double longitude = coords.getLongitude();
			// Horizontal accuracy is stored in settings next to the coordinates.
			double accuracy = location.getQualifiedCoordinates().getHorizontalAccuracy();
			String coordinatesString = null;

			// A valid fix with NaN coordinates keeps the previous fix, and its row text is put in
			// parentheses to mark that it is not new.
			if (Double.isNaN(latitude) || Double.isNaN(longitude)) {
				log.info("Loc is valid, but lat. or long. is NaN.");

				// The landmark name is shown when the last stored fix is under 50 metres from the
				// proximity coordinates, e.g. 30 metres gives "(Home)" for a landmark named Home.
				if (proximityName != null && proximityCoordinates != null && this.location != null && this.location.getQualifiedCoordinates().distance(proximityCoordinates) < 50) {
					coordinatesString = "(" + proximityName + ")"; //$NON-NLS-1$//$NON-NLS-2$
				} else {
					// Otherwise the coordinates last stored in settings are shown in parentheses.
					coordinatesString = "(" + LocationFormatter.formatCoordinates(settings.getLatitude(), settings.getLongitude()) + ")"; //$NON-NLS-1$//$NON-NLS-2$
				}
			} else {
				// Only a fix with real coordinates replaces the stored location and updates
				// settings.
				this.location = location;
				settings.setLatitude(latitude);
				settings.setLongitude(longitude);
				settings.setAccuracy(accuracy);

				// Uses the new fix's own coordinates, with the same 50-metre limit as above, and
				// no parentheses.
				if (proximityName != null && proximityCoordinates != null && coords.distance(proximityCoordinates) < 50) {
					coordinatesString = proximityName;
				} else {
					coordinatesString = LocationFormatter.formatCoordinates(settings.getLatitude(), settings.getLongitude());
				}
			}

			// Written to the cached main menu row whichever screen is current.
			locationItem.setText(coordinatesString);
			// The icon follows the provider state reported with this fix: the satellite icon when
			// available, satellite-off otherwise.
			switch (provider.getState()) {
			case LocationProvider.AVAILABLE:
				locationItem.setIcon(satelliteIcon);
				break;
			case LocationProvider.TEMPORARILY_UNAVAILABLE:
				locationItem.setIcon(loadImage("/icon_satellite_off.png"));
				break;
			case LocationProvider.OUT_OF_SERVICE:
				locationItem.setIcon(loadImage("/icon_satellite_off.png"));
				break;
			}

			/* Repaint the display if this is the current one. */
			if (listDisplay == currentDisplayable) {
				// Only the visible screen is refreshed: the main menu is repainted, the location
				// details screen gets the new fix and row, and a map is recentred on
				// this.location.
				listDisplay.repaint();
			} else if (currentDisplayable instanceof LocationDetailsScreen) {
			    ((LocationDetailsScreen) currentDisplayable).refreshItems(this.location, locationItem);
			} else if (currentDisplayable instanceof MapScreen && this.location != null) {
			    ((MapScreen) currentDisplayable).recenter(this.location.getQualifiedCoordinates().getLatitude(), this.location.getQualifiedCoordinates().getLongitude());
			}
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see javax.microedition.location.LocationListener#providerStateChanged(javax.microedition.location.LocationProvider,
	 *      int)
	 */
	public void providerStateChanged(LocationProvider provider, int newState) {
		// Only the two unavailable states change the icon; AVAILABLE just logs, and the satellite
		// icon comes back with the next valid fix.
		switch (newState) {
		case LocationProvider.AVAILABLE:
			log.info("Provider state: AVAILABLE.");
			break;
		case LocationProvider.TEMPORARILY_UNAVAILABLE:
			log.info("Provider state: TEMPORARILY UNAVAILABLE.");
			// The off icon is loaded again from its resource at each state change.
			locationItem.setIcon(loadImage("/icon_satellite_off.png"));
			break;
		case LocationProvider.OUT_OF_SERVICE:
			log.info("Provider state: OUT OF SERVICE.");
			locationItem.setIcon(loadImage("/icon_satellite_off.png"));
			break;
		default:
			// Any other state value is logged as a warning and changes nothing.
			log.warn("Provider state: Unknown! State=[" + newState + "]");

		}

		// The main menu is repainted only when it is the screen being shown.
		if (listDisplay == currentDisplayable) {
			listDisplay.repaint();
		}
	}

	/* ProximityListener */

	/*
	 * (non-Javadoc)
	 *
	 * @see javax.microedition.location.ProximityListener#proximityEvent(javax.microedition.location.Coordinates,
	 *      javax.microedition.location.Location)
	 */
	public void proximityEvent(Coordinates coordinates, Location location) {
	    // The location API removes a proximity registration once its event is delivered, so this
	    // handler registers the same coordinates again.
	    log.info("Proximity event");

	    // With tracking offline, proximityThread is null and the event is ignored.
	    if (proximityThread != null) {
    	    // Takes the same lock that landmark add and remove take while replacing the thread, so
    	    // this event uses a consistent thread.
    	    synchronized (proximityThread) {
    			// The name comes from the proximity thread's landmark lookup for these
    			// coordinates; locationUpdated uses it.
    			proximityName = proximityThread.findLandmarkName(coordinates);
    			proximityCoordinates = coordinates;

    			/* Add new proximity listener. */
    			try {
    				// The radius is 50 metres, matching the distance locationUpdated uses to show
    				// the landmark name.
    				LocationProvider.addProximityListener(this, coordinates, 50f);
    			} catch (LocationException e) {
    			    log.logException("LocationException while adding proximity listener.", e);
    			}
    	    }
	    }
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see javax.microedition.location.ProximityListener#monitoringStateChanged(boolean)
	 */
	public void monitoringStateChanged(boolean isMonitoringActive) {
	    // Only logs the change.
	    log.info("monitoringStateChanged(" + isMonitoringActive + ")");
	}

    /**
     * Handles the location part of a external response.
     *
     */
    public final void handleLocationResponse(LocationResults results) {

        /* Show error if any. */
        if (results.getTotal() == -1) {
            /* Server responded with an error so show details. */
            log.error("Error on location information.");

            // A total of -1 marks an error response; the alert title and text are chosen from the
            // index and status.
            String header = null;
            String error = null;
            Alert alert;

            // An index of 1 means the response was too large, and this is checked before any
            // status code.
            if (1 == results.getIndex()) {
                header = "Too big response";
                error = "External server responded with a too big response. Ignoring.";
            } else if ("1".equals(results.getStatus())) {
                // Statuses 1 and 2 are login problems; -1 and -2 are server errors whose message
                // is shown; any other status is reported with its raw code.
                header = "Incorrect login";
                error = "External server responded with 'Incorrect username and/or password'. Check your username and password in the settings menu.";
            } else if ("2".equals(results.getStatus())) {
                header = "Authentication source failed";
                error = "External server responded that authentication source failed. Please try again - this should only be a temporary error.";
            } else if ("-1".equals(results.getStatus())) {
                header = "External error";
                error = "Got an external error code used when an unknown server-side error occurs. Message was ["
                        + results.getError() + "]. See log or website for clues.";
            } else if ("-2".equals(results.getStatus())) {
                header = "External error";
                error = "Got an unspecified external error. Message was ["
                        + results.getError() + "]. See log and web site for clues.";
            } else {
                header = "External error";
                error = "Got an unknown external error code [" + results.getStatus()
                        + "]. Message was ["
                        + results.getError()
                        + "]. See log or website for clues.";
            }

            // The alert is shown over the current screen and returns to it.
            alert = new Alert(header);

            alert.setString(error);
            alert.setType(AlertType.ERROR);

            Display.getDisplay(this).setCurrent(alert, currentDisplayable);
            // Nothing in an error response is merged, so buddies and messages stay as they were.
            return;
        }

        // Only reached for a response whose total is not -1.
        log.info("OK location information arrived.");

        /* Add buddy locations. */
        Vector places = results.getPlaces();
        int index;
        // Locked while merging because the list screens, the external thread and the Remove action
        // share this vector.
        synchronized (buddies) {
            for (int i = 0; i < places.size(); i++) {
                Place place = (Place) places.elementAt(i);

                // Only places that match an existing buddy through indexOf, which uses equals, are
                // merged; others are ignored.
                if ((index = buddies.indexOf(place)) != -1) {
                    Place buddy = (Place) buddies.elementAt(index);
                    // Fields are copied into the existing Place instead of replacing it, so
                    // screens and maps that hold that object see the new values.
                    buddy.setAltitude(place.getAltitude());
                    buddy.setLatitude(place.getLatitude());
                    buddy.setLongitude(place.getLongitude());
                    buddy.setAccuracy(place.getAccuracy());
                    buddy.setDescription(place.getDescription());
                    buddy.setAddress(place.getAddress());
                    buddy.setComment(place.getComment());
                    buddy.setTimestamp(place.getTimestamp());
                    buddy.setEnabled(place.isEnabled());
                }
            }
        }

        // An open buddy details or buddy list screen is rebuilt so it shows the merged data; other
        // screens are left alone.
        if (places.size() > 0) {
            if (currentDisplayable instanceof BuddyDetailsScreen) {
                /* Rebuild the open screen so it shows the updated data. */
                initDisplay(411);
            } else if (currentDisplayable instanceof BuddyListScreen) {
                // The list is rebuilt from the updated vector.
                initDisplay(41);
            }
        }

        /* Add message. */
        Vector messages = results.getMessages();

        // Both locks are taken in the order recentUpdates then buddies.
        synchronized (recentUpdates) {
            synchronized (buddies) {
                for (int i = 0; i < messages.size(); i++) {
                    Message message = (Message) messages.elementAt(i);

                    // Only messages whose sender username is non-empty and matches a buddy are
                    // kept; a probe Place is built from the username for the lookup.
                    if (message.getSenderUsername() != null
                            && !"".equals(message.getSenderUsername())
                            && (index = buddies.indexOf(new Place(message.getSenderUsername()))) != -1) {

                        recentUpdates.addElement(message);
                    }
                }
            }

            /* Keep at most 50 updates. */
            int numStored = recentUpdates.size();
            // Removes from the front until 50 remain, e.g. 53 stored removes the 3 oldest: 53, 52
            // and 51 are each over 50, then 50 stops the loop.
            for (int i = 0; numStored - i > 50; i++) {
                // Index 0 is always the oldest message, because new messages are appended at the
                // end.
                recentUpdates.removeElementAt(0);
            }
        }
    }
}
