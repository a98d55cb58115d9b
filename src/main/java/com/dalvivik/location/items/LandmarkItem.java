/*
 * Shows a location API Landmark as an icon item whose text is set once from the landmark's name at
 * construction. getLandmark returns that same landmark, which therefore must be non-null.
 */
package com.dalvivik.location.items;

import com.dalvivik.midp.gui.items.IconItem;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.location.Landmark;

public final class LandmarkItem extends IconItem {
	protected Landmark landmark;
	
	
	
	
	public LandmarkItem(int backgroundColor, Font font, int foregroundColor, int height, Image icon, Landmark landmark) {
		super(backgroundColor, font, foregroundColor, height, icon);
		
		this.landmark = landmark;
		
		setText(this.landmark.getName());
	}
	
	
	
	public final Landmark getLandmark() {
		return landmark;
	}
}
