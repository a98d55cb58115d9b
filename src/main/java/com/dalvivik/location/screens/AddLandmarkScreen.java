/*
 * Shows a landmark's name, coordinates and horizontal accuracy as three selectable rows under an
 * "Add this location" bar. When run as a Runnable, it saves that landmark into the "buddylocator"
 * landmark store. The constructor only builds the display and storing happens in run(). run()
 * clears the held landmark whatever the outcome, so getLandmark-style access to it ends after the
 * save attempt.
 */
package com.dalvivik.location.screens;

import com.dalvivik.location.LocationFormatter;
import com.dalvivik.logger.impl.Logger;
import com.dalvivik.midp.gui.bars.TextBar;
import com.dalvivik.midp.gui.displays.ItemMenuCanvas;
import com.dalvivik.midp.gui.items.IconItem;
import com.dalvivik.midp.gui.items.TextItem;
import com.dalvivik.midp.gui.tooltip.Tooltip;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.location.Landmark;
import javax.microedition.location.LandmarkException;
import javax.microedition.location.LandmarkStore;

public class AddLandmarkScreen extends ItemMenuCanvas implements Runnable {
	public static final Logger logger = new Logger(AddLandmarkScreen.class.getName(), 0);

	protected Font font;
	protected Landmark landmark;

	public AddLandmarkScreen(Font aFont, int backgroundColor, Image background, Landmark landmark, Image tooltipImage, Font tooltipFont) {
		super(null, new TextItem[0], backgroundColor, background);

		font = aFont;
		this.landmark = landmark;

		// The landmark and its qualified coordinates are dereferenced without checks, so both must
		// be non-null when this screen is built.
		String name = this.landmark.getName();
		double latitude = this.landmark.getQualifiedCoordinates().getLatitude();
		double longitude = this.landmark.getQualifiedCoordinates().getLongitude();
		double accuracy = this.landmark.getQualifiedCoordinates().getHorizontalAccuracy();

		TextItem[] newItems = new TextItem[3];

		TextItem nameItem = new IconItem(12897494, font, 0, 23, null);
		nameItem.setText(name);
		Tooltip nameTooltip = new Tooltip(tooltipImage, tooltipFont, 0);
		nameTooltip.setText("Name of");
		nameTooltip.setSubText(" location.");
		nameItem.setTooltip(nameTooltip);
		newItems[0] = nameItem;

		TextItem latLonItem = new IconItem(12897494, font, 0, 23, null);
		latLonItem.setText(LocationFormatter.formatCoordinates(latitude, longitude));
		Tooltip latLonTooltip = new Tooltip(tooltipImage, tooltipFont, 0);
		latLonTooltip.setText("Location in latitude");
		latLonTooltip.setSubText(" and longitude.");
		latLonItem.setTooltip(latLonTooltip);
		newItems[1] = latLonItem;

		TextItem accuracyItem = new IconItem(12897494, font, 0, 23, null);
		// Casting to float keeps NaN as NaN, so an unknown accuracy shows "No accuracy set".
		// Otherwise the double is appended as is, e.g. 25.0 gives "25.0 meters".
		if( !Float.isNaN( (float) accuracy) ) {
			accuracyItem.setText(new StringBuffer().append(accuracy).append(" meters").toString());
		}
		else {
			accuracyItem.setText("No accuracy set");
		}
		Tooltip accuracyTooltip = new Tooltip(tooltipImage, tooltipFont, 0);
		accuracyTooltip.setText("Horizontal accuracy");
		accuracyItem.setTooltip(accuracyTooltip);
		newItems[2] = accuracyItem;

		bar = new TextBar(12829635, font, 0);
		((TextBar) bar).setText("Add this location");

		items = newItems;
		// The first row starts selected.
		this.selectedIndex = 0;
		items[this.selectedIndex].setSelected(true);
	}

	/**
	 * Adds the landmark to the application's landmark store, creating the store if needed and falling back to the default store. <br>
	 * 
	 * @see Runnable#run()
	 */
	public void run() {
		try {
			// getInstance returns null when no store of that name exists, which is the cue to
			// create it here.
			LandmarkStore landmarkStore = LandmarkStore.getInstance("buddylocator");

			if( landmarkStore == null ) {
				try {
					LandmarkStore.createLandmarkStore("buddylocator");
					landmarkStore = LandmarkStore.getInstance("buddylocator");
				} catch (LandmarkException landmarkStoreException) {
					logger.logException("Error while trying to store new landmark store [buddylocator] for adding new landmark. Using default store instead.", landmarkStoreException);
					// A null store name selects the device's default landmark store, so a failed
					// creation still leaves somewhere to save.
					landmarkStore = LandmarkStore.getInstance(null);
				}
			}

			// If no store could be obtained by either route, the landmark is not saved and nothing
			// is logged.
			if( landmarkStore != null ) {
				// A null category adds the landmark without assigning it to any category.
				landmarkStore.addLandmark(landmark, null);
			}
		} catch (IOException exception) {
			logger.logException("Got IOException while dealing with LandmarkStore", exception);
		} finally {
			// Runs after success and after the logged IOException alike, so the screen no longer
			// holds the landmark once run() returns.
			this.landmark = null;
		}
	}
}
