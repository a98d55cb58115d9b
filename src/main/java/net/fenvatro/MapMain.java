/*
 * Runs the map application as a MIDlet: startApp loads saved places and settings once, builds the
 * map canvas and its commands, and restores the last view. commandAction then routes menu commands
 * by comparing the displayable and command with the forms, lists and commands held in fields.
 * Search and directions send a request through HttpFetcher with this object as listener, and
 * onStreamReceived turns the XML reply into markers, a results list, a route path and segments.
 * Places are kept both in placesVector, which the canvas draws as overlays, and in a record store
 * that savePlace and deletePlace update alongside it.
 */
package net.fenvatro;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

import com.dalvivik.net.UrlEncoder;
import com.dalvivik.string.StringSplitter;

import net.fenvatro.map.LocationInfo;
import net.fenvatro.map.MapCanvas;
import net.fenvatro.map.Marker;
import net.fenvatro.map.RouteSegment;
import net.fenvatro.map.TileImage;
import net.fenvatro.map.extra.FlagHolder;
import net.fenvatro.map.extra.FriendsScreen;
import net.fenvatro.map.extra.PhotoItem;
import net.fenvatro.map.extra.SegmentScreen;
import net.fenvatro.map.extra.SnapshotCanvas;
import net.fenvatro.map.tools.GpsDisplay;
import net.fenvatro.map.tools.SatelliteList;
import net.fenvatro.map.tools.TrackManager;
import net.fenvatro.util.ConnectionListener;
import net.fenvatro.util.FriendForm;
import net.fenvatro.util.HttpFetcher;
import net.fenvatro.util.ImageUtils;
import net.fenvatro.util.Settings;

/**
 * Serves as command, item-state and connection listener at once, so one instance handles form
 * input, list picks and network callbacks; the constructor also publishes itself as instance.
 */
public class MapMain extends MIDlet implements CommandListener, ConnectionListener, ItemStateListener {
    /**
     * Read from MIDlet-Version in initApp, stored in settings as "Ver" and shown in the About text
     * and the update screen.
     */
    public String appVersion;

    public GpsDisplay mapScreen;

    public Display display;

    /**
     * commandAction matches commands by identity, so a command is handled only if it is one of
     * these fields or List.SELECT_COMMAND; type and priority only guide where the device places
     * them.
     */
    public Command myPlacesCmd = new Command("MyPlaces", Command.ITEM, 1);

    public Command paramCmd = new Command("Param", Command.ITEM, 3);
    public Command findCmd = new Command("Find", Command.ITEM, 1);
    public Command goToCmd = new Command("GoTo...", Command.ITEM, 3);
    public Command markCmd = new Command("Mark", Command.ITEM, 3);
    public Command debugCmd = new Command("Debug", Command.ITEM, 5);
    public Command exitCmd = new Command("Exit", Command.EXIT, 4);
    public Command okCmd = new Command("OK", Command.OK, 1);
    public Command cancelCmd = new Command("Cancel", Command.CANCEL, 1);
    public Command removeCmd = new Command("Remove", Command.ITEM, 1);
    public Command editCmd = new Command("Edit", Command.ITEM, 1);
    public Command flickrSearchCmd = new Command("FlickrSearch", Command.ITEM, 1);
    public Command telCmd = new Command("Tel...", Command.ITEM, 1);
    public Command moreFunCmd = new Command("More Fun", Command.ITEM, 3);
    public Command mapCompassCmd = new Command("Map/Compass", Command.ITEM, 3);
    public Command moveCmd = new Command("Move", Command.ITEM, 3);
    public Command gpsToggleCmd = new Command("GPS On/Off", Command.ITEM, 3);
    public Command friendsCmd = new Command("Friends...", Command.ITEM, 3);
    public Command directionsCmd = new Command("Directions", Command.ITEM, 1);
    public Command fromHereCmd = new Command("From Here...", Command.ITEM, 3);
    public Command toHereCmd = new Command("To Here...", Command.ITEM, 3);
    public Command showDirectionCmd = new Command("Show direction", Command.ITEM, 3);
    public Command setWaypointCmd = new Command("Set as Waypoint", Command.ITEM, 3);
    public Command tracksCmd = new Command("Tracks", Command.ITEM, 3);

    /**
     * Each screen below is rebuilt when its command is chosen and then recognised by reference in
     * commandAction, so a screen must be stored in its field before it is shown or its commands
     * match no branch.
     */
    public Form locationForm = null;
    public Form goToForm = null;
    public Form optionsForm = null;
    public Form findForm = null;
    public Form placeForm = null;
    public Form directionsForm = null;
    public Displayable friendsScreen = null;
    public List resultsList = null;
    public List placesList = null;
    public List moreFunList = null;

    public Form infoForm = null;

    public Canvas pictureScreen = null;
    /**
     * These history choices copy a picked entry into a text field through itemStateChanged;
     * previousPlacesChoice is reassigned by both the find and the directions form, so it refers to
     * whichever was built last.
     */
    public ChoiceGroup previousPlacesChoice = null;
    public ChoiceGroup previousReqChoice = null;
    public ChoiceGroup previousDirChoice = null;
    public FriendForm friendsForm = null;

    /**
     * Static so logDebug works without an instance; messages before initSettings creates the box
     * are dropped, and each is inserted at the start, so the newest appears first.
     */
    public static TextBox debugBox = null;
    /**
     * Holds one record per saved place as the serialized marker text; opened, and seeded when
     * empty, in initApp.
     */
    public RecordStore recordStore;
    public TrackManager trackManager = null;
    private SatelliteList gpsTracker;

    /**
     * A new alert is created for each search or directions request; onRequestError writes the
     * error code into the current one.
     */
    public Alert fetchAlert;

    /**
     * Created on the first GPS toggle; its active flag, together with isGpsRunning, decides
     * whether the toggle starts or stops location.
     */
    public FlagHolder gpsSource = null;
    /**
     * Set by To Here... and From Here... from the places list or a place's details, and read when
     * the directions form is built; they are not cleared afterwards, so they keep prefilling later
     * directions forms.
     */
    public Marker toPlace = null;
    public Marker fromPlace = null;

    public SegmentScreen segmentScreen = null;
    /**
     * Created on the first toggle and afterwards only switched on and off, so the same layer
     * object and its settings persist across toggles.
     */
    public LocationInfo wikimapiaLayer = null;
    public LocationInfo fonLayer = null;
    /**
     * Replaced by a new indefinite gauge for each request and set as the alert indicator;
     * onLineRead and the first search result stop it.
     */
    public Gauge progressGauge = new Gauge(null, false, Gauge.INDEFINITE, Gauge.INCREMENTAL_IDLE);

    /**
     * Passed to the canvas as its overlays, so adding or removing a place changes what the map
     * draws. The My Places list is built in this order, so list indexes equal vector indexes until
     * either one changes.
     */
    public Vector placesVector = new Vector();

    public static void logDebug(String msg) {
        if (debugBox != null) {
            debugBox.insert(msg, 0);
        }
    }

    /**
     * Linear scan returning the first place whose name equals the argument exactly, or null; a
     * null argument matches nothing.
     */
    public final Marker findPlace(String name) {
        Marker marker;

        for (int i = 0; i < placesVector.size(); i++) {
            if (!((marker = (Marker) placesVector.elementAt(i)).name.equals(name))) {
                continue;
            }

            return marker;
        }

        return null;
    }

    /**
     * Removes the first in-memory place with this name and every stored record whose text starts
     * with "name:" plus the name and the '!' that ends it. Store errors are swallowed, so the
     * in-memory removal can succeed while records remain.
     */
    public final void deletePlace(String name) {
        Marker marker;

        if ((marker = findPlace(name)) != null) {
            placesVector.removeElement(marker);
        }

        try {
            RecordEnumeration records = recordStore.enumerateRecords(null, null, false);

            // Every record is checked, so duplicates under one name are all removed; the '!' in
            // the prefix keeps deleting "Paris" from touching "Paris2".
            while (records.hasNextElement()) {
                int id = records.nextRecordId();
                byte[] data = recordStore.getRecord(id);

                String content = new String(data);

                if (content.startsWith("name:" + name + "!")) {
                    recordStore.deleteRecord(id);
                }
            }
        } catch (Exception e) {
        }

    }

    /**
     * Saves a place by overwriting the first stored record with the same name, or adding a record
     * when none matches, then moves the marker to the end of placesVector. The color is set to
     * 0xff00 before serializing, so a saved place is drawn in that color. Any exception is printed
     * and logged to the debug box, and the remaining steps are skipped.
     */
    public final void savePlace(Marker marker) {
        try {
            marker.color = 0xff00;

            if (ImageUtils.debug) {
                System.out.println("place:" + marker.serialize());
            }
            byte[] data = marker.serialize().getBytes();
            boolean found = false;
            RecordEnumeration records = recordStore.enumerateRecords(null, null, false);

            while (records.hasNextElement()) {
                int id = records.nextRecordId();
                byte[] recData = recordStore.getRecord(id);
                String content = new String(recData);
                // records look like "name:<name>!..."
                String name = content.substring(5, content.indexOf('!'));

                // For "name:Paris!..." the name is substring(5, 10), "Paris", compared exactly
                // with marker.name; the break stops at the first match.
                if (!name.equals(marker.name)) {
                    continue;
                }

                found = true;
                recordStore.setRecord(id, data, 0, data.length);
                Marker old;
                // The in-memory copy of the same name is removed only when a stored record
                // matched.
                if ((old = this.findPlace(marker.name)) != null) {
                    placesVector.removeElement(old);
                }
                break;
            }

            // A name not yet in the store gets a new record; any in-memory entry is handled by the
            // removeElement below.
            if (!found) {
                recordStore.addRecord(data, 0, data.length);
            }
            // Appending moves an updated place to the end of placesVector, so its position in the
            // places list changes the next time that list is built. An edited place is already in
            // it, and is moved rather than added twice.
            placesVector.removeElement(marker);
            placesVector.addElement(marker);
        } catch (Exception e) {
            e.printStackTrace();
            logDebug(e.toString());
        }
    }

    public void pauseApp() {
    }

    /**
     * Persists the view as longitude, latitude, zoom and satellite flag separated by spaces, the
     * same shape as the "0.0 0.0 17 false" default startApp restores. It also stores the tile
     * count and provider, then saves settings and stops the canvas. initDone is written only once
     * a user id is set. Exceptions are ignored, so exit proceeds regardless.
     */
    public void destroyApp(boolean unconditional) {
        this.settings.put("bufferSize", MapCanvas.getTileCount());
        this.settings.put("LastPos", this.mapScreen.getCenterLongitude() + " " + this.mapScreen.getCenterLatitude() + " " + this.mapScreen.zoom + " " + this.mapScreen.satelliteMode);
        this.settings.put("curSat", MapCanvas.getProvider());
        if (this.userId != -1) {
            this.settings.put("initDone", true);
        }
        try {
            this.settings.save(true);
            this.mapScreen.stopRunning();
        } catch (Exception e) {
        }
    }

    /**
     * Builds the Mark/Edit form with items in a fixed order: name, lon, lat, address, description,
     * zoom gauge and map type. The locationForm OK branch reads them back by index 0 to 6, so
     * inserting or reordering an item breaks that reading. Without a marker, coordinates and type
     * come from the current view; a marker overrides them and fills any non-null text.
     */
    public final Form buildLocationForm(Marker marker) {
        this.locationForm = new Form("Location...");
        TextField nameField = new TextField("Name:", null, 30, TextField.EMAILADDR);
        String lon = Float.toString(this.mapScreen.getCenterLongitude());
        String lat = Float.toString(this.mapScreen.getCenterLatitude());
        // The view-center values are cut to 10 characters, so -122.40665435 becomes -122.40665; a
        // marker's coordinates set below are not cut.
        if (lon.length() > 10) {
            lon = lon.substring(0, 10);
        }

        if (lat.length() > 10) {
            lat = lat.substring(0, 10);
        }

        TextField lonField = new TextField("Lon:", lon, 16, TextField.ANY);
        TextField latField = new TextField("Lat:", lat, 16, TextField.ANY);
        TextField addrField = new TextField("Adr:", null, 50, TextField.EMAILADDR);
        TextField descField = new TextField("Desc:", null, 50, TextField.EMAILADDR);
        // A gauge maximum of 16 limits the zoom entered here to 0 through 16.
        Gauge zoomField = new Gauge("Zoom:", true, 16, this.mapScreen.zoom);
        String[] satChoice = new String[]{"Satellite", "Map"};
        ChoiceGroup satField = new ChoiceGroup("Type:", ChoiceGroup.EXCLUSIVE, satChoice, null);
        if (!this.mapScreen.satelliteMode) {
            satField.setSelectedIndex(1, true);
        }

        this.locationForm.append(nameField);
        this.locationForm.append(lonField);
        this.locationForm.append(latField);
        this.locationForm.append(addrField);
        this.locationForm.append(descField);
        if (marker != null) {
            if (marker.name != null) {
                nameField.setString(marker.name);
            }

            lonField.setString(Float.toString(marker.lon));
            latField.setString(Float.toString(marker.lat));
            if (marker.address != null) {
                addrField.setString(marker.address);
            }

            if (marker.description != null) {
                descField.setString(marker.description);
            }

            zoomField.setValue(marker.zoom);
            if (!marker.satellite) {
                satField.setSelectedIndex(1, true);
            }
        }

        this.locationForm.append(zoomField);
        this.locationForm.append(satField);
        this.locationForm.addCommand(this.okCmd);
        this.locationForm.addCommand(this.moveCmd);
        this.locationForm.addCommand(this.cancelCmd);
        this.locationForm.setCommandListener(this);
        return this.locationForm;
    }

    public static GpsDisplay createMapScreen() {
        return new GpsDisplay();
    }

    /**
     * Sets the -1 sentinels: userId for no id yet, editIndex for not editing, and initCount, which
     * initSettings raises to 0 on the first run. The rest of the setup waits for startApp.
     */
    public MapMain() {
        // created but never added to any screen
        new Command("More Loc..", Command.ITEM, 3);
        new Command("Mark this...", Command.ITEM, 5);
        this.userId = -1;
        this.editIndex = -1;
        this.bluetoothEnabled = false;
        this.started = false;
        this.initCount = -1;
        instance = this;
    }

    /**
     * Must run before initSettings, because it opens the settings and the place store that
     * initSettings and savePlace use. Bluetooth starts on only when the device has Bluetooth but
     * no location API. An empty store is seeded with four sample places through savePlace;
     * otherwise each record is parsed, and a record whose name is empty is deleted instead of
     * loaded.
     */
    public final void initApp() {
        this.display = Display.getDisplay(this);
        this.appVersion = this.getAppProperty("MIDlet-Version");
        ImageUtils.init(this);
        if (ImageUtils.hasBluetooth && !ImageUtils.hasLocationApi) {
            this.bluetoothEnabled = true;
        }

        System.out.println("JSR082 availibility:" + ImageUtils.hasBluetooth);
        System.out.println("CLDC1.1 Enabeld");

        try {
            this.settings = Settings.open(this, "GPS Recorder");
            this.settings.put("Ver", this.appVersion);
            this.recordStore = RecordStore.openRecordStore("MiniGoogleSaved", true);
            if (this.recordStore.getNumRecords() == 0) {
                this.savePlace(new Marker("San Francisco", -122.406654F, 37.803F, 4, false));
                this.savePlace(new Marker("World View", -110.0F, 30.0F, 14, true));
                this.savePlace(new Marker("Paris", 2.32554F, 48.863953F, 2, true));
                this.savePlace(new Marker("SatueOfLiberty", -74.04505F, 40.689713F, 1, true));
            } else {
                RecordEnumeration recs = this.recordStore.enumerateRecords(null, null, false);

                while (recs.hasNextElement()) {
                    int id = recs.nextRecordId();
                    byte[] data = this.recordStore.getRecord(id);
                    String str = new String(data);
                    if (ImageUtils.debug) {
                        System.out.println("one record store:" + str);
                    }

                    Marker marker = Marker.parse(str);
                    marker.color = 0xff00;
                    if (marker.name.equals("")) {
                        this.recordStore.deleteRecord(id);
                    } else {
                        this.placesVector.addElement(marker);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            logDebug(e.toString());
        }

        TrackManager.init(this.display);
    }

    /**
     * Creates the debug box and the map canvas, attaches the canvas commands and registers this
     * object as listener, then applies each stored setting, using a default when it is absent. The
     * GPS toggle is offered if there is a location API, or if Bluetooth is present and still
     * enabled from initApp, since the stored Bluetooth setting is read only further down.
     * setUserId comes last because it writes into mapScreen.
     */
    public final void initSettings() {
        debugBox = new TextBox("Debug", null, 10000, TextField.UNEDITABLE);
        debugBox.addCommand(this.okCmd);
        debugBox.setCommandListener(this);
        this.mapScreen = createMapScreen();
        this.mapScreen.addCommand(this.exitCmd);
        this.mapScreen.addCommand(this.mapCompassCmd);
        this.mapScreen.addCommand(this.tracksCmd);
        this.mapScreen.addCommand(this.moreFunCmd);
        this.mapScreen.addCommand(this.myPlacesCmd);
        this.mapScreen.addCommand(this.findCmd);
        this.mapScreen.addCommand(this.directionsCmd);
        if (ImageUtils.hasLocationApi || this.bluetoothEnabled && ImageUtils.hasBluetooth) {
            this.mapScreen.addCommand(this.gpsToggleCmd);
        }

        this.mapScreen.addCommand(this.paramCmd);
        this.mapScreen.addCommand(this.friendsCmd);
        this.mapScreen.setCommandListener(this);
        this.mapScreen.listener = this;
        // The canvas draws this same vector, so saving or deleting a place needs no separate
        // refresh of the overlays.
        this.mapScreen.overlays = this.placesVector;
        this.mapScreen.allowFallbackTiles = this.settings.get("useResampledImages", !ImageUtils.isRestrictedDevice());
        ImageUtils.useOldForm = this.settings.get("useOldForm", false);
        this.mapScreen.showLatLon = this.settings.get("drawLatLon", false);
        this.mapScreen.showCrosshair = this.settings.get("displayCross", false);
        this.mapScreen.showScaleBar = this.settings.get("displayScale", false);
        TileImage.m_rmsEnabled = this.settings.get("useRMS", false);
        TileImage.m_fileSystem = this.settings.get("useFileAPI", false);
        MapCanvas.setHighDensity(this.settings.get("useProxy", ImageUtils.isRestrictedDevice()));
        // Twelve tiles is the default when no buffer size has been saved.
        this.mapScreen.ensureBufferSize(this.settings.get("bufferSize", 12));
        MapCanvas.setProvider(this.settings.get("curSat", 0));
        this.bluetoothEnabled = this.settings.get("useBlueTooth", false);
        this.settings.get("useUSMetrics", false);
        this.mapScreen.showHeapUsage = this.settings.get("drawKbUsage", false);
        // Counts launches: the stored default is -1, so the first run stores 0 and the second
        // stores 1.
        this.initCount = this.settings.get("initCount", -1);
        ++this.initCount;
        this.settings.put("initCount", this.initCount);
        navizonEnabled = this.settings.get("useNavizon", false);
        TileImage.securityError = this.settings.get("doNotUseNetwork", false);
        // A cacheDir application property, when present, replaces the tile cache prefix.
        String rootDir = this.getAppProperty("cacheDir");
        if (rootDir != null) {
            TileImage.m_cacheUrlPrefix = rootDir;
        }

        this.setUserId(this.settings.get("Id", -1));
        this.trackManager = TrackManager.getInstance(this.mapScreen);
    }

    /**
     * Setup runs only on the first call, guarded by started; later calls only log in debug mode.
     * The order is initApp, initSettings, starting the canvas, then restoring the saved position.
     * The update checker is shown first, and each call ends by putting the canvas in mode 0.
     */
    public void startApp() {
        if (!this.started) {
            this.initApp();
            this.initSettings();
            System.out.println("before gps canvas");
            System.out.println("after");
            this.started = true;
            String welcomeMsg = "Welcome to J2memap";

            if (!ImageUtils.hasLocationApi && !ImageUtils.hasBluetooth) {
                welcomeMsg = welcomeMsg + "\nSorry, you don\'t have Bluetooth or embeeded location features....";
            }

            MapCanvas c = this.mapScreen;
            c.startRunning();
            c.gotoPosition(this.settings.get("LastPos", "0.0 0.0 17 false"));
            UpdateChecker uc = new UpdateChecker(this.display, this.settings, "J2ME Map\n" + this.appVersion);
            this.display.setCurrent(uc);
        } else if (ImageUtils.debug) {
            System.out.println("refresh...");
        }

        mapScreen.cycleMode(0);
    }

    /**
     * Copies a picked history entry into its text field. The find form holds What at index 0 and
     * Where at 2, and the directions form holds From at 0 and to at 2, each followed by its
     * history choice.
     */
    public void itemStateChanged(Item item) {
        if (item instanceof ChoiceGroup) {
            int itemIndex = ((ChoiceGroup) item).getSelectedIndex();
            if (item == this.previousPlacesChoice) {
                // this choice is shared by the find and the directions form
                Form target = this.findForm;
                // previousPlacesChoice sits at index 3 in both forms, so comparing
                // directionsForm.get(3) with the item tells which form sent it; otherwise the find
                // form is assumed.
                if (this.directionsForm != null && this.directionsForm.size() > 3 && this.directionsForm.get(3) == item) {
                    target = this.directionsForm;
                }
                ((TextField) target.get(2)).setString(this.previousPlacesChoice.getString(itemIndex));
            } else if (item == this.previousReqChoice) {
                ((TextField) this.findForm.get(0)).setString(this.previousReqChoice.getString(itemIndex));
            } else if (item == this.previousDirChoice) {
                ((TextField) this.directionsForm.get(0)).setString(this.previousDirChoice.getString(itemIndex));
            }
        }

    }

    public final boolean isGpsRunning() {
        System.out.println("is gps running:" + this.gpsTracker);
        if (this.gpsTracker != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * True when the GPS source is active or isGpsRunning reports a tracker; the GPS toggle uses
     * this to choose stop or start.
     */
    public final boolean isTracking() {
        boolean res = false;
        if (this.gpsSource != null && this.gpsSource.active || isGpsRunning()) {
            res = true;
        }

        System.out.println("isStarted, res:" + res);
        return res;
    }

    /**
     * Resets the GPS source when it is active, otherwise only logs and checks the tracker; in both
     * cases it clears gpsEnabled on the canvas and shows a message.
     */
    public final void stopAutoLocate() {
        if (this.gpsSource != null && this.gpsSource.active) {
            this.gpsSource.reset();
        } else {
            System.out.println("BLUETOOTH: la");
            this.isGpsRunning();
        }

        this.mapScreen.gpsEnabled = false;
        this.mapScreen.showMessage("Auto locate stopped!");
        this.mapScreen.repaint();
    }

    /**
     * The first call creates the layer with auto refresh and enables it. Later calls flip enabled:
     * when off, the canvas overlays are cleared; when on, the layer is reloaded for the current
     * canvas.
     */
    public final void toggleWikimapia() {
        String desc = "This function will do a request to \"Wikimapia\" to find information in the area you are currently looking at";
        String url = "http://wikimapia.org/d/?l=10&x1=!minlon!&y1=!minlat!&x2=!maxlon!&y2=!maxlat!&z=!zoom!";
        System.out.println(url);
        if (this.wikimapiaLayer == null) {
            this.wikimapiaLayer = LocationInfo.create(this.display, url, desc, this.mapScreen);
            this.wikimapiaLayer.autoRefresh = true;
            this.wikimapiaLayer.title = "WikiMapia";
            this.wikimapiaLayer.enabled = true;
        } else {
            this.wikimapiaLayer.enabled = !this.wikimapiaLayer.enabled;
            if (!this.wikimapiaLayer.enabled) {
                this.mapScreen.clearOverlays();
                this.mapScreen.showMessage("WikiMapia removed");
            } else {
                this.wikimapiaLayer.reload(this.mapScreen);
                this.mapScreen.showMessage("WikiMapia enabled");
            }
        }

    }

    /**
     * Same toggle pattern, but the inner request is URL-encoded into the url parameter of another
     * address, and items are drawn with a copy of LocationInfo.template using icon type 4 and
     * their own color.
     */
    public final void toggleFon() {
        String desc = null;
        String url = "http://maps-proxy.example/mob/jsontoxml.php?url=" + UrlEncoder.encode("http://maps.fon.com/index.php?action=getMarkers&sWLat=!minlat!&sWLng=!minlon!&nELat=!maxlat!&nELng=!maxlon!&zoom=!zoom!&order=undefined&viewon=true&viewoff=true&viewus=true&max=20");
        System.out.println(url);
        if (this.fonLayer == null) {
            this.fonLayer = LocationInfo.create(this.display, url, desc, this.mapScreen);
            this.fonLayer.itemMarker = LocationInfo.template.copyAt(LocationInfo.template.lon, LocationInfo.template.lat);
            this.fonLayer.itemMarker.iconType = 4;
            this.fonLayer.itemMarker.color = 14712832;
            this.fonLayer.autoRefresh = true;
            this.fonLayer.title = "Fon";
            this.fonLayer.enabled = true;
        } else {
            this.fonLayer.enabled = !this.fonLayer.enabled;
            if (!this.fonLayer.enabled) {
                this.mapScreen.clearOverlays();
                this.mapScreen.showMessage("Fon removed");
            } else {
                this.fonLayer.reload(this.mapScreen);
                this.mapScreen.showMessage("Fon enabled");
            }
        }

    }

    /**
     * Converts a directions endpoint into "lat,lon" when it is "here" or the name of a saved
     * place; anything else is returned exactly as typed, untrimmed. For "here" the anchor is used
     * when set, converted from map units, otherwise the view center. A saved place gives its
     * latitude, a comma, then its longitude.
     */
    public final String resolveLocation(String currentLoc) {
        Marker place = null;
        String coord = currentLoc;
        currentLoc = currentLoc.trim();
        if (currentLoc.equals("here")) {
            if (this.mapScreen.anchor != null) {
                coord = MapCanvas.yToLat(this.mapScreen.anchor.originY) + "," + MapCanvas.xToLon(this.mapScreen.anchor.originX);
            } else {
                coord = this.mapScreen.getCenterLatitude() + "," + this.mapScreen.getCenterLongitude();
            }
        } else if ((place = this.findPlace(currentLoc)) != null) {
            coord = place.lat + "," + place.lon;
        }

        return coord;
    }

    /**
     * Mark is handled first, from any screen; otherwise the branch is chosen by which stored
     * screen d is, then by which command c is. Several branches call commandAction again with
     * mapScreen as d to reuse the map-screen handling, for example the More Fun Goto entry and
     * From Here.... A command that matches no case in its branch has no effect.
     */
    public void commandAction(Command c, Displayable d) {
        int selectedIndex;
        float lat;
        float lon;
        String from;
        boolean[] options;
        String newUrl1;
        int spanX;
        int spanY;
        int centerX;
        int centerY;
        System.out.println("command action..." + c + " " + d);
        if (c == this.markCmd) {
            // Mark makes a new place, so an earlier Edit's index no longer applies.
            this.editIndex = -1;
            // The form is prefilled from the canvas's selected marker, or from the current view
            // when nothing is selected.
            d = this.buildLocationForm(this.mapScreen.selected);
            ((Form) d).setTitle("Mark...");
            this.display.setCurrent(d);
        } else {
            String addr;
            if (d == this.mapScreen) {
                if (c == this.tracksCmd) {
                    this.trackManager.show();
                } else if (c == this.mapCompassCmd) {
                    // Moves to the next display mode; cycleMode receives the raw next value.
                    this.mapScreen.cycleMode(this.mapScreen.mode + 1);
                } else if (c == this.goToCmd) {
                    // GoTo items are lon at 0, lat at 1 and the zoom gauge at 2, read back by
                    // index in the goToForm branch.
                    this.goToForm = new Form("GoTo...");
                    addr = Float.toString(this.mapScreen.getCenterLongitude());
                    from = Float.toString(this.mapScreen.getCenterLatitude());
                    if (addr.length() > 10) {
                        addr = addr.substring(0, 10);
                    }

                    if (from.length() > 10) {
                        from = from.substring(0, 10);
                    }

                    this.goToForm.append(new TextField("Lon:", addr, 12, TextField.DECIMAL));
                    this.goToForm.append(new TextField("Lat:", from, 12, TextField.DECIMAL));
                    this.goToForm.append(new Gauge("Zoom:", true, 16, this.mapScreen.zoom));
                    this.goToForm.addCommand(this.okCmd);
                    this.goToForm.addCommand(this.cancelCmd);
                    this.goToForm.setCommandListener(this);
                    this.display.setCurrent(this.goToForm);
                } else if (c == this.myPlacesCmd) {
                    // Built in placesVector order, so a list index is also a vector index; Set as
                    // Waypoint relies on this through mapScreen.overlays, which is the same
                    // vector.
                    this.placesList = new List("Liste places..", List.IMPLICIT);
                    Enumeration places = this.placesVector.elements();

                    while (places.hasMoreElements()) {
                        Marker marker = (Marker) places.nextElement();
                        this.placesList.append(marker.name, null);
                    }

                    this.placesList.addCommand(this.okCmd);
                    this.placesList.addCommand(this.cancelCmd);
                    this.placesList.addCommand(this.removeCmd);
                    this.placesList.addCommand(this.editCmd);
                    this.placesList.addCommand(this.fromHereCmd);
                    this.placesList.addCommand(this.toHereCmd);
                    this.placesList.addCommand(this.setWaypointCmd);
                    this.placesList.addCommand(this.markCmd);
                    this.placesList.setCommandListener(this);
                    this.display.setCurrent(this.placesList);
                } else if (c == this.paramCmd) {
                    this.optionsForm = new Form("Options");
                    // The order of these labels must match options[0..9] here and in the options
                    // OK handler, which reads each flag by position.
                    String[] strVec = new String[]{"Display Lat/Lon", "Display selection area", "Display scale", "Use proxy download", "use RMS for caching", "use bluetooth", "use resampled images", "use file system if possible", "show kb usage", "use Navizon"};
                    options = new boolean[strVec.length];
                    options[0] = this.mapScreen.showLatLon;
                    options[1] = this.mapScreen.showCrosshair;
                    options[2] = this.mapScreen.showScaleBar;
                    options[3] = MapCanvas.isHighDensity();
                    options[4] = TileImage.m_rmsEnabled;
                    options[5] = this.bluetoothEnabled;
                    options[6] = this.mapScreen.allowFallbackTiles;
                    options[7] = TileImage.m_fileSystem;
                    options[8] = this.mapScreen.showHeapUsage;
                    options[9] = navizonEnabled;
                    ChoiceGroup optionsChoice = new ChoiceGroup("Options:", ChoiceGroup.MULTIPLE, strVec, null);
                    optionsChoice.setSelectedFlags(options);
                    this.optionsForm.append(optionsChoice);
                    // On restricted devices the buffer size is typed as the tile count itself.
                    // Otherwise a 0 to 20 gauge shows the count minus 10, so 12 tiles appear as 2
                    // and OK adds the 10 back.
                    if (!ImageUtils.isRestrictedDevice()) {
                        Gauge gauge = new Gauge("BufferSize", true, 20, MapCanvas.getTileCount() - 10);
                        this.optionsForm.append(gauge);
                    } else {
                        TextField bufferField = new TextField("BufferSize", Integer.toString(MapCanvas.getTileCount()), 2, TextField.DECIMAL);
                        this.optionsForm.append(bufferField);
                    }

                    String[] compassStr = new String[]{"North absolute", "", ""};
                    ChoiceGroup compassGroup = new ChoiceGroup("Compass type:", ChoiceGroup.EXCLUSIVE, compassStr, null);
                    this.optionsForm.addCommand(this.okCmd);
                    this.optionsForm.addCommand(this.cancelCmd);
                    this.optionsForm.addCommand(this.debugCmd);
                    this.optionsForm.setCommandListener(this);
                    this.display.setCurrent(this.optionsForm);
                } else if (c == this.findCmd) {
                    // Find items are What at 0, its history at 1, Where at 2 and its history at 3.
                    // The last query and place prefill the fields, and each history is stored as
                    // one string split at spaces into choices.
                    this.findForm = new Form("Find....");
                    addr = this.settings.get("What", "Sushi");
                    from = this.settings.get("Where", "New York");
                    boolean nearHint = this.settings.get("nearHint", true);
                    this.findForm.append(new TextField("What:", addr, 100, TextField.EMAILADDR));
                    String[] array1 = StringSplitter.split(this.settings.get("oldReq", ""), " ");
                    this.previousReqChoice = new ChoiceGroup("previous req:", ChoiceGroup.POPUP, array1, null);
                    this.findForm.append(this.previousReqChoice);
                    this.findForm.append(new TextField("Where:", from, 50, TextField.EMAILADDR));
                    String[] array2 = StringSplitter.split(this.settings.get("oldPlaces", ""), " ");
                    this.previousPlacesChoice = new ChoiceGroup("previous place:", ChoiceGroup.POPUP, array2, null);
                    this.findForm.append(this.previousPlacesChoice);
                    this.findForm.setItemStateListener(this);
                    this.findForm.addCommand(this.okCmd);
                    this.findForm.addCommand(this.cancelCmd);
                    this.findForm.setCommandListener(this);
                    this.display.setCurrent(this.findForm);
                } else if (c == this.directionsCmd) {
                    // addr, from the saved "From", fills the From: field, and from, the saved "To",
                    // fills the to: field. So fromPlace, set by From Here..., lands in From:, and
                    // toPlace, set by To Here..., lands in to:.
                    this.directionsForm = new Form("Direction....");
                    addr = this.settings.get("From", "1 Market St,San Francisco");
                    from = this.settings.get("To", "500 California St,San Francisco");
                    if (this.toPlace != null) {
                        from = this.toPlace.address;
                    }

                    if (this.fromPlace != null) {
                        addr = this.fromPlace.address;
                    } else {
                        String selectedAddr;
                        // Runs only when fromPlace is null. The selected marker's address then
                        // replaces whatever toPlace put into to:.
                        if (this.mapScreen.selected != null && (selectedAddr = this.mapScreen.selected.address) != null) {
                            from = selectedAddr;
                        }
                    }

                    this.directionsForm.append(new TextField("From:", addr, 100, TextField.EMAILADDR));
                    // "here" is always the first From choice and "home" the first to choice, ahead
                    // of the saved histories; choosing "here" lets resolveLocation substitute the
                    // current position.
                    String[] array1 = StringSplitter.split("here " + this.settings.get("oldReqPlace", ""), " ");
                    this.previousDirChoice = new ChoiceGroup("previous req:", ChoiceGroup.POPUP, array1, null);
                    this.directionsForm.append(this.previousDirChoice);
                    this.directionsForm.append(new TextField("to:", from, 100, TextField.EMAILADDR));
                    String[] array2 = StringSplitter.split("home " + this.settings.get("oldPlacesReq", ""), " ");
                    this.previousPlacesChoice = new ChoiceGroup("previous place:", ChoiceGroup.POPUP, array2, null);
                    this.directionsForm.append(this.previousPlacesChoice);
                    String[] choice3Strings = new String[]{"or find it in the current view"};
                    this.directionsForm.setItemStateListener(this);
                    this.directionsForm.addCommand(this.okCmd);
                    this.directionsForm.addCommand(this.cancelCmd);
                    this.directionsForm.addCommand(this.myPlacesCmd);
                    this.directionsForm.setCommandListener(this);
                    // Show direction is added to the canvas only once this form has been opened,
                    // and it does nothing until a directions reply has created segmentScreen.
                    this.mapScreen.addCommand(this.showDirectionCmd);
                    this.display.setCurrent(this.directionsForm);
                } else if (c == this.moreFunCmd) {
                    // Built once and reused; the entry positions are the case numbers in the
                    // moreFunList branch, so reordering this array requires changing the switch to
                    // match.
                    if (this.moreFunList == null) {
                        String[] moreFunStr = new String[]{"Take picture", "Recommend to a friend", "Goto(Lat/Lon)", "Set as waypoint", "Wikimapia", "Flickr Search", "Fon Search", "Help", "About", "Clear cache"};
                        this.moreFunList = new List("More Fun", List.IMPLICIT, moreFunStr, null);
                        this.moreFunList.setCommandListener(this);
                        this.moreFunList.addCommand(this.cancelCmd);
                    }

                    this.display.setCurrent(this.moreFunList);
                } else if (c == this.flickrSearchCmd) {
                    // A new layer is created on each use rather than toggled, and it is not kept
                    // in a field.
                    LocationInfo flickrLayer = LocationInfo.create(this.display, "http://www.flickr.com/services/rest/?method=flickr.photos.search&" + "api_key=YOUR_FLICKR_API_KEY" + "&per_page=10" + "&extras=geo" + "&bbox=!minlon!,!minlat!,!maxlon!,!maxlat!", "This function will do a request to Flickr to find some pictures posted in the area you are currently looking at", this.mapScreen);
                    flickrLayer.autoRefresh = true;
                    flickrLayer.title = "Flickr Search";
                    flickrLayer.enabled = true;
                } else if (c == this.gpsToggleCmd) {
                    // Stops location if either source is running; otherwise creates the flag
                    // holder on first use and starts it.
                    if (this.isTracking()) {
                        this.stopAutoLocate();
                    } else {
                        if (this.gpsSource == null) {
                            this.gpsSource = new FlagHolder(this.mapScreen);
                        }
                        this.gpsSource.start();
                    }
                } else if (c == this.showDirectionCmd) {
                    if (this.segmentScreen != null) {
                        this.display.setCurrent(this.segmentScreen);
                    }
                } else if (c == this.friendsCmd) {
                    if (this.friendsScreen == null) {
                        // Created once with the stored id, so a later change of id does not reach
                        // this screen.
                        this.friendsScreen = new FriendsScreen(this.display, this.settings.get("Id", -1), this.mapScreen, this.settings);
                    }

                    this.display.setCurrent(this.friendsScreen);
                } else if (c == this.exitCmd) {
                    // Saving runs on its own thread so the wait alert can be shown meanwhile, and
                    // notifyDestroyed follows even if destroyApp throws.
                    Thread t = new Thread() {
                        private final MapMain midlet;

                        {
                            this.midlet = MapMain.this;
                        }

                        public final void run() {
                            try {
                                this.midlet.destroyApp(false);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            this.midlet.notifyDestroyed();
                        }
                    };
                    t.start();

                    Alert exitAlert;
                    exitAlert = new Alert("Exiting", "Please wait, saving data...this may take a few seconds...Thanks for your patience...\n", null, AlertType.INFO);
                    this.display.setCurrent(exitAlert);
                    exitAlert.setTimeout(Alert.FOREVER);
                }
            } else if (d == this.locationForm) {
                // Reads the fields in their build order. A Lon or Lat that is not a number makes
                // parseFloat throw before the name check, and an empty name only shows a warning,
                // leaving nothing saved.
                if (c == this.okCmd) {
                    String locationName = ((TextField) this.locationForm.get(0)).getString();
                    float lon1 = Float.parseFloat(((TextField) this.locationForm.get(1)).getString());
                    float lat1 = Float.parseFloat(((TextField) this.locationForm.get(2)).getString());
                    String desc = ((TextField) this.locationForm.get(4)).getString();
                    String addrx = ((TextField) this.locationForm.get(3)).getString();
                    int zoom = ((Gauge) this.locationForm.get(5)).getValue();
                    boolean satMode = true;
                    if (((ChoiceGroup) this.locationForm.get(6)).getSelectedIndex() == 1) {
                        satMode = false;
                    }

                    if (locationName.length() < 1) {
                        Alert uaAlert = new Alert("Warning", "Name of the location can not be empy", null, AlertType.WARNING);
                        this.display.setCurrent(uaAlert);
                    } else {
                        Marker placex;
                        // Edit mode means a places list exists and Edit set editIndex; the place
                        // is found by its old list name and changed in place. Because its name is
                        // already replaced, deletePlace(oldName) removes only the old stored
                        // records and not this marker, and savePlace then adds a record under the
                        // new name and moves the marker to the end of placesVector.
                        if (this.placesList != null & this.editIndex != -1) {
                            String oldName = this.placesList.getString(this.editIndex);
                            placex = this.findPlace(oldName);
                            placex.lon = lon1;
                            placex.lat = lat1;
                            placex.satellite = satMode;
                            placex.zoom = zoom;
                            placex.name = locationName;
                            placex.address = addrx;
                            placex.description = desc;
                            if (!oldName.equals(locationName)) {
                                this.placesList.set(this.editIndex, locationName, null);
                                this.deletePlace(oldName);
                            }

                            this.display.setCurrent(this.placesList);
                        } else {
                            placex = new Marker(locationName, lon1, lat1, zoom, satMode);
                            placex.address = addrx;
                            placex.description = desc;
                            this.display.setCurrent(this.mapScreen);
                        }

                        this.savePlace(placex);
                    }
                } else if (c == this.moveCmd) {
                } else if (c == this.cancelCmd) {
                    // Returns to the list while editing, otherwise to the map; editIndex is left
                    // as it was.
                    if (this.placesList != null & this.editIndex != -1) {
                        this.display.setCurrent(this.placesList);
                    } else {
                        this.display.setCurrent(this.mapScreen);
                    }
                }
            } else if (d == this.moreFunList) {
                if (c == this.cancelCmd) {
                    this.display.setCurrent(this.mapScreen);
                } else {
                    // The selected position picks the action; the case numbers follow the entry
                    // order of moreFunStr.
                    selectedIndex = this.moreFunList.getSelectedIndex();
                    switch (selectedIndex) {
                        case 0:
                            if (this.pictureScreen == null) {
                                this.pictureScreen = new SnapshotCanvas(this.display, this.settings, this.mapScreen);
                            }

                            this.display.setCurrent(this.pictureScreen);
                            break;
                        case 1:
                            // Only the listener is set here; the friend form's commands come back
                            // through the friendsForm branch.
                            this.friendsForm = new FriendForm(this.display, this.settings.get("nick", null), this.userId);
                            this.friendsForm.setCommandListener(this);
                            break;
                        case 2:
                            this.commandAction(this.goToCmd, this.mapScreen);
                            break;
                        case 3:
                            // The waypoint is the view center, drawn with icon type 1 in red
                            // (16711680 is 0xff0000), and becomes the canvas target.
                            Marker waypoint = new Marker(this.mapScreen.getCenterLongitude(), this.mapScreen.getCenterLatitude());
                            waypoint.iconType = 1;
                            waypoint.color = 16711680;
                            this.mapScreen.target = waypoint;
                            this.display.setCurrent(this.mapScreen);
                            break;
                        case 4:
                            this.toggleWikimapia();
                            this.display.setCurrent(this.mapScreen);
                            break;
                        case 5:
                            this.commandAction(this.flickrSearchCmd, this.mapScreen);
                            this.display.setCurrent(this.mapScreen);
                            break;
                        case 6:
                            this.toggleFon();
                            this.display.setCurrent(this.mapScreen);
                            break;
                        case 7:
                            this.infoForm = new Form("Help");
                            this.infoForm.append("Keys:\n");
                            this.infoForm.append("Joystick to move map\n");
                            this.infoForm.append("1/3 to Zoom out/in, then fire to select");
                            this.infoForm.append("7/9 to select an element resulting of a search");
                            this.infoForm.append("* to to go to extended menu");
                            this.infoForm.append("# to switch scale bar display");
                            this.infoForm.addCommand(this.cancelCmd);
                            this.infoForm.setCommandListener(this);
                            this.display.setCurrent(this.infoForm);
                            break;
                        case 8:
                            this.infoForm = new Form("About");
                            this.infoForm.append("J2ME Map by Jane Doe. Ver:" + this.appVersion + "\n");
                            this.infoForm.append("This work is not endorsed by Google, and to any of his affiliate. Use it at your own risk.\n");
                            this.infoForm.append("Floating point library (C) by John Smith");
                            this.infoForm.append("KXML Parser: Copyright (c) 2002,2003, Alex Miller, Springfield.");
                            this.infoForm.append("XmlPull parser: Alex Miller and Sam Taylor");
                            this.infoForm.addCommand(this.cancelCmd);
                            this.infoForm.setCommandListener(this);
                            this.display.setCurrent(this.infoForm);
                            break;
                        case 9:
                            // Clears the tile record store and leaves the More Fun list on screen.
                            TileImage.clearRecordStore();
                    }
                }
            } else if (d == this.goToForm) {
                if (ImageUtils.debug) {
                    System.out.println("go to pressed c:" + c + " applyCommand:" + this.okCmd);
                }
                // Only OK moves the view; any command returns to the map and also clears
                // locationForm.
                if (c == this.okCmd) {
                    lon = Float.parseFloat(((TextField) this.goToForm.get(0)).getString());
                    lat = Float.parseFloat(((TextField) this.goToForm.get(1)).getString());
                    int zoom = ((Gauge) this.goToForm.get(2)).getValue();
                    this.mapScreen.gotoPosition(lon, lat, zoom, this.mapScreen.satelliteMode);
                }

                this.display.setCurrent(this.mapScreen);
                this.locationForm = null;
            } else if (d == this.friendsForm) {
                // The friend form handles its own command first. Any nick is then stored, and any
                // friend name is appended to the comma-separated "friends" setting, so adding A
                // and then B stores "A,B". Settings are saved after every command on this form.
                this.friendsForm.commandAction(c, d);
                if (this.friendsForm.nick != null) {
                    this.settings.put("nick", this.friendsForm.nick);
                }

                if (this.friendsForm.friendName != null) {
                    addr = this.settings.get("friends", null);
                    if (addr == null) {
                        addr = this.friendsForm.friendName;
                    } else {
                        addr = addr + "," + this.friendsForm.friendName;
                    }

                    this.settings.put("friends", addr);
                }

                try {
                    this.settings.save(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (d == this.infoForm) {
                this.infoForm = null;
                this.display.setCurrent(this.mapScreen);
            } else {
                Marker loc;
                // The selected name is resolved to a marker with findPlace; with no selection,
                // both the name and the marker stay null.
                if (d == this.placesList) {
                    selectedIndex = this.placesList.getSelectedIndex();
                    String placeName = null;
                    loc = null;
                    if (selectedIndex != -1) {
                        placeName = this.placesList.getString(selectedIndex);
                        loc = this.findPlace(placeName);
                    }

                    // SELECT_COMMAND is what an implicit list sends when an entry is chosen.
                    if (c == this.okCmd || c == List.SELECT_COMMAND) {
                        if (loc != null) {
                            this.mapScreen.gotoPosition(loc);
                            this.mapScreen.cycleMode(0);
                        }

                        this.placesList = null;
                        this.display.setCurrent(this.mapScreen);
                    } else if (c == this.fromHereCmd) {
                        this.placesList = null;
                        this.fromPlace = loc;
                        this.commandAction(this.directionsCmd, this.mapScreen);
                    } else if (c == this.setWaypointCmd) {
                        if (selectedIndex == -1) {
                            return;
                        }

                        // Picks the target by list index from the canvas overlays, which are
                        // placesVector, not by name.
                        this.mapScreen.target = (Marker) this.mapScreen.overlays.elementAt(selectedIndex);
                        this.display.setCurrent(this.mapScreen);
                    } else if (c == this.toHereCmd) {
                        this.placesList = null;
                        this.toPlace = loc;
                        this.commandAction(this.directionsCmd, this.mapScreen);
                    } else if (c == this.cancelCmd) {
                        this.placesList = null;
                        this.display.setCurrent(this.mapScreen);
                    } else if (c == this.removeCmd) {
                        // Removes the place from the store and the vector by name, then the list
                        // entry by index, keeping the list and the vector in the same order.
                        if (selectedIndex != -1) {
                            this.deletePlace(placeName);
                            this.placesList.delete(selectedIndex);
                        }
                    } else if (c == this.editCmd && selectedIndex != -1) {
                        // Keeping the index tells the location form's OK that this is an edit and
                        // which list entry to rename.
                        Form form = this.buildLocationForm(loc);
                        form.setTitle("Edit...");
                        this.editIndex = selectedIndex;
                        this.display.setCurrent(form);
                    }
                } else if (d == this.findForm) {
                    // Adds the query and the place to their history choices and stores the
                    // resulting strings with the last values; a failed save is ignored and the
                    // search still goes ahead.
                    if (c == this.okCmd) {
                        String what = ((TextField) this.findForm.get(0)).getString();
                        String where = ((TextField) this.findForm.get(2)).getString();
                        String oldReqStr = ImageUtils.addToHistory((ChoiceGroup) this.findForm.get(1), what);
                        String oldPlacesStr = ImageUtils.addToHistory((ChoiceGroup) this.findForm.get(3), where);

                        try {
                            this.settings.put("What", what);
                            this.settings.put("Where", where);
                            this.settings.put("oldReq", oldReqStr);
                            this.settings.put("oldPlaces", oldPlacesStr);
                            this.settings.save(false);
                        } catch (Exception e) {
                        }

                        // Spaces become '+' for the test below: a query containing "+to+" leaves
                        // out the btnG parameter. q and near are sent URL-encoded.
                        newUrl1 = what.replace(' ', '+');
                        String newWhere = where.replace(' ', '+');
                        centerX = this.mapScreen.centerX;
                        centerY = this.mapScreen.centerY;
                        // The span is the screen size in map units: at zoom 3 a 176-pixel-wide
                        // screen covers 176 * 8 = 1408 units, and the edges lie half of that on
                        // each side of the center.
                        spanX = this.mapScreen.getWidth() * (1 << this.mapScreen.zoom);
                        spanY = this.mapScreen.getHeight() * (1 << this.mapScreen.zoom);
                        // sll takes the latitude of the upper edge and the longitude of the right
                        // edge, and sspn those of the lower and left edges, each pair joined by an
                        // encoded comma.
                        String request = "&sll=" + MapCanvas.yToLat(centerY - spanY / 2) + "%2c" + MapCanvas.xToLon(centerX + spanX / 2) + "&sspn=" + MapCanvas.yToLat(centerY + spanY / 2) + "%2c" + MapCanvas.xToLon(centerX - spanX / 2);
                        request = "http://maps.google.com/maps?t=&output=js&hl=en&f=l" + request;
                        if (newUrl1.indexOf("+to+") == -1) {
                            request = request + "&btnG=Search";
                        }

                        // Empty fields are left out of the request rather than sent as empty
                        // parameters.
                        if (newUrl1.length() > 0) {
                            request = request + "&q=" + UrlEncoder.encode(what);
                        }

                        if (newWhere.length() > 0) {
                            request = request + "&near=" + UrlEncoder.encode(where);
                        }

                        this.fetchAlert = new Alert("Fetching", "Wait, retreiving informations...", null, AlertType.INFO);
                        this.progressGauge = new Gauge(null, false, Gauge.INDEFINITE, Gauge.INCREMENTAL_IDLE);
                        ImageUtils.setIndicator(this.fetchAlert, this.progressGauge);
                        this.fetchAlert.setTimeout(Alert.FOREVER);
                        this.display.setCurrent(this.fetchAlert);
                        // The whole search address is encoded into a single parameter of another
                        // address. The reply arrives through onStreamReceived, and the listener
                        // callbacks stop the progress gauge.
                        HttpFetcher conn = new HttpFetcher("http://maps-proxy.example/mob/find.php?url=" + UrlEncoder.encode(request));
                        conn.listener = this;
                        conn.start();
                    } else if (c == this.cancelCmd) {
                        this.display.setCurrent(this.mapScreen);
                    } else {
                        // Any other command, such as the Previous Results command a search adds,
                        // returns to the last results list.
                        this.display.setCurrent(this.resultsList);
                    }
                } else if (d == this.directionsForm) {
                    // Stores the typed endpoints, resolves "here" and saved place names to
                    // coordinates, and adds the current view bounds the same way the search does.
                    if (c == this.okCmd) {
                        String fromAddr = ((TextField) this.directionsForm.get(0)).getString();
                        String toAddr = ((TextField) this.directionsForm.get(2)).getString();
                        this.settings.put("From", fromAddr);
                        this.settings.put("To", toAddr);
                        this.settings.save(false);
                        System.out.println("From:" + fromAddr);
                        String fromCoord = this.resolveLocation(fromAddr);
                        String toCoord = this.resolveLocation(toAddr);
                        centerX = this.mapScreen.centerX;
                        centerY = this.mapScreen.centerY;
                        spanX = this.mapScreen.getWidth() * (1 << this.mapScreen.zoom);
                        spanY = this.mapScreen.getHeight() * (1 << this.mapScreen.zoom);
                        String viewport = "&sll=" + MapCanvas.yToLat(centerY - spanY / 2) + "%2c" + MapCanvas.xToLon(centerX + spanX / 2) + "&sspn=" + MapCanvas.yToLat(centerY + spanY / 2) + "%2c" + MapCanvas.xToLon(centerX - spanX / 2);
                        newUrl1 = "http://maps.google.com/maps?output=js&hl=en&f=l" + viewport + "&saddr=" + UrlEncoder.encode(fromCoord.replace('\n', ' ')) + "&daddr=" + UrlEncoder.encode(toCoord.replace('\n', ' '));
                        // Newlines become spaces. Addresses from parseResponse end each line with
                        // a newline.
                        newUrl1 = newUrl1.replace(' ', '+').replace('\n', '+');

                        System.out.println("Raw map url:" + newUrl1);

                        this.fetchAlert = new Alert("Fetching", "Wait, retreiving informations...", null, AlertType.INFO);
                        this.progressGauge = new Gauge(null, false, Gauge.INDEFINITE, Gauge.INCREMENTAL_IDLE);
                        ImageUtils.setIndicator(this.fetchAlert, this.progressGauge);
                        this.fetchAlert.setTimeout(Alert.FOREVER);
                        this.display.setCurrent(this.fetchAlert);
                        HttpFetcher conn = new HttpFetcher("http://maps-proxy.example/mob/dir.php?url=" + UrlEncoder.encode(newUrl1));
                        conn.listener = this;
                        conn.start();
                    } else if (c == this.myPlacesCmd) {
                        // Hands My Places to the map-screen branch, so the places list opens in
                        // place of the directions form.
                        this.commandAction(c, this.mapScreen);
                    } else if (c == this.cancelCmd) {
                        this.display.setCurrent(this.mapScreen);
                    } else {
                        this.display.setCurrent(this.resultsList);
                    }
                } else if (d == this.optionsForm) {
                    // Each flag is applied to the live object and stored under the key
                    // initSettings reads at start, so keep both places aligned when adding an
                    // option.
                    if (c == this.okCmd) {
                        ChoiceGroup optionsGroup = (ChoiceGroup) this.optionsForm.get(0);
                        options = new boolean[optionsGroup.size()];
                        optionsGroup.getSelectedFlags(options);
                        this.mapScreen.showLatLon = options[0];
                        this.settings.put("drawLatLon", this.mapScreen.showLatLon);
                        this.mapScreen.showCrosshair = options[1];
                        this.settings.put("displayCross", this.mapScreen.showCrosshair);
                        this.mapScreen.showScaleBar = options[2];
                        this.settings.put("displayScale", this.mapScreen.showScaleBar);
                        MapCanvas.setHighDensity(options[3]);
                        this.settings.put("useProxy", MapCanvas.isHighDensity());
                        TileImage.m_rmsEnabled = options[4];
                        this.settings.put("useRMS", TileImage.m_rmsEnabled);
                        this.bluetoothEnabled = options[5];
                        this.settings.put("useBlueTooth", this.bluetoothEnabled);
                        this.mapScreen.allowFallbackTiles = options[6];
                        this.settings.put("useResampledImages", this.mapScreen.allowFallbackTiles);
                        TileImage.m_fileSystem = options[7];
                        this.settings.put("useFileAPI", TileImage.m_fileSystem);
                        this.mapScreen.showHeapUsage = options[8];
                        this.settings.put("drawKbUsage", this.mapScreen.showHeapUsage);
                        navizonEnabled = options[9];
                        this.settings.put("useNavizon", navizonEnabled);
                        if (!ImageUtils.isRestrictedDevice()) {
                            Gauge optionsBufferSize = (Gauge) this.optionsForm.get(1);
                            // The gauge shows the count minus 10, so a value of 5 asks for 15
                            // tiles.
                            this.mapScreen.ensureBufferSize(10 + optionsBufferSize.getValue());
                        } else {
                            TextField bufferField = (TextField) this.optionsForm.get(1);
                            // This field holds the tile count itself.
                            this.mapScreen.ensureBufferSize(Integer.parseInt(bufferField.getString()));
                        }

                        // Stores the count read back from MapCanvas after the resize, not the
                        // value that was requested.
                        this.settings.put("bufferSize", MapCanvas.getTileCount());
                        this.settings.save(false);
                        this.display.setCurrent(this.mapScreen);
                        this.optionsForm = null;
                    } else if (c == this.debugCmd) {
                        // Debug stays on for the rest of the session and enables the extra
                        // printing guarded by ImageUtils.debug elsewhere. Lines inserted at 0
                        // appear in reverse order of these calls, while the cache description and
                        // the log are added at the end.
                        ImageUtils.debug = true;
                        debugBox.insert("Id:" + this.userId, 0);
                        debugBox.insert("Root dir:" + TileImage.m_cacheUrlPrefix, 0);
                        debugBox.insert("Mem:" + Runtime.getRuntime().totalMemory() + "\n", 0);
                        debugBox.insert("Free:" + Runtime.getRuntime().freeMemory() + "\n", 0);
                        debugBox.insert("JSR179 enabeld:" + ImageUtils.hasLocationApi + "\n", 0);
                        debugBox.insert("JSR082 enabeld:" + ImageUtils.hasBluetooth + "\n", 0);
                        debugBox.insert("Obex enabeld:" + ImageUtils.hasObex + "\n", 0);
                        debugBox.insert("CLDC1.1:" + ImageUtils.isCldc11 + "\n", 0);

                        try {
                            // Inserting past the box's maximum size throws, and then a short hint
                            // is appended instead of the cache description.
                            debugBox.insert("\n\n" + TileImage.describeCache(), debugBox.getString().length());
                        } catch (Exception e) {
                            debugBox.insert("\n\nincrease size....", debugBox.getString().length());
                        }

                        debugBox.insert(ImageUtils.debugLog, debugBox.getString().length());

                        this.display.setCurrent(debugBox);
                    } else {
                        this.display.setCurrent(this.mapScreen);
                        this.optionsForm = null;
                    }
                } else if (d == this.resultsList) {
                    // onStreamReceived adds each location to mapScreen.elements and to this list
                    // in the same step, so the list index is used directly as the element index.
                    if (c == List.SELECT_COMMAND) {
                        selectedIndex = this.resultsList.getSelectedIndex();
                        loc = (Marker) this.mapScreen.elements.elementAt(selectedIndex);
                        // Track mode is switched off only while GPS is enabled, before the view
                        // moves to the result at the current zoom.
                        if (this.mapScreen.gpsEnabled) {
                            this.mapScreen.trackEnabled = false;
                        }

                        this.mapScreen.fitToView();
                        this.mapScreen.gotoPosition(loc.lon, loc.lat, this.mapScreen.zoom, this.mapScreen.satelliteMode);
                    }

                    this.display.setCurrent(this.mapScreen);
                } else if (d == this.placeForm) {
                    // Dials the selected place's number with brackets, spaces and dashes removed;
                    // if the request throws, an error alert is set over the map.
                    if (c == this.telCmd) {
                        if (this.mapScreen.selected.phone != null) {
                            try {
                                this.platformRequest("tel:" + stripPhone(this.mapScreen.selected.phone));
                            } catch (Exception e) {
                                Alert callAlert = new Alert("Error while trying to call the number");
                                this.display.setCurrent(callAlert, this.mapScreen);
                            }

                            this.display.setCurrent(this.mapScreen);
                        }
                    } else {
                        // Each redirect returns at once, so the final setCurrent to the map does
                        // not replace the screen the nested call has just shown.
                        if (c == this.toHereCmd) {
                            this.toPlace = this.mapScreen.selected;
                            this.commandAction(this.directionsCmd, this.mapScreen);
                            return;
                        }

                        if (c == this.fromHereCmd) {
                            this.fromPlace = this.mapScreen.selected;
                            this.commandAction(this.directionsCmd, this.mapScreen);
                            return;
                        }

                        if (c == this.markCmd) {
                            this.commandAction(this.markCmd, this.mapScreen);
                            return;
                        }

                        this.display.setCurrent(this.mapScreen);
                    }
                } else if (d == debugBox) {
                    this.display.setCurrent(this.mapScreen);
                }
            }
        }

    }

    /**
     * Decodes a Google encoded polyline (5-bit chunks, latitude and longitude
     * alternating, in 1e-5 degrees) into map coordinates.
     */
    public static int[] decodePolyline(String line) {
        int index = 0;
        int b = 0;
        int count = 0;
        int result = 0;
        int len = line.length();
        float x = 0.0F;
        float y = 0.0F;
        float[] o = new float[256];
        int ptr = 0;

        while (index < len) {
            // Subtracting 63 leaves 5 data bits and the continuation bit 0x20; for example '_'
            // (95) gives 32, so the continuation bit is set and the data is 0.
            if ((b = line.charAt(index) - 63) < 0) {
                b += 256;
            }

            int more = b & 0x20;
            // Chunks arrive least significant first, with chunk k shifted left by 5*k bits.
            result += (b & 0x1f) << 5 * index;
            ++index;
            if (more == 0) {
                // Once a value ends, the consumed prefix is cut off and index restarts at 0, so
                // the shift 5*index counts from the start of the next value.
                line = line.substring(index);
                len = line.length();
                index = 0;
                float had = count % 2 == 0 ? x : y;
                // An even result is a positive delta and an odd one negative: result 4 adds 2e-5
                // degrees and result 5 subtracts 3e-5. The delta is added to the previous value of
                // the same coordinate, kept in x for even counts and in y for odd ones.
                had = result % 2 == 0 ? had + result / 2 / 100000.0F : had - (result + 1) / 2 / 100000.0F;
                if (count % 2 == 0) {
                    x = had;
                } else {
                    y = had;
                }

                ++count;
                result = 0;
                o[ptr++] = had;
                // The buffer grows by 256 entries each time it fills, so the number of points has
                // no fixed limit.
                if (ptr >= o.length) {
                    float[] no = new float[o.length + 256];
                    System.arraycopy(o, 0, no, 0, o.length);
                    o = no;
                }

                if (ImageUtils.debug)
                    System.out.println(had + "");
            }
        }

        int[] result2 = new int[ptr];

        // Pairs become map units with latitude first, so the result alternates y and x;
        // onStreamReceived reads vertex i as overlayPath[2i] for y and [2i+1] for x.
        for (int i = 0; i < ptr; i += 2) {
            result2[i] = MapCanvas.latToY(o[i]);
            result2[i + 1] = MapCanvas.lonToX(o[i + 1]);
        }

        return result2;
    }

    /**
     * Also copies the id into the map's userId, which requires mapScreen to exist; so this
     * is valid only after initSettings.
     */
    public final void setUserId(int userId) {
        this.userId = userId;
        this.mapScreen.userId = userId;
    }

    public final void onRequestComplete(HttpFetcher conn) {
    }

    /**
     * Reuses the alert shown during the request, so the error code replaces the waiting text.
     */
    public final void onRequestError(int code) {
        this.fetchAlert.setString("Error:" + code);
        this.display.setCurrent(this.fetchAlert);
    }

    /**
     * Parses a search or directions reply in one pass, with flags recording which element is open.
     * Search replies hold location elements with point, title, address and phone children, each
     * turned into a marker and a results entry. Directions replies hold source, destination,
     * encoded points and segments. alreadyDone counts locations and segment attributes, and every
     * path returns false.
     */
    public final boolean onStreamReceived(InputStream in) {
        int alreadyDone = 0;
        String errorMessage = null;

        try {
            KXmlParser parser;
            (parser = new KXmlParser()).setFeature("http://xmlpull.org/v1/doc/features.html#relaxed", true);
            parser.setInput(in, "UTF-8");
            boolean inLocation = false;
            boolean parsing = true;
            boolean inTitle = false;
            boolean inRef = false;
            boolean inAddress = false;
            boolean inPhone = false;
            boolean inSegment = false;
            boolean inDirections = false;
            boolean inError = false;
            String lat = null;
            String lon = null;
            RouteSegment currentSegment = null;
            Marker loc = null;
            // clearOverlays runs before any element is read, so it happens even if the reply then
            // fails to parse.
            this.mapScreen.clearOverlays();

            while (parsing) {
                switch (parser.next()) {
                    case XmlPullParser.END_DOCUMENT:
                        // Reaching the end of the document fits the view and returns before the
                        // nothing-found check further down.
                        this.mapScreen.zoomToFit(80);
                        return false;
                    case XmlPullParser.START_TAG:
                        System.out.println("Start tag:" + parser.getName());
                        // item tags carry nothing of their own; only their children are handled.
                        if (parser.getName().equals("item")) {
                            continue;
                        }

                        if (parser.getName().equals("location")) {
                            inLocation = true;
                            continue;
                        }

                        if (parser.getName().equals("directions")) {
                            inDirections = true;
                            if (this.segmentScreen != null) {
                                this.segmentScreen.deleteAll();
                            }
                            continue;
                        }

                        if (parser.getName().equals("error")) {
                            inError = true;
                            continue;
                        }

                        // While a directions element is open, child tags are handled here and
                        // never reach the location handling below.
                        if (inDirections) {
                            if (parser.getName().equals("source")) {
                                // Attributes are read by position: index 0 is taken as latitude
                                // and index 1 as longitude, as with point below.
                                lat = parser.getAttributeValue(0);
                                lon = parser.getAttributeValue(1);
                                loc = new Marker(Float.parseFloat(lon), Float.parseFloat(lat));
                                loc.name = "source";
                                loc.color = 0xff00;
                                this.mapScreen.clearOverlays();
                                this.mapScreen.elements.addElement(loc);
                                // next() moves onto the element's text, which becomes the
                                // description; source leaves its closing tag to the END_TAG case,
                                // while destination calls next() once more to step past it.
                                parser.next();
                                loc.description = parser.getText();
                                continue;
                            }

                            if (parser.getName().equals("destination")) {
                                lat = parser.getAttributeValue(0);
                                lon = parser.getAttributeValue(1);
                                loc = new Marker(Float.parseFloat(lon), Float.parseFloat(lat));
                                loc.name = "destination";
                                loc.color = 16711680;
                                this.mapScreen.elements.addElement(loc);
                                // The destination also becomes the canvas target.
                                this.mapScreen.target = loc;
                                parser.next();
                                loc.description = parser.getText();
                                parser.next();
                                continue;
                            }

                            if (parser.getName().equals("points")) {
                                // The two next() calls step over the text and the closing tag, so
                                // the END_TAG case never sees the end of points.
                                parser.next();
                                String points = parser.getText();
                                parser.next();

                                try {
                                    this.mapScreen.overlayPath = decodePolyline(points);
                                } catch (Exception e) {
                                    System.out.println("ERROR while decode polylines....");
                                }

                                System.out.println("points:" + points);
                                continue;
                            }

                            if (parser.getName().equals("levels")) {
                                parser.next();
                                String levels = parser.getText();
                                parser.next();
                                System.out.println("levels:" + levels);
                                continue;
                            }

                            if (parser.getName().equals("segments")) {
                                // A new segment screen is created and shown when segments starts,
                                // replacing any earlier one, while the directions start tag only
                                // empties an existing one.
                                this.segmentScreen = new SegmentScreen(this.display, this.mapScreen);
                                this.display.setCurrent(this.segmentScreen);
                                continue;
                            }

                            if (parser.getName().equals("error")) {
                                inError = true;
                                continue;
                            }

                            // Each segment joins the canvas elements as soon as it starts and
                            // joins the segment screen at its closing tag. pointIndex places it on
                            // that vertex of the decoded path, so points must come before
                            // segments; a bad index is printed and the segment is left unplaced.
                            if (parser.getName().equals("segment")) {
                                currentSegment = new RouteSegment();
                                currentSegment.iconType = 3;
                                currentSegment.color = 10522768;
                                this.mapScreen.elements.addElement(currentSegment);

                                for (int i = 0; i < parser.getAttributeCount(); i++) {
                                    String otitle = parser.getAttributeName(i);
                                    String text = parser.getAttributeValue(i);
                                    if (!otitle.equals("distance")) {
                                        if (otitle.equals("meters")) {
                                            currentSegment.meters = Integer.parseInt(text);
                                        } else if (otitle.equals("pointIndex")) {
                                            try {
                                                currentSegment.pointIndex = Integer.parseInt(text);
                                                // Vertex i sits at overlayPath[2i+1] for x and [2i]
                                                // for y, so pointIndex 3 reads entries 7 and 6.
                                                currentSegment.lon = MapCanvas.xToLon(this.mapScreen.overlayPath[currentSegment.pointIndex * 2 + 1]);
                                                currentSegment.lat = MapCanvas.yToLat(this.mapScreen.overlayPath[currentSegment.pointIndex * 2]);
                                                currentSegment.updateProjection();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        } else if (!otitle.equals("time")) {
                                            if (otitle.equals("seconds")) {
                                                int seconds = Integer.parseInt(text);
                                            } else {
                                                otitle.equals("time");
                                            }
                                        }
                                    }

                                    // The count and the description reset run once per attribute,
                                    // so a segment with three attributes adds 3; a segment with no
                                    // attributes leaves inSegment false and its text is not
                                    // collected.
                                    ++alreadyDone;
                                    currentSegment.description = "";
                                    inSegment = true;
                                }
                                continue;
                            }

                            if (parser.getName().equals("address")) {
                                inAddress = true;
                            }
                            continue;
                        }

                        // point creates the marker that title, address and phone write into, so it
                        // must come first; a title inside a reference element is ignored.
                        if (inLocation) {
                            if (parser.getName().equals("point")) {
                                lat = parser.getAttributeValue(0);
                                lon = parser.getAttributeValue(1);
                                loc = new Marker(Float.parseFloat(lon), Float.parseFloat(lat));
                                continue;
                            }

                            if (parser.getName().equals("title") && !inRef) {
                                inTitle = true;
                                continue;
                            }

                            if (parser.getName().equals("reference")) {
                                inRef = true;
                                continue;
                            }

                            if (parser.getName().equals("address")) {
                                inAddress = true;
                                continue;
                            }

                            if (parser.getName().equals("phone")) {
                                inPhone = true;
                                continue;
                            }
                        }
                        continue;
                    case XmlPullParser.END_TAG:
                        // At the closing location tag the marker is added to the canvas and to the
                        // list, and an empty name takes the address. The first location creates
                        // and shows the results list, stops the progress gauge and adds a Previous
                        // Results command to the find form.
                        if (parser.getName().equals("location")) {
                            inLocation = false;
                            this.mapScreen.elements.addElement(loc);
                            if (loc.name.equals("")) {
                                loc.name = loc.address;
                            }

                            if (alreadyDone == 0) {
                                this.resultsList = new List("Results", List.IMPLICIT);
                                this.resultsList.addCommand(this.cancelCmd);
                                this.resultsList.setCommandListener(this);
                                this.findForm.addCommand(new Command("Previous Results", Command.EXIT, 3));
                                this.display.setCurrent(this.resultsList);
                                ImageUtils.stopProgress(this.progressGauge);
                            }

                            this.resultsList.append(loc.name, null);
                            ++alreadyDone;
                            continue;
                        }

                        if (parser.getName().equals("page")) {
                            // The closing page element ends the loop.
                            parsing = false;
                            continue;
                        }

                        if (parser.getName().equals("title")) {
                            inTitle = false;
                            continue;
                        }

                        if (parser.getName().equals("reference")) {
                            inRef = false;
                            continue;
                        }

                        if (parser.getName().equals("address")) {
                            inAddress = false;
                            continue;
                        }

                        if (parser.getName().equals("phone")) {
                            inPhone = false;
                            continue;
                        }

                        if (parser.getName().equals("error")) {
                            inError = false;
                            continue;
                        }

                        // Fits the view as soon as the directions element closes.
                        if (parser.getName().equals("directions")) {
                            inDirections = false;
                            this.mapScreen.zoomToFit(80);
                            continue;
                        }

                        // Hands the finished segment to the screen that the segments tag created.
                        if (parser.getName().equals("segment")) {
                            System.out.println(currentSegment.toString());
                            this.segmentScreen.addSegment(currentSegment);
                            inSegment = false;
                            continue;
                        }

                        if (parser.getName().equals("segments")) {
                        }
                        continue;
                    case XmlPullParser.TEXT:
                        // Text is appended, so a title split across several text events is joined,
                        // and each address line gets a trailing newline.
                        if (inTitle && !inRef) {
                            loc.name = loc.name + parser.getText();
                        }

                        if (inAddress) {
                            loc.address = loc.address + parser.getText() + "\n";
                        }

                        // Phone text takes priority: text counts for a segment or an error only
                        // when no phone is open. Error text shows an alert over the map at once
                        // and is also kept for the nothing-found alert at the end.
                        if (inPhone) {
                            loc.phone = parser.getText();
                        } else if (inSegment) {
                            currentSegment.description = currentSegment.description + parser.getText();
                        } else if (inError) {
                            errorMessage = parser.getText();
                            System.out.println("Error:" + errorMessage);
                            Alert uaAlert = new Alert("Error...", errorMessage, null, AlertType.ERROR);
                            this.display.setCurrent(uaAlert, this.mapScreen);
                            uaAlert.setTimeout(Alert.FOREVER);
                        }
                        continue;
                    default:
                        continue;
                }
            }
        } catch (Exception e) {
            // An exception while reading or parsing shows its text over the map, and control still
            // reaches the check below.
            e.printStackTrace();
            Alert alert = new Alert("Error...", e.toString(), null, AlertType.ERROR);
            this.display.setCurrent(alert, this.mapScreen);
        }

        // Reached when the closing page element ends the loop or after an exception; if nothing
        // was counted, an alert shows the last error text, which may be null.
        if (alreadyDone == 0) {
            Alert uaAlert = new Alert("Fetching...", errorMessage, null, AlertType.ERROR);
            this.display.setCurrent(uaAlert, this.mapScreen);
            uaAlert.setTimeout(Alert.FOREVER);
            return false;
        } else {
            return false;
        }
    }

    /**
     * Stops the progress indicator and returns true whatever the status.
     */
    public final boolean onLineRead(String status) {
        ImageUtils.stopProgress(this.progressGauge);
        return true;
    }

    /**
     * Drops brackets, spaces and dashes and keeps every other character, so "(555) 123-4567"
     * becomes "5551234567" and a leading '+' survives.
     */
    public static String stripPhone(String orig) {
        StringBuffer b = new StringBuffer();

        for (int i = 0; i < orig.length(); ++i) {
            char c;
            if ((c = orig.charAt(i)) != '(' && c != ')' && c != ' ' && c != '-') {
                b.append(c);
            }
        }

        return b.toString();
    }

    /**
     * Builds a details form for a marker: description only when it is non-empty, the address
     * always (possibly null), the photo, a read-only phone field with the Tel command only when a
     * phone exists, and a URL link. Its commands return through the placeForm branch, where Tel
     * dials mapScreen.selected rather than this loc. A null loc does nothing, and the result is
     * always false.
     */
    public final boolean showPlaceDetails(MapCanvas c, Marker loc) {
        System.out.println("c:" + c + " loc:" + loc);
        if (loc != null) {
            this.placeForm = new Form(loc.name);
            if (loc.description != null && !loc.description.equals("")) {
                this.placeForm.append(new StringItem("Desc:", loc.description));
            }

            this.placeForm.append(new StringItem("Adr:", loc.address));
            if (loc.photo != null) {
                this.placeForm.append(new PhotoItem(loc.photo));
            }

            if (loc.phone != null) {
                String phoneStripped = stripPhone(loc.phone).trim();
                this.placeForm.append(new TextField("Tel:", phoneStripped, 20, TextField.UNEDITABLE | TextField.PHONENUMBER));
                this.placeForm.addCommand(this.telCmd);
            }

            if (loc.url != null) {
                this.placeForm.append(new StringItem("URL:", loc.url, Item.HYPERLINK));
            }

            this.placeForm.addCommand(this.cancelCmd);
            this.placeForm.addCommand(this.fromHereCmd);
            this.placeForm.addCommand(this.toHereCmd);
            this.placeForm.addCommand(this.markCmd);
            this.placeForm.setCommandListener(this);
            this.display.setCurrent(this.placeForm);
        }

        return false;
    }

    private void stepMode(int delta) {
        this.mapScreen.cycleMode(this.mapScreen.mode + delta);
    }

    /**
     * With the menu hidden, keys 4 and 6 step the display mode down or up instead of reaching the
     * canvas. Always returns false.
     */
    public final boolean handleKey(MapCanvas c, int key) {
        if (!c.menuVisible) {
            switch (key) {
                case Canvas.KEY_NUM4:
                    this.stepMode(-1);
                    return false;
                case Canvas.KEY_NUM6:
                    this.stepMode(1);
                    return false;
                default:
                    // Every other key, and every key while the menu is visible, goes to the
                    // canvas's own handleKey.
                    c.handleKey(key);
                    return false;
            }
        } else {
            c.handleKey(key);
            return false;
        }
    }
// state:
    public Settings settings;

    /**
     * Static, so it is shared by all instances; read from useNavizon in initSettings and changed
     * by option 9 of the options form.
     */
    public static boolean navizonEnabled = false;

    /**
     * -1 when the location form creates a place; while editing it holds a places-list index, set
     * by Edit and reset only by Mark.
     */
    public int editIndex;

    /**
     * Set first from device abilities in initApp, then overwritten by the stored useBlueTooth in
     * initSettings; the GPS toggle check in initSettings sees the first value.
     */
    public boolean bluetoothEnabled;

    /**
     * -1 until setUserId runs with the stored Id; destroyApp writes initDone only when it is not
     * -1.
     */
    public int userId;

    /**
     * Guards the one-time setup in startApp, so resuming does not reload places or rebuild the
     * canvas.
     */
    public boolean started;

    /**
     * Number of launches so far, starting from 0, saved back in initSettings on each run.
     */
    public int initCount;

    /**
     * Set by each constructor call to the newest instance.
     */
    public static MapMain instance = null;

}
