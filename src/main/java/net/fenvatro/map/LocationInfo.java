package net.fenvatro.map;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

import com.dalvivik.net.UrlEncoder;

import net.fenvatro.util.Utils;

/**
 * A set of places and a path. As a map layer it is a URL template that the map fills from its view
 * (create), fetched and parsed into markers and shown on the map. As a track it holds points
 * (position, altitude, time) and waypoints, is listed in all and kept in the record store "Tracks",
 * and is exported as KML or GPX. Replies and imports are read as KML, GPX, or any XML whose
 * elements carry lat/lon (or latitude/longitude) attributes.
 */
public final class LocationInfo implements Runnable {
    /** The tracks, in the order of the Tracks list. */
    public static Vector all = new Vector();
    /** Seconds between two recorded points. */
    public static int samplingInterval = 5;
    /** Points recorded so far. */
    public static int savedCount = 0;
    /** The look of the markers a layer reads, unless it is given its own itemMarker. */
    public static Marker template = new Marker(0, 0);
    private static Vector listeners = new Vector();
    private static final String STORE = "Tracks";

    public String name = "";
    public String title = null;
    public String statusText = null;
    public boolean enabled = true;
    /** Set for layers that follow the view: the map calls onIdle when its view has rested. */
    public boolean autoRefresh = false;
    public boolean fromUrl = false;
    public Marker itemMarker = template;
    /** The waypoints, or a layer's places. */
    public Vector markers = new Vector();
    public int pointCount = 0;
    public int waypointCount = 0;
    /** One altitude a point, or null when the track has none. */
    public float[] altitudes = null;
    public long recordedTime = 0;
    /** The points as prepare writes them: 28 bytes each, latitude and longitude (double), altitude (float), time (long). */
    public byte[] rawData = null;

    private String url;
    private Display display;
    private String description;
    private MapCanvas canvas;
    private int recordId = -1;
    private int[] path = new int[0];
    private float[] pointAltitudes = new float[0];
    private long[] times = new long[0];

    /** A map layer for this URL template, fetched at once for the canvas's view. */
    public static LocationInfo create(Display display, String url, String description, MapCanvas canvas) {
        LocationInfo layer = new LocationInfo();
        layer.display = display;
        layer.description = description;
        layer.reload(url, canvas);
        return layer;
    }

    /** A new, empty track, stored and added to all. */
    public static LocationInfo create(Display display, String name) {
        LocationInfo track = new LocationInfo();
        track.name = name;
        track.recordedTime = System.currentTimeMillis();
        track.save();
        added(track);
        return track;
    }

    /** A track read from this URL on a thread of its own; shown on the canvas once read. */
    public static LocationInfo openUrl(Display display, String url, String description, MapCanvas canvas) {
        LocationInfo track = new LocationInfo();
        track.name = url.substring(url.lastIndexOf('/') + 1);
        track.display = display;
        track.description = description;
        added(track);
        track.reload(url, canvas);
        return track;
    }

    /** A track read from the stream, here and now. */
    public static LocationInfo openStream(Display display, InputStream in, String description) {
        LocationInfo track = new LocationInfo();
        track.name = "Import";
        track.display = display;
        track.description = description;
        added(track);
        track.showDescription();
        track.read(in);
        return track;
    }

    /** Reads the tracks kept in the store into all. */
    public static void loadAll() {
        try {
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            while (records.hasNextElement()) {
                int id = records.nextRecordId();
                LocationInfo track = new LocationInfo();
                track.recordId = id;
                track.readRecord(store.getRecord(id));
                added(track);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void delete(LocationInfo track) {
        all.removeElement(track);
        try {
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            if (track.recordId != -1) {
                store.deleteRecord(track.recordId);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Listeners hear of every track added (onPlacesUpdated) and of everything read (onPlacesLoaded). */
    public static void addListener(PlaceListener listener) {
        listeners.addElement(listener);
    }

    private static void added(LocationInfo track) {
        all.addElement(track);
        for (int i = 0; i < listeners.size(); i++) {
            ((PlaceListener) listeners.elementAt(i)).onPlacesUpdated(track);
        }
    }

    public void reload(String url, MapCanvas canvas) {
        this.url = url;
        reload(canvas);
    }

    /** Fetches the URL again, filled from the canvas's view when there is a canvas. */
    public void reload(MapCanvas canvas) {
        this.canvas = canvas;
        showDescription();
        new Thread(this).start();
    }

    /** Called when the map's view has rested: a layer that is on follows the view. */
    public void onIdle(MapCanvas canvas) {
        if (enabled) {
            reload(canvas);
        }
    }

    /** Shows the description the first time only. */
    private void showDescription() {
        if (display != null && description != null) {
            display.setCurrent(new Alert(title == null ? "Loading" : title, description, null, AlertType.INFO));
            description = null;
        }
    }

    public void run() {
        HttpConnection c = null;
        try {
            // A template inside a proxied URL holds its tokens URL-encoded ("%21minlat%21").
            c = (HttpConnection) Connector.open(canvas == null ? url : canvas.fillTemplate(Utils.replace(url, "%21", "!")));
            if (c.getResponseCode() != HttpConnection.HTTP_OK) {
                throw new IOException("HTTP " + c.getResponseCode());
            }
            InputStream in = c.openInputStream();
            read(in);
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
            statusText = (title == null ? name : title) + ": " + e.getMessage();
            if (canvas != null) {
                canvas.repaint();
            }
        } finally {
            try {
                if (c != null) {
                    c.close();
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * Replaces the places and points with what the stream holds, keeps a track, shows the result
     * on the canvas and tells the listeners.
     */
    private void read(InputStream in) {
        markers = new Vector();
        pointCount = 0;
        try {
            parse(in);
            statusText = (title == null ? name : title) + ": " + markers.size();
        } catch (Exception e) {
            e.printStackTrace();
            statusText = (title == null ? name : title) + ": " + e.getMessage();
        }
        complete();
    }

    /** Keeps what was read or recorded: counts it, saves a track, shows it and tells the listeners. */
    public void complete() {
        finish();
        if (all.contains(this)) {
            save();
        }
        if (canvas != null && enabled) {
            canvas.setRoute(this, false);
        }
        for (int i = 0; i < listeners.size(); i++) {
            ((PlaceListener) listeners.elementAt(i)).onPlacesLoaded(this);
        }
    }

    private void parse(InputStream in) throws Exception {
        KXmlParser parser = new KXmlParser();
        parser.setFeature("http://xmlpull.org/v1/doc/features.html#relaxed", true);
        parser.setInput(in, null);
        Marker item = null;
        boolean inPath = false;
        String tag = "";
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                tag = parser.getName();
                String lat = attribute(parser, "lat", "latitude");
                String lon = attribute(parser, "lon", "longitude");
                if (tag.equals("LineString") || tag.equals("trkseg") || tag.equals("rte")) {
                    inPath = true;
                } else if (lat != null && lon != null && inPath) {
                    addPoint(Float.parseFloat(lon), Float.parseFloat(lat), 0, 0);
                } else if (lat != null && lon != null) {
                    item = itemMarker.copyAt(Float.parseFloat(lon), Float.parseFloat(lat));
                    String itemName = attribute(parser, "name", "title");
                    item.name = itemName == null ? "" : itemName;
                    item.url = attribute(parser, "url", "link");
                    markers.addElement(item);
                } else if (tag.equals("Placemark")) {
                    item = itemMarker.copyAt(0, 0);
                }
            } else if (event == XmlPullParser.TEXT) {
                String text = parser.getText().trim();
                if (tag.equals("coordinates")) {
                    readCoordinates(text, inPath ? null : item);
                } else if (tag.equals("ele") && inPath && pointCount > 0) {
                    pointAltitudes[pointCount - 1] = Float.parseFloat(text);
                } else if (tag.equals("name") && item != null) {
                    item.name = text;
                } else if (tag.equals("name")) {
                    name = text;
                } else if ((tag.equals("desc") || tag.equals("description")) && item != null) {
                    item.description = text;
                }
            } else if (event == XmlPullParser.END_TAG) {
                tag = parser.getName();
                if (tag.equals("LineString") || tag.equals("trkseg") || tag.equals("rte")) {
                    inPath = false;
                } else if (tag.equals("Placemark") || tag.equals("wpt")) {
                    item = null;
                }
                tag = "";
            }
        }
    }

    private static String attribute(XmlPullParser parser, String name, String otherName) {
        String value = parser.getAttributeValue(null, name);
        return value != null ? value : parser.getAttributeValue(null, otherName);
    }

    /**
     * Reads KML "lon,lat[,alt]" tuples: the first places the item when there is one, else each is
     * a point of the path.
     */
    private void readCoordinates(String text, Marker item) {
        int start = 0;
        while (start < text.length()) {
            int end = start;
            while (end < text.length() && text.charAt(end) > ' ') {
                end++;
            }
            if (end > start) {
                String tuple = text.substring(start, end);
                int c1 = tuple.indexOf(',');
                int c2 = tuple.indexOf(',', c1 + 1);
                float lon = Float.parseFloat(tuple.substring(0, c1));
                float lat = Float.parseFloat(tuple.substring(c1 + 1, c2 == -1 ? tuple.length() : c2));
                if (item != null) {
                    item.lon = lon;
                    item.lat = lat;
                    item.updateProjection();
                    markers.addElement(item);
                    return;
                }
                addPoint(lon, lat, c2 == -1 ? 0 : Float.parseFloat(tuple.substring(c2 + 1)), 0);
            }
            start = end + 1;
        }
    }

    public void addPoint(float lon, float lat, float altitude, long time) {
        if (pointCount == times.length) {
            int[] newPath = new int[path.length * 2 + 64];
            float[] newAltitudes = new float[newPath.length / 2];
            long[] newTimes = new long[newPath.length / 2];
            System.arraycopy(path, 0, newPath, 0, path.length);
            System.arraycopy(pointAltitudes, 0, newAltitudes, 0, pointCount);
            System.arraycopy(times, 0, newTimes, 0, pointCount);
            path = newPath;
            pointAltitudes = newAltitudes;
            times = newTimes;
        }
        path[pointCount * 2] = MapCanvas.latToY(lat);
        path[pointCount * 2 + 1] = MapCanvas.lonToX(lon);
        pointAltitudes[pointCount] = altitude;
        times[pointCount] = time;
        pointCount++;
    }

    /** Updates the counts and the altitudes from the points and waypoints read. */
    private void finish() {
        waypointCount = markers.size();
        altitudes = null;
        for (int i = 0; i < pointCount; i++) {
            if (pointAltitudes[i] != 0) {
                altitudes = new float[pointCount];
                System.arraycopy(pointAltitudes, 0, altitudes, 0, pointCount);
                break;
            }
        }
    }

    /** The path as (y, x) pairs in map coordinates, or null when there are no points. */
    public int[] getPathPoints() {
        if (pointCount == 0) {
            return null;
        }
        int[] result = new int[pointCount * 2];
        System.arraycopy(path, 0, result, 0, result.length);
        return result;
    }

    public Vector getMarkers() {
        return markers;
    }

    /** The markers in a list of the map's own: what the map adds later stays off the track. */
    public Vector getOverlays() {
        Vector overlays = new Vector();
        for (int i = 0; i < markers.size(); i++) {
            overlays.addElement(markers.elementAt(i));
        }
        return overlays;
    }

    public void rename(String newName) {
        name = newName;
        save();
    }

    /** The URL with !name! replaced by this track's name. */
    public String expandUrl(String template) {
        int i = template.indexOf("!name!");
        return i == -1 ? template : template.substring(0, i) + UrlEncoder.encode(name) + template.substring(i + 6);
    }

    /** Fills rawData from the points. */
    public void prepare() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int i = 0; i < pointCount; i++) {
            out.writeDouble(MapCanvas.yToLat(path[i * 2]));
            out.writeDouble(MapCanvas.xToLon(path[i * 2 + 1]));
            out.writeFloat(pointAltitudes[i]);
            out.writeLong(times[i]);
        }
        rawData = bytes.toByteArray();
    }

    /** Writes the track to the store, as a new record the first time. */
    private void save() {
        try {
            prepare();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(name);
            out.writeLong(recordedTime);
            out.writeInt(markers.size());
            for (int i = 0; i < markers.size(); i++) {
                out.writeUTF(((Marker) markers.elementAt(i)).serialize());
            }
            out.writeInt(pointCount);
            out.write(rawData);
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            if (recordId == -1) {
                recordId = store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(recordId, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void readRecord(byte[] data) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        name = in.readUTF();
        recordedTime = in.readLong();
        for (int i = in.readInt(); i > 0; i--) {
            markers.addElement(Marker.parse(in.readUTF()));
        }
        for (int i = in.readInt(); i > 0; i--) {
            double lat = in.readDouble();
            double lon = in.readDouble();
            float altitude = in.readFloat();
            addPoint((float) lon, (float) lat, altitude, in.readLong());
        }
        finish();
    }

    /** Writes the waypoints and the path as KML (format 0) or GPX (format 1). */
    public void export(OutputStream os, int format) throws IOException {
        StringBuffer b = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        boolean kml = format == 0;
        b.append(kml ? "<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document><name>" : "<gpx version=\"1.1\" creator=\"J2ME Map\">\n<metadata><name>");
        b.append(escape(name)).append(kml ? "</name>\n" : "</name></metadata>\n");
        for (int i = 0; i < markers.size(); i++) {
            Marker m = (Marker) markers.elementAt(i);
            if (kml) {
                b.append("<Placemark><name>").append(escape(m.name)).append("</name><description>").append(escape(m.description));
                b.append("</description><Point><coordinates>").append(m.lon).append(',').append(m.lat).append("</coordinates></Point></Placemark>\n");
            } else {
                b.append("<wpt lat=\"").append(m.lat).append("\" lon=\"").append(m.lon).append("\"><name>").append(escape(m.name));
                b.append("</name><desc>").append(escape(m.description)).append("</desc></wpt>\n");
            }
        }
        if (pointCount > 0) {
            b.append(kml ? "<Placemark><name>" : "<trk><name>").append(escape(name));
            b.append(kml ? "</name><LineString><coordinates>\n" : "</name><trkseg>\n");
            for (int i = 0; i < pointCount; i++) {
                float lat = MapCanvas.yToLat(path[i * 2]);
                float lon = MapCanvas.xToLon(path[i * 2 + 1]);
                if (kml) {
                    b.append(lon).append(',').append(lat).append(',').append(pointAltitudes[i]).append('\n');
                } else {
                    b.append("<trkpt lat=\"").append(lat).append("\" lon=\"").append(lon).append("\"><ele>");
                    b.append(pointAltitudes[i]).append("</ele></trkpt>\n");
                }
            }
            b.append(kml ? "</coordinates></LineString></Placemark>\n" : "</trkseg></trk>\n");
        }
        b.append(kml ? "</Document></kml>\n" : "</gpx>\n");
        os.write(b.toString().getBytes("UTF-8"));
        os.flush();
    }

    private static String escape(String s) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; s != null && i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '&') {
                b.append("&amp;");
            } else if (c == '<') {
                b.append("&lt;");
            } else if (c == '>') {
                b.append("&gt;");
            } else if (c == '"') {
                b.append("&quot;");
            } else {
                b.append(c);
            }
        }
        return b.toString();
    }
}
