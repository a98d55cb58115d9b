/*
 * Builds a read-only detail list for one buddy from a Place, turning its fields into icon rows
 * with tooltips under a title bar that shows the name and online state. The constructor works in
 * two passes: it first counts the rows that will be shown and sizes the array, then fills the
 * array in a fixed order. Each optional row's condition therefore appears twice, and both copies
 * must stay identical. The Place fields are read under buddy meanings: key as username, address as
 * nick, description as street address, comment as mood, altitude as accuracy and timestamp as last
 * update.
 */
package com.dalvivik.location.screens;

import com.dalvivik.calendar.RelativeDateFormatter;
import com.dalvivik.location.BuddyLocator;
import com.dalvivik.location.LocationFormatter;
import com.dalvivik.location.Place;
import com.dalvivik.logger.impl.Logger;
import com.dalvivik.midp.gui.bars.TextBar;
import com.dalvivik.midp.gui.displays.ItemMenuCanvas;
import com.dalvivik.midp.gui.items.IconItem;
import com.dalvivik.midp.gui.items.TextItem;
import com.dalvivik.midp.gui.tooltip.Tooltip;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.location.Coordinates;

public class BuddyDetailsScreen
        extends ItemMenuCanvas {
    protected Font font;
    /**
     * The place the screen was built from, kept so callers can read it back through getBuddy.
     */
    protected Place buddy;

    static {
        new Logger(BuddyDetailsScreen.class.getName(), 0);
    }

    public BuddyDetailsScreen(
            Font font,
            int background,
            Image image,
            Place buddy,
            Image tooltipImage,
            Font tooltipFont,
            Coordinates currentLocation) {
        super(null, new TextItem[]{}, background, image);
        this.font = font;
        this.buddy = buddy;
        String name = buddy.getKey();
        String nick = buddy.getAddress();
        String address = buddy.getDescription();
        String mood = buddy.getComment();
        double accuracy = buddy.getAltitude();
        long updatedAt = buddy.getTimestamp();
        // Row count is two fixed rows (name and coordinates) plus one for each optional value
        // present. Example: an empty address, mood "busy", accuracy 12.0, no current location and
        // timestamp -1 give 2 + 1 + 1 = 4 rows: name, mood, coordinates, accuracy.
        int itemCount = 0;
        itemCount += 2; // Nick or username, coordinates
        if (address != null) {
            if (!"".equals(address)) {
                itemCount++;
            }
        }
        if (mood != null) {
            if (!"".equals(mood)) {
                itemCount++;
            }
        }
        // Casting to float keeps NaN as NaN, so a missing accuracy (NaN) adds no row, while any
        // real number adds one.
        if (!Float.isNaN((float) accuracy)) {
            itemCount++;
        }
        // The distance row needs both the viewer's location and a buddy latitude and longitude
        // that are not NaN; the same test guards the row's creation below.
        if (currentLocation != null && !Float.isNaN((float) buddy.getLatitude()) && !Float.isNaN((float) buddy.getLongitude())) {
            itemCount++;
        }
        // A timestamp of -1 means no update time, so no row is added.
        if (updatedAt != -1) {
            itemCount++;
        }

        TextItem[] _items = new TextItem[itemCount];

        /*
         * Nick or username - always present.
         */
        TextItem item_nickOrUsername =
                new IconItem(12897494,
                        this.font,
                        0,
                        23,
                        buddy.isEnabled() ? BuddyLocator.ballGreenIcon : BuddyLocator.offlineIcon);
        Tooltip tooltip = new Tooltip(tooltipImage,
                tooltipFont,
                0);
        // With no nick the username is shown and the tooltip says so; an empty nick counts as
        // none.
        if (nick == null || "".equals(nick)) {
            tooltip.setText("Username");
            item_nickOrUsername.setText(name);
        } else {
            tooltip.setText("Nick");
            item_nickOrUsername.setText(nick);
        }
        item_nickOrUsername.setTooltip(tooltip);
        // Write cursor into _items that each filled row advances, so rows land in the order they
        // are built, not the order they were counted.
        int itemPosition = 0;
        _items[itemPosition++] = item_nickOrUsername;

        /*
         * Mood, if any...
         */
        if (mood != null) {
            if (!"".equals(mood)) {
                TextItem item_mood = new IconItem(12897494,
                        this.font,
                        0,
                        23,
                        BuddyLocator.loadImage("/icon_smiley.png"));
                item_mood.setText(mood);
                Tooltip tooltipMood = new Tooltip(tooltipImage,
                        tooltipFont,
                        0);
                tooltipMood.setText("Mood");
                item_mood.setTooltip(tooltipMood);
                _items[itemPosition++] = item_mood;
            }
        }

        if (address != null) {
            if (!"".equals(address)) {
                TextItem itemAddress = new IconItem(12897494,
                        this.font,
                        0,
                        23,
                        BuddyLocator.mapIcon);
                itemAddress.setText(address);
                Tooltip tooltipAddress = new Tooltip(tooltipImage, tooltipFont, 0);
                tooltipAddress.setText("See where your");
                tooltipAddress.setSubText(" buddy is.");
                itemAddress.setTooltip(tooltipAddress);
                _items[itemPosition++] = itemAddress;
            }
        }

        TextItem itemCoordinates = new IconItem(12897494,
                this.font,
                0,
                23,
                BuddyLocator.loadImage("/icon_satellite.png"));
        // Coordinates are always formatted, even when latitude or longitude is NaN; only the
        // distance row checks for that.
        itemCoordinates.setText(LocationFormatter.formatCoordinates(buddy.getLatitude(), buddy.getLongitude()));
        Tooltip tooltipCoordinates = new Tooltip(tooltipImage,
                tooltipFont,
                0);
        tooltipCoordinates.setText("Location in latitude");
        tooltipCoordinates.setSubText(" and longitude.");
        itemCoordinates.setTooltip(tooltipCoordinates);
        _items[itemPosition++] = itemCoordinates;

        if (currentLocation != null) {
            if (!Float.isNaN((float) buddy.getLatitude()) && !Float.isNaN((float) buddy.getLongitude())) {
                TextItem itemDistance = new IconItem(12897494,
                        this.font,
                        0,
                        23,
                        BuddyLocator.loadImage("/icon_distance.png"));
                // The buddy point is built with NaN altitude, so the distance uses latitude and
                // longitude only; the result goes to the same formatter as accuracy.
                itemDistance.setText(LocationFormatter.formatDistance(currentLocation.distance(new Coordinates(buddy.getLatitude(), buddy.getLongitude(), Float.NaN))));
                Tooltip tooltipDistance = new Tooltip(tooltipImage,
                        tooltipFont,
                        0);
                tooltipDistance.setText("Distance from you");
                tooltipDistance.setSubText(" to buddy.");
                itemDistance.setTooltip(tooltipDistance);
                _items[itemPosition++] = itemDistance;
            }
        }

        if (!Float.isNaN((float) accuracy)) {
            TextItem itemAccuracy = new IconItem(12897494,
                    this.font,
                    0,
                    23,
                    BuddyLocator.loadImage("/icon_accuracy.png"));
            itemAccuracy.setText(LocationFormatter.formatDistance(accuracy));
            Tooltip tooltipAccuracy = new Tooltip(tooltipImage,
                    tooltipFont,
                    0);
            tooltipAccuracy.setText("Accuracy of");
            tooltipAccuracy.setSubText(" coordinates.");
            itemAccuracy.setTooltip(tooltipAccuracy);
            _items[itemPosition++] = itemAccuracy;
        }
        if (updatedAt != -1) {
            TextItem itemUpdated = new IconItem(12897494,
                    this.font,
                    0,
                    23,
                    BuddyLocator.loadImage("/icon_calendar.png"));
            itemUpdated.setText(RelativeDateFormatter.formatTimestamp(updatedAt));
            Tooltip tooltipUpdated = new Tooltip(tooltipImage,
                    tooltipFont,
                    0);
            tooltipUpdated.setText("Time last seen");
            tooltipUpdated.setSubText(" online.");
            itemUpdated.setTooltip(tooltipUpdated);
            // This is the last possible row, so the cursor is not advanced.
            _items[itemPosition] = itemUpdated;
        }
        // Replaces the empty array handed to the superclass only once every slot has been filled.
        items = _items;
        // The title uses the key even when a nick fills the first row, followed by Online or
        // Offline from the place's enabled flag.
        bar = new TextBar(12829635, font,
                0);
        ((TextBar) bar).setText(name + " / " + (buddy.isEnabled() ? "Online" : "Offline"));
        /*
         * Select the first item.
         */
        selectedIndex = 0;
        // Index 0 always exists because the array holds at least the two fixed rows.
        items[selectedIndex].setSelected(true);
    }

    /**
     * Returns the same Place given to the constructor, so a caller acting on this screen can reach
     * the buddy behind it.
     */
    public final Place getBuddy() {
        return buddy;
    }
}
