package com.dalvivik.location.screens;

import com.dalvivik.location.Place;
import com.dalvivik.midp.gui.bars.TextBar;
import com.dalvivik.midp.gui.displays.ItemMenuCanvas;
import com.dalvivik.midp.gui.items.IconItem;
import com.dalvivik.midp.gui.items.TextItem;
import com.dalvivik.midp.gui.tooltip.Tooltip;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Menu items are built in the same order as the buddies vector, so a selected index is also the
 * buddy's index.
 */
public final class BuddyListScreen extends ItemMenuCanvas {
	
	/**
	 * Font.
	 */
	protected Font font;
	/**
	 * List of buddies.
	 */
	protected Vector buddies;
	
	/**
	 * Creates a new list of menu options (with icons).
	 * 
	 * @param	font				Menu font.
	 * @param	backgroundColor		Background color of the menu.
	 * @param	background			Background image for menu.
	 * @param	tooltipBackground	tooltip background.
	 * @param	tooltipFont			tooltip font.
	 * @param	buddies				Buddies.
	 * @param	iconEnabled			An icon for enabled option (i.e. buddy).
	 * @param	iconDisabled		An icon for disabled option (i.e. buddy).
	 */
	public BuddyListScreen(Font font, int backgroundColor, Image background, Image tooltipBackground, Font tooltipFont, Vector buddies, Image iconEnabled, Image iconDisabled) {
		super(null, new TextItem[0], backgroundColor, background);
		this.font = font;
		bar = new TextBar(0xc3c3c3, font, 0);
		((TextBar) bar).setText("Buddy list");
		this.buddies = buddies;
		TextItem menuItems[] = new TextItem[buddies.size()];
		Place buddy;
		for (int i = 0; i < buddies.size(); i++) {
			buddy = (Place) buddies.elementAt(i);
			if(buddy.isEnabled()) {
				menuItems[i] = new IconItem(0xc4ccd6, font, 0, 23, iconEnabled);
			} else {
				menuItems[i] = new IconItem(0xc4ccd6, font, 0, 23, iconDisabled);
			}
			// The address labels the item when present; a null or empty address falls back to the
			// name.
			if(buddy.getAddress() != null && !"".equals((buddy.getAddress()))) {
				menuItems[i].setText(buddy.getAddress());
			} else {
				menuItems[i].setText(buddy.getName());
			}
			// Add a tooltip with the buddy key as text...
			Tooltip tooltip = new Tooltip(tooltipBackground, tooltipFont, 0);
			tooltip.setText(buddy.getKey());
			menuItems[i].setTooltip(tooltip);
		}
		
		// With no buddies there are no items, and -1 marks that nothing is selected.
		if(menuItems.length > 0) {
			menuItems[0].setSelected(true);
			selectedIndex = 0;
		} else {
			selectedIndex = -1;
		}
		items = menuItems;
	}

}
