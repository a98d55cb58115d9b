package com.dalvivik.location.screens;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.location.Landmark;
import javax.microedition.location.LandmarkStore;

import com.dalvivik.location.items.LandmarkItem;
import com.dalvivik.logger.impl.Logger;
import com.dalvivik.midp.gui.bars.TextBar;
import com.dalvivik.midp.gui.displays.ItemMenuCanvas;
import com.dalvivik.midp.gui.items.IconItem;
import com.dalvivik.midp.gui.items.TextItem;

/**
 * Displays a list of all landmarks.
 *
 */
public class LandmarkListScreen extends ItemMenuCanvas implements Runnable {

	/**
	 * Logger.
	 */
	private static final Logger log = new Logger(LandmarkListScreen.class.getName(), 0);
	
	/**
	 * Landmarks.
	 */
	public static Vector landmarks;
	
	/**
	 * Font.
	 */
	protected Font font;
	
	/**
	 * Creates a new list of menu options (with icons).
	 * 
	 * @param	font		Menu font.
	 * @param	backgroundColor	Background color of the menu.
	 * @param	background	Background image for menu.
	 */
	public LandmarkListScreen(Font font, int backgroundColor, Image background) {
		// The search runs on its own thread, so construction returns at once; run() fills the
		// items and repaints when done.
		super(null, new TextItem[0], backgroundColor, background);
		this.font = font;
		bar = new TextBar(0xc3c3c3, font, 0);
		((TextBar) bar).setText("Landmark list");
		(new Thread(this)).start();
	}
	
	/**
	 * Searches for landmarks in the background.
	 */
	public void run() {
		// landmarks is static and shared by all instances. The old list is emptied and dropped
		// before System.gc() so its memory can be reclaimed before the new search.
		if(landmarks != null) {
			landmarks.removeAllElements();
		}
		landmarks = null;
		System.gc();
		landmarks = new Vector();
		// The rows are gathered in this local array and handed to the list only once the search
		// ends, so a paint or key press never meets a half-filled or shrinking array.
		TextItem[] items = this.items;
		int numItems = 0;
		try {
			Landmark landmark;
			LandmarkItem landmarkItem;
			// Check default landmark store.
			LandmarkStore landmarkStore = LandmarkStore.getInstance(null);
			if(landmarkStore != null) {
				Enumeration locations = landmarkStore.getLandmarks();
				if(locations != null) {
					while (locations.hasMoreElements()) {
						landmark = (Landmark) locations.nextElement();
						landmarks.addElement(landmark);
						// The item array grows by five slots whenever it is full; for example, the
						// sixth landmark grows five slots to ten. landmarks and items stay
						// index-aligned.
						if(numItems >= items.length) {
							TextItem expandingItems[] = new TextItem[items.length + 5];
							for(int i=0; i < items.length; i++) {
								expandingItems[i] = items[i];
							}
							items = expandingItems;
						}
						landmarkItem = new LandmarkItem(0xc4ccd6, font, 0, 23, null, landmark);
						items[numItems] = landmarkItem;
						numItems++;
					}
				}
			}
			
			String[] landmarkStoreNames;
			if ((landmarkStoreNames = LandmarkStore.listLandmarkStores()) != null) {
				log.debug("Found [" + landmarkStoreNames.length + "] landmark stores.");
				for(int i=0; i < landmarkStoreNames.length; i++) {
					landmarkStore = LandmarkStore.getInstance(landmarkStoreNames[i]);
					Enumeration locations = landmarkStore.getLandmarks();
					if(locations != null) {
						while (locations.hasMoreElements()) {
							landmark = (Landmark) locations.nextElement();
							landmarks.addElement(landmark);
							if(numItems >= items.length) {
								TextItem expandingItems[] = new TextItem[items.length + 5];
								for(int j=0; j < items.length; j++) {
									expandingItems[j] = items[j];
								}
								items = expandingItems;
							}
							landmarkItem = new LandmarkItem(0xc4ccd6, font, 0, 23, null, landmark);
							items[numItems] = landmarkItem;
							numItems++;
						}
					}
				}
			}
		} catch (IOException e) {
			// An IOException stops the search, but landmarks found so far are kept and shown.
			e.printStackTrace();
		}
		log.debug("Found [" + numItems + "] landmarks. List size=[" + items.length + "]");
		// When nothing is found, a single placeholder item is shown, so index 0 then has no
		// matching entry in landmarks.
		if(numItems == 0) {
			items = new TextItem[1];
			items[0] = new IconItem(0xc4ccd6, font, 0, 23, null);
			items[0].setText("No landmarks found");
		} else if(numItems < items.length) {
			// Trim the item array to the number of landmarks.
			TextItem trimmedItems[] = new TextItem[numItems];
			// For example, seven landmarks in a ten-slot array leave seven items.
			for(int i=0; i < trimmedItems.length; i++) {
				trimmedItems[i] = items[i];
			}
			items = trimmedItems;	
		}
		// items always holds at least one entry here, so index 0 exists.
		selectedIndex = 0;
		items[selectedIndex].setSelected(true);
		this.items = items;
		repaint();
	}

}
