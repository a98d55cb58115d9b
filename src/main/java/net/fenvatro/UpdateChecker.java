/*
 * Shows an info alert while a background thread registers the device with a server and reports the
 * outcome. The constructor builds a GET URL from the stored id and account settings, then starts
 * the thread. run sends device facts, every setting and every saved place as request headers, and
 * follows redirects. It then reads the reply as key:value lines up to a line starting with End.
 * The parsed pairs in hash decide the new id, the alert text, server-ordered changes to settings
 * and places, and an optional download prompt that commandAction later answers using hash and
 * downloadAlert.
 */
package net.fenvatro;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Gauge;

import biz.dsei.mobilezoo.MobileZooClient;
import com.dalvivik.net.UrlEncoder;
import net.fenvatro.map.Marker;
import net.fenvatro.util.ImageUtils;
import net.fenvatro.util.Settings;

/**
 * Serves as both the alert and its own command listener. Its text is replaced as run progresses,
 * first by log lines and finally by the server message or an error.
 */
public final class UpdateChecker extends Alert implements Runnable,
        CommandListener {

    /**
     * Read for the id, account fields and version, and written back with values the server
     * returns.
     */
    public Settings settings;

    public Alert downloadAlert;
    public Display display;
    public String registerUrl;
    /**
     * Pairs parsed from the server reply; it is null until run starts, and run replaces it with a
     * fresh table each time.
     */
    public Hashtable hash = null;

    /**
     * Indefinite busy indicator shown on this alert while run works; run removes it at its end.
     */
    public Gauge gauge = null;

    /**
     * Every appendLog message joined by newlines; it is shown after the exception text if run
     * fails.
     */
    public String log = "";

    /**
     * Shared by this alert and downloadAlert, so commandAction tells them apart by the displayable
     * rather than the command.
     */
    public Command okCommand = new Command("OK", Command.OK, 1);

    /**
     * Static and taken from MapMain.instance, which must already be set when the constructor runs;
     * run and commandAction use its map screen and places.
     */
    public static MapMain mapMain;

    public UpdateChecker(Display display, Settings settings, String str) {
        super("About...", str, null, AlertType.INFO);
        this.settings = settings;
        mapMain = MapMain.instance;

        { // init and start the loader
            // The alert stays until the user presses OK, since run keeps changing its text.
            this.setTimeout(Alert.FOREVER);
            addCommand(okCommand);
            setCommandListener(this);

            gauge = new Gauge(null, false, Gauge.INDEFINITE, Gauge.INCREMENTAL_IDLE);

            ImageUtils.setIndicator(this, gauge);

            this.display = display;

            registerUrl = "http://j2memap.example/register.php";

            // A stored id of -1 means not yet registered. A placeholder parameter then starts the
            // query so that every later parameter can begin with &. For example, id 42 gives
            // ?id=42, and no id gives ?dummy=1.
            registerUrl = this.getStoredId() != -1 ? registerUrl
                    + "?id=" + this.getStoredId() : registerUrl + "?dummy=1";

            String un = settings.getString("username", null);

            // The password parameter is added only together with a username.
            if (un != null) {
                registerUrl += "&username=" + UrlEncoder.encode(un) + "&password="
                        + UrlEncoder.encode(settings.getString("password", null));
            }
            String friends = settings.getString("friends", null);
            if (friends != null) {
                registerUrl += "&friends=" + UrlEncoder.encode(friends);
            }
            String nick = settings.getString("nick", null);
            if (nick != null) {
                registerUrl += "&nickName=" + UrlEncoder.encode(nick);
            }

            // hidePassword masks the password value so it does not reach the console.
            System.out.println("URL:" + hidePassword(registerUrl));

            // The network work runs on its own thread so the display can show this alert
            // meanwhile; registerUrl must be complete before this start.
            new Thread(this).start();
        }

    }

    private int getStoredId() {
        // -1 marks that no id is stored; the URL builder and the map screen's userId both see this
        // value.
        return settings.getInt("Id", -1);
    }

    /**
     * The full history goes to log, but only the newest message is shown on the alert.
     */
    private void appendLog(String s) {
        this.log += "\n" + s;
        this.setString(s);
    }

    private static void appendParam(final StringBuffer buf, final String name,
            final String val) {
        // The value is appended as given, and each call adds a leading &, so buf must already hold
        // a first parameter.
        buf.append("&" + name + "=" + val);
    }

    private static void appendSystemProperty(final StringBuffer buf,
            final String name, final String property) {
        // The parameter is added only when the device defines the property, and an exception while
        // appending is swallowed so it cannot abort the request.
        final String val = System.getProperty(property);
        //noinspection ProhibitedExceptionCaught
        try {
            if (val != null)
                appendParam(buf, name, val);
        } catch (final Exception e) {
        }
    }

    /**
     * Returns the url with the value of the password parameter hidden, for logging.
     */
    private static String hidePassword(String url) {
        if (url == null)
            return url;
        int start = url.indexOf("&password=");
        if (start == -1)
            return url;
        // Example: "?id=1&password=abc&nick=x" becomes "?id=1&password=****&nick=x". When password
        // is the last parameter, everything after it is replaced.
        start += "&password=".length();
        int end = url.indexOf('&', start);
        return url.substring(0, start) + "****"
                + (end == -1 ? "" : url.substring(end));
    }

    /**
     * Calls the server
     */
    public final void run() {
        // A fresh table per run means commandAction only sees the link from this reply.
        hash = new Hashtable();
        InputStream istr = null;
        HttpConnection c = null;
        String version = settings.getString("Ver", null);
        try {
            // When the version has two or more dots, only the last one is dropped and the result
            // is saved, e.g. "1.2.3" becomes "1.23", which Float.parseFloat can read later for the
            // CurVer comparison. A null version throws here and is ignored.
            int i = version.lastIndexOf('.');
            if (i != version.indexOf('.')) { //only remove last . if there are
                               // 2 .
                version = version.substring(0, i) + version.substring(i + 1);
                settings.putString("Ver", version);
            }
        } catch (Exception e) { //in case there isn't any
            
        }
        if (ImageUtils.debug)
            appendLog("sending...");
        try {
            int resp;

            // Each pass opens a new connection and sets all headers again. A redirect continues
            // with the new URL, and any other status leaves the loop.
            while (true) {
                c = (HttpConnection) Connector.open(registerUrl);

                final StringBuffer ready = new StringBuffer("toto=a");

                // Configuration, profiles, platform and encoding travel as request headers; a
                // missing platform is sent as the text null.
                c.setRequestProperty("J2ME_CONFIGURATION", System
                        .getProperty("microedition.configuration"));
                c.setRequestProperty("J2ME_PROFILES", System
                        .getProperty("microedition.profiles"));
                String s = System.getProperty("microedition.platform");
                if (s == null)
                    s = "null";
                c.setRequestProperty("J2ME_PLATFORM", s);

                c.setRequestProperty("J2ME_ENCODING", System
                        .getProperty("microedition.encoding"));
                appendParam(ready, "J2ME_LOCALE", System
                        .getProperty("microedition.locale"));

                appendParam(ready, "J2ME_WIDTH",
                        Integer.toString(mapMain.mapScreen.getWidth()));

                appendParam(ready, "J2ME_HEIGHT", Integer.toString(mapMain.mapScreen.getHeight()));

                appendParam(ready, "J2ME_ISCOLOR", String.valueOf(display
                        .isColor()));
                appendParam(ready, "J2ME_NUMCOLS", String.valueOf(display
                        .numColors()));

                appendParam(ready, "J2ME_TOTAL_MEMORY", String.valueOf(Runtime
                        .getRuntime().totalMemory()));
                appendParam(ready, "J2ME_FREE_MEMORY", String.valueOf(Runtime
                        .getRuntime().freeMemory()));

                // Concatenating with "" turns a null version into the text null instead of passing
                // null.
                c.setRequestProperty("MAP_VERSION", version + "");

                appendSystemProperty(ready, "J2ME_VIDEO_ENCODINGS",
                        "video.encodings");

                appendSystemProperty(ready, "J2ME_VIDEO_SNAPSHOTS_ENCODINGS",
                        "video.snapshot.encodings");

                // Device identity properties; appendSystemProperty leaves them out where the
                // device does not define them.
                appendSystemProperty(ready, "J2ME_NOKIA_IMEI",
                        "com.nokia.mid.imei");
                appendSystemProperty(ready, "J2ME_SE_IMEI",
                        "com.sonyericsson.imei");

                String cid = System.getProperty("CellID");

                if (cid != null) {
                    System.out.println("CellID:" + cid);
                    appendParam(ready, "CELL_ID", cid);
                }

                {
                    // Every stored setting becomes a SETTINGS_ header, with newlines replaced by
                    // spaces to keep each value on one header line. A value that is not a String
                    // throws ClassCastException, which ends run in the outer catch.
                    Hashtable hsettings = settings.getAll();
                    Enumeration e = hsettings.keys();
                    while (e.hasMoreElements()) {
                        String key = (String) e.nextElement();
                        String value = (String) hsettings.get(key);
                        value = value.replace('\n', ' ');
                        // the password goes to no other host that a redirect names
                        if (key.equals("password")
                                && !registerUrl.startsWith("http://j2memap.example/"))
                            continue;
                        c.setRequestProperty("SETTINGS_" + key, value);
                        System.out.println("SET:" + key + " "
                                + (key.equals("password") ? "****" : value));
                    }

                }
                {
                    final Enumeration e = mapMain.placesVector.elements();
                    int ii = 0;
                    while (e.hasMoreElements()) {

                        final Marker place = (Marker) e
                                .nextElement();


                        // Each saved place is sent in its serialized form under an ADR_ header
                        // named from its encoded name.
                        String value = place.serialize();

                        value = value.replace('\n', ' ');


                         c.setRequestProperty("ADR_" + UrlEncoder.encode(place.name), value);

                    }

                }

                c.setRequestProperty("User-Agent", "J2MEMAP/" + version + "/"
                        + "xx.xx.xx");

                c.setRequestMethod(HttpConnection.GET);

                System.out.println(ready);
                // a request body is prepared here but never sent
                "toto=titi\n0\n".getBytes();

                if (ImageUtils.debug)
                    appendLog("before resp...(get)");

                // This call sends the request and waits for the status, so every header must be
                // set before it.
                resp = c.getResponseCode();

                if (ImageUtils.debug)
                    appendLog("after  resp..." + resp);

                // A 307, 302 or 301 takes the location header as the next URL. On the next pass,
                // the password header is only sent while that URL stays on the home host.
                if (resp == HttpConnection.HTTP_TEMP_REDIRECT
                        || resp == HttpConnection.HTTP_MOVED_TEMP
                        || resp == HttpConnection.HTTP_MOVED_PERM) {

                    registerUrl = c.getHeaderField("location");

                    c.close();

                    if (ImageUtils.debug)
                        System.out.println("Redirecting to " + hidePassword(registerUrl));

                    continue;
                }
                break;

            }

            if (ImageUtils.debug)
                appendLog("after start2...");

            // These server errors are logged and the connection closed, but the status check below
            // still throws because none of them is 200.
            if (resp == HttpConnection.HTTP_NOT_IMPLEMENTED || resp == HttpConnection.HTTP_VERSION
                    || resp == HttpConnection.HTTP_INTERNAL_ERROR
                    || resp == HttpConnection.HTTP_GATEWAY_TIMEOUT
                    || resp == HttpConnection.HTTP_BAD_GATEWAY) {
                appendLog("WARNING: Server error status [" + resp + "] ");

                String errorString = "Error:" + resp;

                System.err.println("returned for url [" + hidePassword(registerUrl) + "]");

                if (c != null)
                    c.close();

            }
            // Any status other than 200 ends in the outer catch, which shows the exception and the
            // log on the alert.
            if (resp != HttpConnection.HTTP_OK) {

                String errorString = "Error:" + resp;

                appendLog("Error, status:..." + resp);

                throw new IOException("Response status not OK [" + resp
                        + "] for url:" + hidePassword(registerUrl));

            } else {

                if (ImageUtils.debug)
                    appendLog("after ok...");

                istr = c.openInputStream();
                if (ImageUtils.debug)
                    appendLog("open input stream...");
                // getLength gives -1 when the server sends no length; it is only used for the
                // debug log.
                int len = (int) c.getLength();
                if (ImageUtils.debug)
                    appendLog("get length..." + String.valueOf(len));

                StringBuffer buf = new StringBuffer();
                StringBuffer buf2 = new StringBuffer();

                int x = -1;

                // Each byte becomes one char. Complete lines are moved into buf, and reading stops
                // at end of stream or after a line starting with End, which is kept. A last part
                // without a newline is dropped.
                for (;;) {
                    x = istr.read();

                    if (x == -1)
                        break;

                    buf2.append((char) x);

                    if ((char) x == '\n') {
                        buf.append(buf2);
                        boolean isEnd = buf2.toString().startsWith("End");

                        if (isEnd)
                            break;

                        buf2.setLength(0);

                        // The gauge advances once per received line.
                        ImageUtils.updateGauge(gauge);
                    }
                }
                String s = buf.toString();
                if (ImageUtils.debug)
                    System.out.println("\nLu:" + s);
                appendLog(s);

                int pos = 0;

                // The key runs from pos to the next colon, and the value from there to the end of
                // the line, so "Info:a:b" stores a:b. Example: "Id:42\nInfo:Hi\nEnd:\n" stores
                // Id=42 and Info=Hi, then stops at key End. A line without a colon has its key
                // spanning the newline, so nothing is stored for it.
                for (;;) {

                    try {

                        int nexteol = s.indexOf('\n', pos);
                        int nextsep = s.indexOf(':', pos);

                        if (nextsep == -1)
                            break;

                        if (ImageUtils.debug)
                            System.out.println("pos:" + pos + " sep:" + nextsep
                                    + " next:" + nexteol);

                        String key = "";

                        // A line that starts with a colon gets the empty key.
                        if (nextsep > pos)
                            key = s.substring(pos, nextsep);

                        if (key.equals("End"))
                            break;

                        String value;

                        if (nexteol > nextsep) {
                            value = s.substring(nextsep + 1, nexteol);

                            if (ImageUtils.debug)
                                System.out.println("Key:" + key + " value:"
                                        + value);
                            hash.put(key, value);

                        }

                        pos = nexteol + 1;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                // A returned Id replaces the stored one and is saved at once. If it is not a
                // number, parseInt throws and the rest of the reply is skipped through the outer
                // catch.
                String sid = (String) hash.get("Id");
                System.out.println("ID.... " + sid);
                if (sid != null) {
                    int id = Integer.parseInt(sid);
                    settings.putInt("Id", id);

                    settings.save(false);
                }
                // Without a new Id, this is the previously stored id or -1.
                mapMain.mapScreen.userId = this.getStoredId();

                String s2 = (String) hash.get("Error");
                String s3 = (String) hash.get("Warning");

                // Error takes priority over Warning, and Warning over Info; with none of them, the
                // text becomes null.
                setString(s2 == null ? (s3 == null ? (String) hash.get("Info")
                        : s3)
                        : s2);

                {
                    String curver = (String) hash.get("CurVer");

                    Enumeration e = hash.keys();

                    while (e.hasMoreElements()) {
                        String key = (String) e.nextElement();
                        String value = (String) hash.get(key);

                        // Action keys start with AC and hold "target!value"; values without ! are
                        // skipped. Example: key AC_PR_I1 with value "count!5" stores int 5 under
                        // count. Actions run in Hashtable order, which is not defined, and a bad
                        // integer aborts the remaining handling through the outer catch.
                        if (key.startsWith("AC")) {

                            int sep = 0;
                            if (( (sep = value.indexOf('!'))) != -1) {

                                String keys = value.substring(0, sep);
                                String val = value.substring(sep + 1);

                                System.out.println("Property: Action:" + key
                                        + " keys:" + keys + " value:" + val);

                                if (key.startsWith("AC_PR_S"))
                                    settings.putString(keys, val);
                                else if (key.startsWith("AC_PR_I"))
                                    settings.putInt(keys, Integer.parseInt(val));
                                else if (key.startsWith("AC_PR_B")) {
                                    boolean b = false;
                                    // Only the exact text "true" gives true; anything else stores
                                    // false.
                                    if (val.equals("true"))
                                        b = true;
                                    settings.putBoolean(keys, b);
                                } else if (key.startsWith("AC_ADR")) {

                                    // The place name is the text after the first colon in the
                                    // target. Without a colon, indexOf gives -1 and the whole
                                    // target is used.
                                    String addressName = keys
                                            .substring(keys.indexOf(':') + 1);

                                    System.out.println("satarts with AC_ADR");
                                    if (key.startsWith("AC_ADR_RM")) {
                                        System.out
                                                .println("Adress remove....:"  + addressName);
                                        mapMain.deletePlace(addressName);
                                    } else if (key.startsWith("AC_ADR_ADD")) {
                                        System.out
                                                .println("Adress add or replace....:"  + addressName);
                                        // Marker.parse receives the whole value, including the
                                        // target before !.
                                        final Marker sadr = Marker.parse(value);

                                        mapMain.savePlace(sadr);
                                    }

                                }

                            }

                        }
                    }

                    try {

                        // Versions are compared as floats, e.g. CurVer 1.3 beats a local 1.23. A
                        // value that does not parse, or a null local version, only prints a stack
                        // trace.
                        if (curver != null
                                && Float.parseFloat(curver) > Float
                                        .parseFloat(version)) {
                            String link = (String) hash.get("link");
                            if (link == null)
                                setString(
                                        "There is a new version available ("
                                                + curver
                                                + ") your version is:"
                                                + version + "\nPlease update....");
                            else {
                                // With a link, a second alert asks the user; its OK is handled in
                                // commandAction, which opens the link.
                                downloadAlert = new Alert(
                                        "Information....",
                                        "There is a new version available ("
                                                + curver
                                                + ") your version is:"
                                                + version
                                                + "\nDo you want me to download latest version?",
                                        null, AlertType.INFO);

                                downloadAlert.setTimeout(Alert.FOREVER);
                                downloadAlert.addCommand(okCommand);
                                downloadAlert.addCommand(new Command("Cancel", Command.CANCEL, 2));
                                downloadAlert.setCommandListener(this);

                                display.setCurrent(downloadAlert);

                            }
                        }
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }

                    // Runs only when the reply has a MobileZoo key and initCount is 0. mz.run is
                    // called on this thread, so the indicator cleanup below waits for it.
                    if (hash.get("MobileZoo") != null
                            && settings.getInt("initCount", 0) == 0) {
                        MobileZooClient mz = new MobileZooClient("j2memap.example", "j2memap", settings.getString("Ver", null),
                                mapMain, mapMain.mapScreen, true);

                        mz.run();
                    }

                }

            }

        } //try
        catch (Exception e) {
            e.printStackTrace();

            // The failure text is followed by the collected log, showing how far the exchange got.
            setString(e + "\nContexte:" + log);
        } finally {

            // Stream and connection are closed whether the exchange succeeded or failed.
            try {
                if (istr != null)
                    istr.close();

                if (c != null)
                    c.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        if (ImageUtils.debug)
            System.out.println("ater start6");

        // The busy indicator is removed on both success and failure.
        ImageUtils.setIndicator(this, null);

    }

    /**
     * OK on the download alert opens the reply's link. Cancel there, or OK on this alert, only
     * leads to the return to the map screen that every command ends with.
     */
    public final void commandAction(Command c, Displayable s) {
        if (s == downloadAlert && c == okCommand) {
            String link = (String) hash.get("link");
            try {
                ImageUtils.openLink(link);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        display.setCurrent(mapMain.mapScreen);
    }

}
