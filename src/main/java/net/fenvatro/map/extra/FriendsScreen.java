/*
 * Shows an implicit list: a status row, then a separator, then one row per friend name with an
 * online or offline icon. Friend names live in a vector, stored in settings as a comma-separated
 * string and written back when a friend is added or removed. Locations come from a LocationInfo
 * loader made on the first request and reloaded afterwards. Its onPlacesLoaded callback maps names
 * to markers, rebuilds the rows and hands the loader to the map view. commandAction dispatches on
 * which screen raised the command, and an optional polling thread repeats the location request
 * every refreshInterval.
 */
package net.fenvatro.map.extra;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import com.dalvivik.net.UrlEncoder;

import net.fenvatro.UpdateChecker;
import net.fenvatro.map.LocationInfo;
import net.fenvatro.map.MapCanvas;
import net.fenvatro.map.Marker;
import net.fenvatro.map.PlaceListener;
import net.fenvatro.util.ConnectionListener;
import net.fenvatro.util.HttpFetcher;
import net.fenvatro.util.ImageUtils;
import net.fenvatro.util.Settings;

public final class FriendsScreen extends List implements CommandListener,
			ConnectionListener, PlaceListener {
	private Display display;
	private Displayable previousScreen;
	private MapCanvas mapView;
	/**
	 * Sent with every server request to identify this user.
	 */
	private int userId;
	private Alert removeAlert;
	private String pendingName = null;
	private int selectedIndex;
	/**
	 * The name being added, kept until the add-friend reply arrives in onRequestComplete.
	 */
	public String pendingFriend =null;
	private Command cancelCommand = new Command("Cancel", Command.CANCEL, 0);
	private Command whereCommand = new Command("Where are my friends?", Command.OK, 1);
	private Command paramCommand = new Command("Param", Command.OK, 0);
	private Command setAccountCommand = new Command("Set my username/password", Command.ITEM, 2);
	private Command okCommand = new Command("Ok", Command.OK, 1);
	private Command addFriendCommand = new Command("Add friend", Command.ITEM, 1);
	private Command removeFriendCommand = new Command("Remove friend", Command.ITEM, 1);
	private Form addFriendForm = null;
	private TextField userNameField;
	private TextField passwordField;
	private Settings settings;
	private Form accountForm;
	private Image onlineIcon, offlineIcon;
	public FriendsScreen(Display d, int userId, MapCanvas mapView, Settings settings) {
		super("Friends", List.IMPLICIT);
		this.settings = settings;
		this.display = d;
		// Friends opens from the map; the current screen may still be the phone's command menu.
		this.previousScreen = mapView;
		this.mapView = mapView;
		this.userId = userId;
		// If an icon fails to load, its field stays null and rows are appended without that image.
		try {
			onlineIcon = Image.createImage("/icon.png");
			Image.createImage("/icon_wait.png");
			offlineIcon = Image.createImage("/icon_nothere.png");
		} catch (Exception e) {e.printStackTrace();}
		
		// Row 0 holds the status text and row 1 a separator. headerCount counts them, so a list
		// index minus headerCount gives a friend index.
		append("", null);
		headerCount++;
		append("------------", null);
		headerCount++;
		// With nothing stored, the list starts with a single default friend.
		loadFriends(settings.getString("friends", "demofriend"));
		display.setCurrent(this);
		addCommand(cancelCommand);
		
		addCommand(addFriendCommand);
		addCommand(removeFriendCommand);
		addCommand(setAccountCommand);
		addCommand(paramCommand);
		addCommand(whereCommand);
		setCommandListener(this);
		setStatus("NEED UPDATE");
		this.autoUpdate = settings.getBoolean("autoUpdate", false);
		// updateRate is stored in seconds, e.g. 60 becomes 60000 ms.
		this.refreshInterval = settings.getInt("updateRate", 60) * 1000;
		if (this.autoUpdate) startPolling();
	}

	private int headerCount;
	private Vector friends = new Vector();
	/**
	 * Marker per friend name from the latest location reply; the table is replaced on each load,
	 * so friends missing from it show as offline.
	 */
	private Hashtable markersByName = new Hashtable();
	
	private void loadFriends(String friendsString) {
		// Splits on commas, e.g. 'ann,bob' yields 'ann' and 'bob'. A null or empty string adds
		// nobody, and a trailing comma adds no empty name.
		if (friendsString != null && friendsString.length() > 0) {
			int p1 =0,p2=0;
			do {
				p2 = friendsString.indexOf(',', p1);
				if (p2 == -1) p2 = friendsString.length();
				System.out.println(p1+" "+ p2);
				String s = friendsString.substring(p1, p2);	
				friends.addElement(s);
				
				p1 = p2 +1;
			} while(p1 < friendsString.length());
		}
		rebuildList();
	}
	/**
	 * Inverse of loadFriends: names joined by commas in list order.
	 */
	private String serializeFriends() {
		StringBuffer b = new StringBuffer();
		for (int i=0; i<friends.size(); i++) {
			if (i != 0) b.append(',');
			b.append((String)friends.elementAt(i));
		}
		return b.toString();
	}
	private boolean autoUpdate = false;
	private LocationInfo loader = null;
	public void onPlacesLoaded(LocationInfo loader) {
		if (loader != this.loader) return; // the listeners hear every layer read
		markersByName = new Hashtable();
		for (int i=0; i<loader.getMarkers().size(); i++) {
			Marker m = (Marker)loader.getMarkers().elementAt(i);
			// check for inclussion in the friends list
			boolean found = false;
			for (int j=0; j<friends.size() && !found; j++) {
				if (m.name.equals(friends.elementAt(j)))
					found = true;
			}
			// Names the server reports that are not yet listed are appended to the friends vector.
			if (!found) friends.addElement(m.name); 
			markersByName.put(m.name, m);
		}
		rebuildList();
		setStatus("updated...");
		// The map view receives the same loader so it can show the friends' positions.
		mapView.setRoute(loader, false);
	};
	private Marker getFriendMarker(int index) {
		String name = (String)friends.elementAt(index);
		// Null when the friend had no marker in the last reply.
		return (Marker)markersByName.get(name);
	}
	/**
	 * Overwrites row 0.
	 */
	private void setStatus(String status) {
		set(0, "Status:"+status, null);
	}
	private void sendLocation() {
		System.out.println("Sending location...\nIt will automatically display also your last five locations");
		String url = "http://maps.example/locateMe.php?showLastLocations=true&id=" +userId +
			"&lon=!lon!&lat=!lat!";
		// Later requests reuse the same loader, so the identity check in onPlacesLoaded keeps
		// accepting its results and the listener is added only once.
		if (loader != null) {
			loader.reload(url, mapView);
			return;
		}
		loader = LocationInfo.create(null, url, null, mapView);
		loader.addListener(this); 
		loader.title = "Friends";
	}
	private Form paramForm;
	public void commandAction(Command c, Displayable d) {
		System.out.println(c + " " + d );
		if (d == this) {
			if (c == setAccountCommand) {
				accountForm = new Form("Account parameters");
				accountForm.append("Set your username password, or create a new one if not done yet...");
				accountForm.append(this.userNameField = new TextField("userName:", settings.getString("username", null), 30, TextField.ANY));
				accountForm.append(this.passwordField = new TextField("password:", settings.getString("password", null), 30, TextField.PASSWORD));
				accountForm.addCommand(this.cancelCommand);
				accountForm.addCommand(this.okCommand);
				accountForm.setCommandListener(this);
				display.setCurrent(accountForm);
				return;
			}
			if (c == addFriendCommand) {
				addFriendForm = new Form("Add friend");
				addFriendForm.append("Enter you're friend nickname");
				addFriendForm.append(new TextField(null,null, 30, TextField.ANY));
				addFriendForm.addCommand(okCommand);
				addFriendForm.addCommand(cancelCommand);
				display.setCurrent(addFriendForm);
				addFriendForm.setCommandListener(this);
			} else if (c== removeFriendCommand) {
				selectedIndex = getSelectedIndex();
				// Only friend rows can be removed; header rows are ignored.
				if (selectedIndex >= headerCount)  {
					pendingName = (String)friends.elementAt(selectedIndex-headerCount);
					// ask for confirmation before removing the friend
					removeAlert = new Alert("Remove Friend", "Remove "+pendingName+" ?", null, AlertType.CONFIRMATION);
					removeAlert.addCommand(cancelCommand);
					removeAlert.addCommand(okCommand);
					removeAlert.setCommandListener(this);
					display.setCurrent(removeAlert);
				}
			} else if (c == whereCommand) {
				// send immediately and reload
				setStatus("Requesting friends location...");
				sendLocation();
			} else if (c == paramCommand) {
				// Built once and reused, so later opens show the choices as last left rather than
				// re-reading settings.
				if (paramForm == null) {
					paramForm = new Form("Param");
					String[] autoItems = {"automatic"};
					
					ChoiceGroup cg = new ChoiceGroup("Synchro", ChoiceGroup.MULTIPLE, autoItems, null);
					if (autoUpdate) {
						cg.setSelectedIndex(0, true);
					}
					paramForm.append(cg);
					String[] rateItems = {"10 sec", "30 sec", "1 min", "10 min"};
					cg = new ChoiceGroup("Rate", ChoiceGroup.EXCLUSIVE, rateItems, null);
					// Maps the stored interval back to a rate choice, e.g. 30000 ms selects '30
					// sec'; any interval not listed falls back to '1 min'.
					int ri = 2;
					switch (refreshInterval/1000) {
						case 10: ri = 0; break;
						case 30: ri = 1; break;
						case 60: ri = 2; break;
						case 600: ri = 3; break;
					}
					cg.setSelectedIndex(ri, true);
					paramForm.append(cg);
					paramForm.addCommand(okCommand);
					paramForm.addCommand(cancelCommand);
					paramForm.setCommandListener(this);
					
				}
				display.setCurrent(paramForm);
			} else if (c== cancelCommand) {
				display.setCurrent(previousScreen);
			} else if (c== SELECT_COMMAND) {
				selectedIndex = getSelectedIndex();
				// Selecting the status row requests locations; selecting a friend with a known
				// marker centres the map there and shows it.
				if (selectedIndex == 0) {
					// send location
					setStatus("Requesting friends location...");
					sendLocation();
				} else if (selectedIndex >= headerCount)  {
					Marker m = getFriendMarker(selectedIndex-headerCount);
					if (m != null) {
						mapView.gotoPosition(m);
						display.setCurrent(mapView);
					}
				}
			}
		} else if (d == paramForm) {
			if (c == okCommand) {
				// The chosen index goes through the same rate table, e.g. choice 3 gives 600, kept
				// in ms in refreshInterval and in seconds in settings.
				int newRate = ((ChoiceGroup)paramForm.get(1)).getSelectedIndex();
				int[] r = {10,30,60,600};
				refreshInterval = r[newRate] * 1000;
				ChoiceGroup cg = (ChoiceGroup)paramForm.get(0);
				// A ticked box starts polling (nothing happens if it is already on); unticking
				// only clears the flag.
				if (cg.isSelected(0)) {
					startPolling();
				} else {
					stopPolling();
				}
				settings.setInt("updateRate", r[newRate]);
				settings.setBoolean("autoUpdate", cg.isSelected(0));
			} 
			display.setCurrent(this);
		} else if (d == accountForm) {
			if (c == cancelCommand) {
				display.setCurrent(this);
				return;
			}
			// Username and password are trimmed, then saved to settings.
			String un = userNameField.getString().trim();
			String pw = passwordField.getString().trim();
			System.out.println("Username:" + un);
			settings.setString("username", un);
			settings.setString("password", pw);
			String url = "http://maps.example/register.php?id=" +userId + 
				"&username="+un+"&password="+pw;
			UpdateChecker registrationAlert = new UpdateChecker(display, settings, "Registering to the server\nPlease wait.....");
			display.setCurrent(registrationAlert);
		} else if (d == this.removeAlert) {
			if (c == okCommand) {
				selectedIndex = getSelectedIndex();
				// Uses the list's current selection, so the row removed is the one still selected
				// when OK is pressed; the friend entry sits headerCount below it.
				if (selectedIndex >= headerCount)  {
					delete(selectedIndex);
					friends.removeElementAt(selectedIndex-headerCount);
					settings.setString("friends", serializeFriends());
					rebuildList();
				}
			}
			display.setCurrent(this);
		} else if (d == addFriendForm) {
			if (c == okCommand) {
				// Item 1 is the text field; item 0 is the prompt.
				String friendName = ((TextField)addFriendForm.get(1)).getString();
				pendingFriend = friendName;
				String url = "http://maps.example/addFriend.php?id=" + userId+
					"&name="+UrlEncoder.encode(friendName);
				// The outcome comes back through this screen's ConnectionListener methods, and the
				// form stays shown meanwhile.
				HttpFetcher fetcher = new HttpFetcher(url);
				fetcher.listener = this;
				fetcher.start();
				setStatus("Checking with server....\n");
				return;
			}
			display.setCurrent(this);
			return;
		}
	}
	private void rebuildList() {

		// Keeps only the header rows, then appends friends in vector order, so row i+headerCount
		// is friend i.
		while (size() > headerCount) {
			delete(size()-1);
		}
		for (int i=0; i<friends.size(); i++) {
			Marker m = (Marker)markersByName.get(friends.elementAt(i));
			String info = (String)friends.elementAt(i);
			Image img = offlineIcon;
			if (m != null) {
				img = onlineIcon;
				// Friends with a marker show its description after the name.
				info += " "+m.description;
			}
			append(info, img);
		}
	}
	public boolean polling = false;
	private Thread poller;
	private void startPolling() {
		if (polling) return;
		// The flag is set before the thread starts, so a second call returns early.
		polling = true;
		poller = new Thread(new Runnable() {
			public final void run() {
				// Each thread also checks that it is still the current poller, so a thread left
				// from an earlier stop and start exits instead of running beside the new one.
				while (polling && poller == Thread.currentThread()) {
					pollFriends(FriendsScreen.this);
					try {
						// refreshInterval is read on every cycle, so a new rate applies after the
						// current sleep; a stop also takes effect only then.
						Thread.sleep(refreshInterval);
					} catch (InterruptedException e) {e.printStackTrace();}
				}
			}
		});
		poller.start();
	}
	
	/**
	 * Static, so every instance shares it; in milliseconds.
	 */
	public static int refreshInterval = 10000;
	private void stopPolling() {
		polling = false;
	}

	public final boolean onStreamReceived(InputStream is) {
		return true;
	}
	public final void onRequestComplete(HttpFetcher loader) {
		String s = loader.response.toString();
		System.out.println("Loaded..."+s);
		int p = s.indexOf(':');
		// Everything up to the first ':' is dropped, e.g. 'result:OK' becomes 'OK' and adds
		// pendingFriend. Any other reply is shown in an error alert that returns to this list.
		if (p != -1) s = s.substring(p + 1);
		if (s.startsWith("OK")) {
			friends.addElement(pendingFriend);
			settings.setString("friends", serializeFriends());
			rebuildList();
		} else {
			Alert a = new Alert("Error", s, null, AlertType.ERROR);
			a.setTimeout(Alert.FOREVER);
			display.setCurrent(a, this);
		}
		// The status row shows the reply text.
		setStatus(s); 
	}
	public final boolean onLineRead(String s) {
		if (ImageUtils.debug) System.out.println("Reding line:"+s);
		return true;
	}
	public final void onRequestError(int err) {
		setStatus("Error...."+err+"\nSorry. May be retry later...");
	}
	public final void onPlacesUpdated(LocationInfo loader) {
	}

	public static void pollFriends(FriendsScreen fs) {
		// Each poll sends the location request, which also refreshes the friends' markers.
		fs.sendLocation();
	}
}
