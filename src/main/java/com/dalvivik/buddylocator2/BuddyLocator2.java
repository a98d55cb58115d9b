/*
 * Runs the buddy-locator MIDlet. It opens the buddy store, loads settings and buddies, and drives
 * two workers: a local Tracker for the device's own position, and a PositionProvider that
 * exchanges positions with a server. setStatus moves between status 0 (all stopped), 1 (tracker
 * only) and 2 (tracker plus provider thread). startTracker and the listener callbacks call back
 * into setStatus. Each tracker gets both this object and the provider as listeners, so every fix
 * updates the display and also reaches the provider. The buddies Vector is shared with the
 * provider and the GUI; addBuddy, removeBuddy, getBuddies and the response merge lock it.
 */
package com.dalvivik.buddylocator2;

import com.dalvivik.buddylocator2.tracker.ProviderEvent;
import com.dalvivik.buddylocator2.tracker.Tracker;
import com.dalvivik.buddylocator2.tracker.TrackerListener;
import com.dalvivik.buddylocator2.tracker.providers.SimulationTracker;
import com.dalvivik.buddylocator2.remote.PositionProvider;
import com.dalvivik.buddylocator2.remote.ServerResponse;
import com.dalvivik.buddylocator2.store.BuddyStore;
import com.dalvivik.logger.impl.Logger;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;

public class BuddyLocator2 extends BuddyLocatorGUI implements TrackerListener {
	private static final Logger log = new Logger(BuddyLocator2.class.getName(), 0);
	
	/**
	 * Status (0, 1 or 2) last accepted by setStatus, compared with each new request to decide what
	 * to start or stop.
	 */
	private int state;
	private BuddyStore buddyStore;
	private Vector buddies;
	private Settings settings;
	private Tracker tracker;
	private PositionProvider positionProvider;
	private Thread trackingThread;
	protected static boolean initialized = false;

	
	public static int netUsage = 0;

	/**
	 * True until the first startApp ends; later calls, which follow pauseApp, reopen the store
	 * instead of running initApp again.
	 */
	private boolean firstRun = true;
	
	private static boolean smsSupported;
    private static boolean smsResolved;
	
	
	private static boolean bluetoothSupported;
    private static boolean bluetoothResolved;
    
    /**
     * Bluetooth service URL, read from settings in initApp and replaced by openService; getUrl
     * hands it out.
     */
    private static String url;
	
	public void startApp() {
		log.debug("startApp()");
		if (firstRun) {
	 		initApp();
		} else {
			// Resumed. 
			buddyStore.open();
			// The store is reopened because pauseApp closed it; initApp is skipped, so the
			// settings and buddies loaded on first start are kept.
			showMainMenu();
		}
		
		// Warns only on first start, and only when there is neither a location API version
		// property nor the Bluetooth class.
		if (firstRun && System.getProperty("microedition.location.version") == null && (isBluetoothAvailable() == false)) {
			showAlert("GPS not supported", "This device does not seem to support GPS using Java. Application will not run as intended.", AlertType.WARNING, true);
		}
		
		firstRun = false;
		log.debug("startApp() done.");
	}
	
	protected void pauseApp() {
		log.debug("pauseApp()");
		// Buddies are written before closing, because the store stays closed until startApp
		// reopens it.
		buddyStore.saveBuddies(buddies);
		buddyStore.close();
	}
	
	protected void destroyApp(boolean unconditional) {
		log.debug("destroyApp("+unconditional+")");
		buddyStore.saveBuddies(buddies);
		buddyStore.close();
		// Stop positionProvider
		if (this.positionProvider != null) {
			// Stop the provider loop, interrupt its thread, then drop both references.
			positionProvider.stop();
			if (trackingThread != null) {
				trackingThread.interrupt();
				trackingThread = null;
			}
			positionProvider = null;
		}
		// Stop tracker
		if (this.tracker != null) {
			this.tracker.stop();
			this.tracker = null;
		}
	}

	
	public final void exit() {
		// Clears the screen and frees resources before signalling the platform; notifyDestroyed
		// does not call destroyApp itself.
		getDisplay().setCurrent(null);
		destroyApp(true);
		notifyDestroyed();
	}


	/**
	 * Prepare the Application
	 */
	private void initApp() {
		log.debug("initApp()");
		state = 0;
		initialized = false;
		
		showSplash();
		
		// Read Known Buddies
		buddyStore = new BuddyStore();
		this.buddyStore.open();
		// Settings and buddies come from the same store, so it must be open first.
		settings = buddyStore.getSettings();
		buddies = buddyStore.getBuddies();
		
		Vector queuedLocations = new Vector();
		this.url = settings.getServiceUrl();
		
		// Built here but not started; setStatus(2) runs it on its own thread once an email and
		// password exist.
		positionProvider = new PositionProvider(this, false);
		log.info("JSR 82 support:" + isBluetoothAvailable());
		log.info("microedition.location.version:" + System.getProperty("microedition.location.version"));
	}
	
	// ---------------- GUI Listener ---------------- //

	
	protected final int setStatus(int status) {
		// Returns -1 unless startTracker reports another status (1 for tracking mode 2).
		int newState = -1;
		// Example: from status 0, a request for 2 with location method 1 starts a tracker (-1).
		// With credentials set, it then runs the provider thread, records status 2 and returns -1.
		// If the tracker fails, startTracker has already reset to 0 and this request is dropped.
		switch (status) {
		case 0:
			stopTracker();
			stopPositionProvider();
			break;

		case 1:
			if (this.state == 2) {
				stopPositionProvider();
			}
			if (this.state == 0) {
				newState = startTracker();
			}
			break;

		case 2:
			if (this.state == 0) {
				newState = startTracker();
			}
			// Skipped when already in status 2, so a repeated request does not restart the
			// provider, and skipped when the tracker failed to start.
			if (this.state != 2 && newState != 0) {
				// Stop PositionProvider
				if (this.positionProvider.isRunning()) {
					synchronized (this.positionProvider) {
						this.positionProvider.stop();
					}
				}
				// Start PositionProvider
				if (settings.getEmail() != null && !"".equals(settings.getEmail()) && settings.getPassword() != null && !"".equals(settings.getPassword())) {
					synchronized (positionProvider) {
						positionProvider.setUsername(settings.getEmail());
						positionProvider.setPassword(settings.getPassword());
						positionProvider.setServerHost(settings.getServerHost());
						positionProvider.setServerPort(settings.getServerPort());
						positionProvider.setUpdateInterval(settings.getUpdateInterval());
						
						this.positionProvider.setBuddies(this.buddies);
						this.trackingThread = new Thread(this.positionProvider);
						this.trackingThread.start();
					}
				} else {
					showAlert("Missing login data", "Fill in both username and password in the settings to log in.", AlertType.ERROR, true);
				}
			}
			break;
		}
		if (newState == 0) {
			// Tracking failed to start: startTracker has already set status 0.
			return -1;
		}
		
		// Only a request that gets this far is passed to the GUI and stored.
		super.setStatus(status);
		this.state = status;
		return newState;
	}

	protected final void sendLog() {
		// Runs LogSender on a separate thread with the log history and the user's email.
		new Thread(new LogSender(this, log.getHistory(), this.settings.getEmail())).start();
	}

	public static boolean isBluetoothAvailable() {
		if (!bluetoothResolved) {
			try {
				// Marked resolved before the probe, so the class lookup runs at most once whatever
				// its outcome.
				bluetoothResolved = true;
				Class.forName("javax.bluetooth.LocalDevice");
				bluetoothSupported = true;
			} catch (ClassNotFoundException e) {
				bluetoothSupported = false;
			}
		}
		return bluetoothSupported;
	}
	
	/**
	 * Same once-only probe as isBluetoothAvailable, for the wireless messaging TextMessage class.
	 */
	public static boolean isSmsAvailable() {
		if (!smsResolved) {
			try {
				smsResolved = true;
				Class.forName("javax.wireless.messaging.TextMessage");
				smsSupported = true;
			} catch (ClassNotFoundException e) {
				smsSupported = false;
			}
		}
		return smsSupported;
	}


	protected final Settings getSettings() {
		return this.settings;
	}

	
	// ---------------- Actions ---------------- //
	
	private int startTracker() {
		// Any earlier tracker is stopped first, so restarting never leaves the old one running
		// from this field.
		stopTracker();

		// Mode 1 loads a Tracker by class name, mode 2 starts none and returns 1, any other mode
		// runs SimulationTracker. A tracker that fails to start returns 0.
		switch (settings.getLocationMethod()) {
		case 1:
			// tracker class is loaded by name
			Class trackerClass = null;
			try {
				// Loaded by name, so the class is resolved only when this method is chosen; a
				// missing class lands in the catch like any other start failure.
				trackerClass = Class.forName("com.dalvivik.buddylocator2.tracker.providers.LocationApiTracker");
				this.tracker = (Tracker)trackerClass.newInstance(); 

				synchronized (this.tracker) {
					// Listeners are set under the tracker's lock before its thread starts, so the
					// first event already reaches both the GUI and the provider.
					this.tracker.setListeners(new TrackerListener[] { this, this.positionProvider });
					new Thread(tracker).start();
				}
			} catch (Exception e) {
				log.logException("Unable to start tracking.", e);
				showAlert("Unable to start tracking", "See application log for details.", AlertType.ERROR, true);
				// Re-enters setStatus while the outer call is still running; the 0 returned tells
				// the outer call to keep this status.
				setStatus(0);
				return 0;
			}
			break;
		case 2:
			// No tracker is started for this method; the 1 returned counts as success in
			// setStatus.
			return 1;

		default:
			// Simulation
			try {
				showAlert("Simulation mode", "Running in simulation mode, no real data received.", AlertType.INFO, false);
				this.tracker = new SimulationTracker();
				synchronized (this.tracker) {
					this.tracker.setListeners(new TrackerListener[] { this, this.positionProvider });
					new Thread(tracker).start();
				}
			} catch (Exception e) {
				showAlert("Unable to start tracking", "See application log for details.", AlertType.ERROR, true);
				log.logException("Unable to start tracking.", e);
				setStatus(0);
				return 0;
			}
			break;
		}
		return -1;
	}

	protected final void openService(final String url) {
		Class trackerClass;
		try {
			// Loaded by name like the location-API tracker; the URL is saved to settings only
			// after the class has been instantiated.
			trackerClass = Class.forName("com.dalvivik.buddylocator2.tracker.providers.BluetoothNmeaTracker");

			this.tracker = (Tracker)trackerClass.newInstance();
			settings.setServiceUrl(url);

			this.tracker.setUrl(url);
			this.tracker.setReconnectOnEof(new Boolean(settings.isReconnectOnEof()));
			this.url = url;
			
			synchronized (tracker) {
				tracker.setListeners(new TrackerListener[] { this, positionProvider });
				new Thread(tracker).start();
			}
		} catch (Exception e) {
			log.logException("Unable to start tracking." + " Cls:"+e.getClass()+",msg:"+e.getMessage()+",url:"+url, e);
			showAlert("Unable to start tracking", "See application log for details.", AlertType.ERROR, true);
		}
	}
	
	private void stopTracker() {
		if (this.tracker != null) {
			// Stopping happens under the same lock used while listeners are installed, so the two
			// cannot interleave.
			synchronized (this.tracker) {
				tracker.stop();
				this.tracker = null;
			}
		}
	}

	private void stopPositionProvider() {
		// The provider object is kept for the next start; only its run is stopped and its thread
		// dropped.
		this.positionProvider.stop();
		if (this.trackingThread != null) {
			this.trackingThread.interrupt();
			this.trackingThread = null;
		}
	}

	public static boolean isInitialized() {
		return initialized;
	}
	
	public static String getUrl() {
		// An empty URL and the literal text "null" both count as no URL.
		if ("".equals(url) || "null".equals(url)) {
			return null;
		}
		return url;
	}

	// --- Listener for Location Data --- //

	public final void onServerResponse(final ServerResponse response) {
		// Status -1 is an error. Codes 11 and 8 drop to status 1, which stops the provider but
		// keeps the tracker. Other codes are ignored.
		if (response.getStatus() == -1) {
			switch (response.getErrorCode()) {
			case 11:
				showAlert("Incorrect login", "External server responded with 'Incorrect username and/or password'. Check your username and password in your details.", AlertType.ERROR, true);
				setStatus(1);
				break;
			case 8:
				showAlert("Server problems", "Unable to communicate with external server. Please retry in a little while.", AlertType.ERROR, true);
				setStatus(1);
				return;
			}
		} else if (response.getStatus() == 1) {
			log.info("OK location information arrived.");
			
			Vector buddyVector = response.getBuddies();
			if (buddyVector != null) {
				synchronized (this.buddies) {
					// UPDATE KNOWN INFO
					for (int i = 0; i < buddyVector.size(); i++) {
						// fetch new info
						Buddy newInfo = (Buddy) buddyVector.elementAt(i);
						// Matching uses Vector.indexOf, which relies on Buddy.equals. Buddies not
						// already in the list are ignored, never added.
						int index = this.buddies.indexOf(newInfo);
						if (index != -1) {
							// update info of known buddy
							Buddy oldInfo = (Buddy) this.buddies.elementAt(index);

							oldInfo.setLatitude(newInfo.getLatitude());
							oldInfo.setLongitude(newInfo.getLongitude());
							oldInfo.setAltitude(newInfo.getAltitude());
							oldInfo.setAccuracy(newInfo.getAccuracy());
							oldInfo.setSpeed(newInfo.getSpeed());
							oldInfo.setCourse(newInfo.getCourse());
							oldInfo.setTimestamp(newInfo.getTimestamp());

							oldInfo.setAddress(newInfo.getAddress());
						}
					}
				}
				// Views refresh whenever the response carried at least one buddy, even if none
				// matched.
				if (buddyVector.size() > 0) {
					refreshViews();
				}

			}

		}
	}

	public final void onProviderEvent(final ProviderEvent event) {
		// The latest own position is kept in the settings.
		settings.setLatitude(event.getLatitude());
		settings.setLongitude(event.getLongitude());
		
		log.debug(event.toString());
		updateLocationDisplay(true);
	}

	public final void onProviderStateChanged(final int state) {
		switch (state) {
		case 1:
			log.info("Provider state: AVAILABLE.");
			updateLocationDisplay(true);
			break;
		// Out of service and search failed (12) both stop everything through setStatus(0) before
		// alerting.
		case 3:
			log.info("Provider state: OUT OF SERVICE.");
			updateLocationDisplay(false);
			setStatus(0);
			showAlert("Tracking failed", "Failed during tracking. Please try again. See log for clues.", AlertType.ERROR, true);
			updateLocationDisplay(false);
			break;
		case 10:
			// nothing to do
			break;

		case 2:
			updateLocationDisplay(false);
			break;
		case 11:
			log.info("Provider state: SEARCH STOPPED.");
			updateLocationDisplay(false);
			break;
		case 12:
			log.info("Provider state: SEARCH FAILED.");
			updateLocationDisplay(false);
			setStatus(0);
			showAlert("Tracking failed", "Failed during tracking. Please try again. See log for clues.", AlertType.ERROR, true);
			break;

		default:
			log.warn("Provider state: Unknown! State=[" + state + "]");
			break;
		}
	}

	/** Contact Management */

	protected final Buddy[] getBuddies() {
		Buddy[] extractedBuddies = null;
		synchronized (this.buddies) {
			// Copied under the lock into a new array, so callers can iterate while responses
			// change the Vector; the Buddy objects themselves are shared.
			extractedBuddies = new Buddy[buddies.size()];
			buddies.copyInto(extractedBuddies);
		}
		return extractedBuddies;
	}

	protected final void addBuddy(final String phoneNumber) {
		synchronized (this.buddies) {
			// The phone number doubles as the name. The provider is handed the updated Vector at
			// once so it sees the new buddy.
			this.buddies.addElement(new Buddy(phoneNumber, phoneNumber));
			if (this.positionProvider != null) {
				synchronized (this.positionProvider) {
					positionProvider.setBuddies(this.buddies);
				}
			}
		}
	}

	protected final void removeBuddy(final Buddy buddy) {
		synchronized (this.buddies) {
			this.buddies.removeElement(buddy);
			if (this.buddyStore != null) {
				// Removed from the store as well as from memory.
				this.buddyStore.removeBuddy(buddy);
			}
		}
	}

	protected final void saveDetails() {
		// Copies login and server settings into the provider without stopping or starting it.
		if (this.positionProvider != null) {
			synchronized (this.positionProvider) {
				this.positionProvider.setUsername(this.settings.getEmail());
				this.positionProvider.setPassword(this.settings.getPassword());
				this.positionProvider.setServerHost(this.settings.getServerHost());
				this.positionProvider.setServerPort(this.settings.getServerPort());
				this.positionProvider.setUpdateInterval(this.settings.getUpdateInterval());
			}
		}
	}

}
