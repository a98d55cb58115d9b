package com.dalvivik.location.items;

import com.dalvivik.midp.gui.items.IconItem;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class LocationTextItem extends IconItem {
	public LocationTextItem(int text_y, Font font, int indent, int width, Image icon,
							String mood, String address) {
		super(text_y, font, indent, width, icon);
	}
}
