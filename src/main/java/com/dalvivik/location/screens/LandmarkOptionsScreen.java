/*
 * Offers two actions for one landmark, "See map" and "Remove", as selectable rows under an
 * "Options" bar. The constructor only lays out the choices. run() performs the removal by deleting
 * the held landmark from the "buddylocator" store, or from the default store when that one is
 * absent. Unlike the add screen, run() keeps the landmark, so getLandmark() still returns it
 * afterwards.
 */
package com.dalvivik.location.screens;

import com.dalvivik.location.BuddyLocator;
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

public class LandmarkOptionsScreen extends ItemMenuCanvas implements Runnable {
	public static final Logger logger = new Logger(LandmarkOptionsScreen.class.getName(), 0);

	protected Font font;
	protected Landmark landmark;

	public LandmarkOptionsScreen(Font aFont, int backgroundColor, Image background, Landmark landmark, Image tooltipImage, Font tooltipFont) {
		super(null, new TextItem[0], backgroundColor, background);

		font = aFont;
		this.landmark = landmark;

		// Row order fixes the indexes: 0 is the map action and 1 is the removal.
		TextItem[] newItems = new TextItem[2];

		TextItem showOnMapItem = new IconItem(12897494, font, 0, 23, BuddyLocator.mapIcon);
		showOnMapItem.setText("See map");
		Tooltip seeOnMapTooltip = new Tooltip(tooltipImage, tooltipFont, 0);
		seeOnMapTooltip.setText("See map where this");
		seeOnMapTooltip.setSubText(" landmark is.");
		showOnMapItem.setTooltip(seeOnMapTooltip);
		newItems[0] = showOnMapItem;

		TextItem removeLandmarkItem = new IconItem(12897494, font, 0, 23, BuddyLocator.loadImage("/icon_exit.png"));
		removeLandmarkItem.setText("Remove");
		Tooltip removeLandmarkTooltip = new Tooltip(tooltipImage, tooltipFont, 0);
		removeLandmarkTooltip.setText("Removes landmark");
		removeLandmarkTooltip.setSubText(" from your list.");
		removeLandmarkItem.setTooltip(removeLandmarkTooltip);
		newItems[1] = removeLandmarkItem;

		items = newItems;

		bar = new TextBar(12829635, font, 0);
		((TextBar) bar).setText("Options");

		this.selectedIndex = 0;
		items[this.selectedIndex].setSelected(true);
	}

	/**
	 * Deletes the landmark from the application's landmark store, or from the default store if that one is missing. <br>
	 * 
	 * @see Runnable#run()
	 */
	public void run() {
		try {
			LandmarkStore landmarkStore = LandmarkStore.getInstance("buddylocator");

			if( landmarkStore == null ) {
				// A missing named store is not created here; deletion falls back directly to the
				// default store, reached by a null name.
				landmarkStore = LandmarkStore.getInstance(null);
			}

			// If neither store could be opened, nothing is deleted and nothing is reported.
			if( landmarkStore != null ) {
				landmarkStore.deleteLandmark(this.landmark);
			}
		} catch (IOException exception) {
			// IO failures are only printed to the console, not sent to the class logger.
			exception.printStackTrace();
		}

		catch (LandmarkException landmarkException) {
			// The landmark's name is included so the log shows which delete failed.
			logger.logException("Got LandmarkException while trying to delete landmark [" + landmark.getName() + "].", landmarkException);
		}
	}

	/**
	 * Returns the landmark
	 * 
	 * @return Landmark The landmark.
	 */
	public final Landmark getLandmark() {
		// Still returns the landmark after run(), which does not clear it.
		return landmark;
	}
}
