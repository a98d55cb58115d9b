package net.fenvatro.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * What the device offers (set once by init) and the helpers for images, alerts and progress.
 */
public final class ImageUtils {
    public static boolean debug = false;
    /** Errors reported so far, one a line, for the debug screen. */
    public static String debugLog = "";
    public static boolean hasBluetooth;
    public static boolean hasLocationApi;
    public static boolean hasObex;
    public static boolean isCldc11;
    public static boolean fileApiAvailable;
    /** True when a GPS can be reached, through the location API or a Bluetooth receiver. */
    public static boolean gpsEnabled;
    public static boolean useOldForm;

    private static MIDlet midlet;
    private static Display display;

    public static void init(MIDlet m) {
        midlet = m;
        display = Display.getDisplay(m);
        hasBluetooth = hasClass("javax.bluetooth.LocalDevice");
        hasObex = hasClass("javax.obex.ClientSession");
        hasLocationApi = hasClass("javax.microedition.location.LocationProvider");
        isCldc11 = hasClass("java.lang.Float");
        fileApiAvailable = System.getProperty("microedition.io.file.FileConnection.version") != null;
        gpsEnabled = hasLocationApi || hasBluetooth;
    }

    private static boolean hasClass(String name) {
        try {
            Class.forName(name);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /** A device without floating point or with less than 1 MB of heap. */
    public static boolean isRestrictedDevice() {
        return !isCldc11 || Runtime.getRuntime().totalMemory() < 1024 * 1024;
    }

    /**
     * The history text for a choice of earlier entries: the new entry first, then up to nine of
     * the others, separated by spaces; spaces inside an entry become '+'.
     */
    public static String addToHistory(ChoiceGroup history, String entry) {
        entry = entry.replace(' ', '+');
        StringBuffer b = new StringBuffer(entry);
        for (int i = 0, kept = 0; i < history.size() && kept < 9; i++) {
            String old = history.getString(i);
            if (old.length() > 0 && !old.equals(entry)) {
                b.append(' ').append(old);
                kept++;
            }
        }
        return b.toString();
    }

    /** A phone that refuses the gauge shows the alert without one. */
    public static void setIndicator(Alert alert, Gauge gauge) {
        try {
            alert.setIndicator(gauge);
        } catch (IllegalArgumentException e) {
            System.out.println("no progress indicator: " + e.getMessage());
        }
    }

    public static void updateGauge(Gauge gauge) {
        gauge.setValue(Gauge.INCREMENTAL_UPDATING);
    }

    public static void stopProgress(Gauge gauge) {
        gauge.setValue(Gauge.INCREMENTAL_IDLE);
    }

    public static void openLink(String url) throws ConnectionNotFoundException {
        midlet.platformRequest(url);
    }

    public static void showAlert(String title, String text, AlertType type, int timeout) {
        Alert alert = new Alert(title, text, null, type);
        alert.setTimeout(timeout);
        display.setCurrent(alert);
    }

    public static void reportError(Exception e) {
        e.printStackTrace();
        debugLog = debugLog + e + "\n";
        showAlert("Error", e.toString(), AlertType.ERROR, Alert.FOREVER);
    }

    public static Image createImage(InputStream in) throws IOException {
        return Image.createImage(in);
    }

    /**
     * Scales the image to the width, keeping its proportions, and draws the result at (x, y) when
     * a Graphics is given.
     */
    public static Image scaleImage(Graphics g, int x, int y, Image image, int width) {
        int w = image.getWidth();
        int h = image.getHeight();
        int height = Math.max(1, h * width / w);
        int[] in = new int[w * h];
        int[] out = new int[width * height];
        image.getRGB(in, 0, w, 0, 0, w, h);
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                out[j * width + i] = in[(j * h / height) * w + i * w / width];
            }
        }
        Image scaled = Image.createRGBImage(out, width, height, true);
        if (g != null) {
            g.drawImage(scaled, x, y, Graphics.TOP | Graphics.LEFT);
        }
        return scaled;
    }

    /**
     * Opens a file:/// URL through JSR-75 for writing, creating the file or emptying it first.
     */
    public static OutputStream openFileOutput(String url) throws IOException {
        FileConnection file = (FileConnection) Connector.open(url, Connector.READ_WRITE);
        if (file.exists()) {
            file.truncate(0);
        } else {
            file.create();
        }
        return file.openOutputStream();
    }
}
