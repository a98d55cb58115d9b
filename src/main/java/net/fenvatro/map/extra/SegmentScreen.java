package net.fenvatro.map.extra;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import net.fenvatro.map.MapCanvas;
import net.fenvatro.map.RouteSegment;

/**
 * The steps of a route, one a row with its length. Selecting a step shows its start on the map and
 * makes it the target; Map returns to the map.
 */
public final class SegmentScreen extends List implements CommandListener {
    private final Display display;
    private final MapCanvas map;
    private final Vector segments = new Vector();

    public SegmentScreen(Display display, MapCanvas map) {
        super("Directions", List.IMPLICIT);
        this.display = display;
        this.map = map;
        addCommand(new Command("Map", Command.BACK, 1));
        setCommandListener(this);
    }

    public void addSegment(RouteSegment segment) {
        segments.addElement(segment);
        append(segment.description + " (" + MapCanvas.formatDistance(segment.meters) + ")", null);
    }

    public void deleteAll() {
        super.deleteAll();
        segments.removeAllElements();
    }

    public void commandAction(Command c, Displayable d) {
        if (c == List.SELECT_COMMAND && getSelectedIndex() != -1) {
            RouteSegment segment = (RouteSegment) segments.elementAt(getSelectedIndex());
            map.gotoPosition(segment.lon, segment.lat, map.zoom, map.satelliteMode);
            map.target = segment;
        }
        display.setCurrent(map);
    }
}
