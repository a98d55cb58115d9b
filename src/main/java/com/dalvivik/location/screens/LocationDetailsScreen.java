/*
 * Shows eight fixed rows about a JSR-179 Location: the current-location text copied from a
 * flashing item, course, speed, altitude, location method, timestamp, satellites from NMEA extra
 * info, and plain-text extra info. buildItems creates the whole list from scratch each time. The
 * constructor calls it once, and refreshItems calls it again with a repaint. Rows with no data
 * read "N/A", and a null location leaves course, speed, altitude, timestamp, satellites and extra
 * info at "N/A". selectedIndex survives rebuilds, so the highlighted row stays at the same
 * position after a refresh.
 */
package com.dalvivik.location.screens;

import com.dalvivik.calendar.RelativeDateFormatter;
import com.dalvivik.location.LocationFormatter;
import com.dalvivik.logger.impl.Logger;
import com.dalvivik.midp.gui.bars.TextBar;
import com.dalvivik.midp.gui.displays.ItemMenuCanvas;
import com.dalvivik.midp.gui.items.IconItem;
import com.dalvivik.midp.gui.items.TextItem;
import com.dalvivik.midp.gui.tooltip.Tooltip;

import gps.datatypes.NmeaData;
import gps.exceptions.NmeaException;
import gps.exceptions.ParseException;
import gps.parser.NmeaParser;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.location.Location;

public class LocationDetailsScreen
        extends ItemMenuCanvas {

    public final static Logger LOG = new Logger(
            LocationDetailsScreen.class.getName(), 0
    );
    protected Font font;
    /**
     * Tooltip look shared by every row, kept in fields so buildItems can run again on refresh.
     */
    protected Image tooltipImage;
    protected Font tooltipFont;

    public LocationDetailsScreen(
            Font f,
            int background,
            Image image,
            Location location,
            IconItem flashingItem,
            Image tooltipImage,
            Font tooltipFont) {
        super(null,
                new TextItem[]{}, background, image);
        this.font = f;
        this.tooltipImage = tooltipImage;
        this.tooltipFont = tooltipFont;
        // Must be set before buildItems, which selects items[selectedIndex].
        selectedIndex = 0;
        // Passes false because the canvas is still being constructed, so no repaint is requested.
        buildItems(location, flashingItem, false);
        bar = new TextBar(12829635, f, 0);
        ((TextBar) bar).setText("Location details");
        items[selectedIndex].setSelected(true);
    }

    /**
     * Builds or refreshes all items, repainting when refresh is set.
     */
    protected final void buildItems(
            Location location,
            IconItem flashingItem,
            boolean refresh) {
        // Always eight slots, each filled exactly once below by fixed index, so row positions
        // never change between builds.
        TextItem[] _items = new TextItem[8];
        IconItem textItem;

        /*
         * First add the current location item.
         */
        textItem = new IconItem(12897494, font, 0, 23,
                flashingItem.getIcon());
        textItem.setText(flashingItem.getText());
        Tooltip tooltip = new Tooltip(tooltipImage,
                tooltipFont,
                0);
        tooltip.setText("Your location.");
        textItem.setTooltip(tooltip);
        _items[0] = textItem;

        /*
         * Now let's do the course
         */
        String course = "N/A";
        if (location != null) {
            if (!Float.isNaN(location.getCourse())) {
                // Course is in degrees; NaN means unknown and keeps "N/A".
                course = LocationFormatter.roundOneDecimal(location.getCourse()) + "\u00b0";
            }
        }
        textItem = new IconItem(12897494, font, 0, 23,
                null);
        textItem.setText("Course: " + course);
        tooltip = new Tooltip(tooltipImage,
                tooltipFont,
                0);
        tooltip.setText("Degrees relative to");
        tooltip.setSubText(" true north.");
        textItem.setTooltip(tooltip);
        _items[1] = textItem;

        /*
         * Now let's do the speed.
         */
        String speed = "N/A";
        if (location != null) {
            // Example: 10 m/s times 3.6 gives 36.0 km/h after rounding to one decimal; a NaN speed
            // keeps "N/A".
            if (!Float.isNaN(location.getSpeed())) {
                // Speed is given in meters per second
                speed = LocationFormatter.roundOneDecimal((location.getSpeed() * 3.6f))
                        + " km/h";
            }
        }
        textItem = new IconItem(12897494, font, 0, 23,
                null);
        textItem.setText("Speed: " + speed);
        tooltip = new Tooltip(tooltipImage,
                tooltipFont,
                0);
        tooltip.setText("Current ground speed");
        tooltip.setSubText(" in km per hour.");
        textItem.setTooltip(tooltip);
        textItem.setTooltip(tooltip);
        _items[2] = textItem;

        /*
         * Let's do the altitude.
         */
        String altitude = "N/A";
        if (location != null) {
            // Altitude comes from the qualified coordinates, and NaN there keeps "N/A".
            if (!Float.isNaN(location.getQualifiedCoordinates().getAltitude())) {
                altitude = LocationFormatter.roundOneDecimal(location.getQualifiedCoordinates().getAltitude()) +
                        " meters";
            }
        }
        textItem = new IconItem(12897494, font, 0, 23,
                null);
        textItem.setText("Altitude: " + altitude);
        tooltip = new Tooltip(tooltipImage,
                tooltipFont,
                0);
        tooltip.setText("Your height");
        textItem.setTooltip(tooltip);
        textItem.setTooltip(tooltip);
        _items[3] = textItem;

        /*
         * Let's do the location method.
         */
        textItem = new IconItem(12897494, font, 0, 23,
                null);
        // The location is passed even when null, leaving the formatter to choose the text.
        String method = LocationFormatter.describeMethod(location);
        textItem.setText(method);
        tooltip = new Tooltip(tooltipImage,
                tooltipFont,
                0);
        tooltip.setText("Location method");
        tooltip.setSubText(" used.");
        textItem.setTooltip(tooltip);
        textItem.setTooltip(tooltip);
        _items[4] = textItem;

        /*
         * Timestamp
         */
        String timestamp = "N/A";
        if (location != null) {
            // A timestamp of 0 is treated as missing.
            if (location.getTimestamp() != 0) {
                timestamp = RelativeDateFormatter.formatTimestamp(location.getTimestamp());
            }
        }
        textItem = new IconItem(12897494, font, 0, 23,
                null);
        textItem.setText(timestamp);
        tooltip = new Tooltip(tooltipImage,
                tooltipFont,
                0);
        tooltip.setText("Timestamp for");
        tooltip.setSubText(" location data.");
        textItem.setTooltip(tooltip);
        textItem.setTooltip(tooltip);
        _items[5] = textItem;

        /*
         * Satellites, read from the NMEA extra info.
         */
        String satellites = "N/A";
        String nmeaData = null;

        if (location != null) {
            // NMEA sentences are read from the extra info under the JSR-179 NMEA MIME type.
            // Satellites are taken only when the parser returns 1, and any other status leaves
            // "N/A". Exceptions are logged rather than thrown, so the remaining rows still get
            // built.
            if ((nmeaData = location.getExtraInfo("application/X-jsr179-location-nmea")) != null) {
                NmeaData gpsData = new NmeaData();
                try {
                    int returnStatus = NmeaParser.parse(nmeaData, gpsData);
                    if (returnStatus == 1) {
                        satellites = gpsData.satellites;
                    }
                } catch (NmeaException ex0) {
                    LOG.warn(ex0.toString());
                } catch (ParseException ex2) {
                    LOG.error("Parse exception while parsing NMEA data.");
                }
            }
        }
        textItem = new IconItem(12897494, font, 0, 23,
                null);
        textItem.setText("Satellites: " + satellites);
        tooltip = new Tooltip(tooltipImage,
                tooltipFont,
                0);
        tooltip.setText("Satellites in view");
        tooltip.setSubText(" (NMEA 0183)");
        textItem.setTooltip(tooltip);
        textItem.setTooltip(tooltip);
        _items[6] = textItem;

        /*
         * Extra info.
         */
        String extraInfo = "N/A";
        String extraData = null;
        if (location != null) {
            // Plain-text extra info is shown verbatim when present.
            if ((extraData = location.getExtraInfo("text/plain")) != null) {
                extraInfo = extraData;
            }
        }
        textItem = new IconItem(12897494, font, 0, 23,
                null);
        textItem.setText(extraInfo);
        tooltip = new Tooltip(tooltipImage,
                tooltipFont,
                0);
        tooltip.setText("\"Extra info\"");
        textItem.setTooltip(tooltip);
        textItem.setTooltip(tooltip);
        _items[7] = textItem;

        // The new array replaces the old one whole.
        items = _items;
        // The freshly built rows need the selection set again at the kept index.
        items[selectedIndex].setSelected(true);
        if (refresh) {
            repaint();
        }
    }

    /**
     * Rebuilds all eight rows from a newer location and repaints, keeping the current selection
     * index.
     */
    public final void refreshItems(Location location, IconItem flashingItem) {
        buildItems(location, flashingItem, true);
    }
}
