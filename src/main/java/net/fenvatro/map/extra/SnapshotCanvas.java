/*
 * Shows the camera's live picture on a canvas and turns a capture into a place on the map. The
 * camera player is opened each time the canvas is shown and closed each time it is hidden, so
 * leaving for the map releases the camera. When opening fails, video stays null and Capture does
 * nothing. A captured picture becomes a Marker's photo at the map's current center, zoom and
 * satellite mode, and the Marker is added to the map's elements.
 */
package net.fenvatro.map.extra;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

import net.fenvatro.map.MapCanvas;
import net.fenvatro.map.Marker;
import net.fenvatro.util.Settings;

/**
 * The camera's view. Capture takes a picture and puts it, as a place's photo, at the center of the
 * map; Back returns to the map.
 */
public final class SnapshotCanvas extends Canvas implements CommandListener {
    private final Display display;
    private final MapCanvas map;
    /**
     * Set by showNotify and cleared by hideNotify, so it is null while the canvas is not shown.
     */
    private Player player;
    private VideoControl video;
    /**
     * Painted on the black background; after a failure it carries the reason.
     */
    private String message = "Starting the camera...";
    private final Command captureCommand = new Command("Capture", Command.SCREEN, 1);

    public SnapshotCanvas(Display display, Settings settings, MapCanvas map) {
        this.display = display;
        this.map = map;
        addCommand(captureCommand);
        addCommand(new Command("Back", Command.BACK, 1));
        setCommandListener(this);
    }

    protected void showNotify() {
        try {
            player = Manager.createPlayer("capture://video");
            player.realize();
            video = (VideoControl) player.getControl("VideoControl");
            // USE_DIRECT_VIDEO with this canvas as the target draws the video on the canvas
            // itself, over what paint draws.
            video.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);
            video.setVisible(true);
            player.start();
        } catch (Exception e) {
            // Clearing video makes Capture return at once; the player, if created, is still closed
            // by hideNotify.
            message = "No camera: " + e.getMessage();
            video = null;
            repaint();
        }
    }

    protected void hideNotify() {
        if (player != null) {
            player.close();
            player = null;
        }
    }

    protected void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0xFFFFFF);
        g.drawString(message, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    public void commandAction(Command c, Displayable d) {
        if (c == captureCommand) {
            if (video == null) {
                return;
            }
            try {
                // A null encoding asks for the device's default format; the bytes are then decoded
                // into an Image.
                byte[] picture = video.getSnapshot(null);
                Marker place = new Marker("Photo", map.getCenterLongitude(), map.getCenterLatitude(), map.zoom, map.satelliteMode);
                place.photo = Image.createImage(picture, 0, picture.length);
                map.elements.addElement(place);
            } catch (Exception e) {
                // On failure the camera screen stays, showing the reason, and nothing is added to
                // the map.
                message = "Capture failed: " + e.getMessage();
                repaint();
                return;
            }
        }
        // Reached by Back and after a successful capture; leaving the canvas runs hideNotify,
        // which closes the player.
        display.setCurrent(map);
    }
}
