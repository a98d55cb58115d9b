/*
 * Builds a two-entry options menu for one buddy place, "See map" and "Remove", each with an icon
 * and a two-line tooltip. It keeps the place so the code that handles the chosen option can fetch
 * it through getBuddy().
 */
package com.dalvivik.location.screens;

import com.dalvivik.location.BuddyLocator;
import com.dalvivik.location.Place;
import com.dalvivik.logger.impl.Logger;
import com.dalvivik.midp.gui.bars.TextBar;
import com.dalvivik.midp.gui.displays.ItemMenuCanvas;
import com.dalvivik.midp.gui.items.IconItem;
import com.dalvivik.midp.gui.items.TextItem;
import com.dalvivik.midp.gui.tooltip.Tooltip;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public class BuddyOptionsScreen extends ItemMenuCanvas {

	/**
	 * Buddy logger.
	 */
	private static final Logger log = new Logger(BuddyOptionsScreen.class.getName(), 0);

	/**
	 * Font.
	 */
	protected Font font;
	
	/**
	 * Buddy object.
	 */
	protected Place buddy;
	
	/**
	 * Creates a new list of menu options (with icons).
	 * 
	 * @param	font		Menu font.
	 * @param	backgroundColor	Background color of the menu.
	 * @param	background	Background image for menu.
	 */
	public BuddyOptionsScreen(Font font, int backgroundColor, Image background, Place buddy, Image tooltipBackground, Font tooltipFont) {
		// The superclass gets an empty item array; the real items are assigned below.
		super(null, new TextItem[0], backgroundColor, background);
		this.font = font;
		this.buddy = buddy;
		TextItem options[] = new TextItem[2];
		TextItem item;
		item = options[0] = new IconItem(0xc4ccd6, font, 0, 23, BuddyLocator.mapIcon);
		item.setText("See map");
		Tooltip tooltip = new Tooltip(tooltipBackground, tooltipFont, 0);
		tooltip.setText("See map where");
		tooltip.setSubText("your buddy is");
		item.setTooltip(tooltip);
		
		// The exit icon is loaded again each time this screen is built.
		item = options[1] = new IconItem(0xc4ccd6, font, 0, 23, BuddyLocator.loadImage("/icon_exit.png"));
		item.setText("Remove");
		tooltip = new Tooltip(tooltipBackground, tooltipFont, 0);
		tooltip.setText("Removes buddy from");
		tooltip.setSubText(" buddy list.");
		item.setTooltip(tooltip);
		items = options;
		bar = new TextBar(0xc3c3c3, font, 0);
		((TextBar) bar).setText("Options");
		
		// The selected index and the item's selected flag must agree, so "See map" starts
		// highlighted.
		selectedIndex = 0;
		items[selectedIndex].setSelected(true);
	}

	/**
	 * @return Returns the buddy.
	 */
	public final Place getBuddy() {
		// Returns the same object given to the constructor.
		return buddy;
	}

}
