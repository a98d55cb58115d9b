/*
 * Builds an icon item by passing the given colours, font, height and icon straight to IconItem.
 */
package com.dalvivik.location.items;

import com.dalvivik.midp.gui.items.IconItem;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class LocationTextItem extends IconItem {
	public LocationTextItem(int backgroundColor, Font font, int foregroundColor, int height, Image icon,
							String mood, String address) {
		super(backgroundColor, font, foregroundColor, height, icon);
	}
}
