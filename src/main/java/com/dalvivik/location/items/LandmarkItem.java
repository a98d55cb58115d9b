package com.dalvivik.location.items;

import com.dalvivik.midp.gui.items.IconItem;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.location.Landmark;

public final class LandmarkItem extends IconItem {
	protected Landmark landmark;
	
	
	
	
	public LandmarkItem(int text_y, Font font, int indent, int width, Image icon, Landmark landmark) {
		super(text_y, font, indent, width, icon);
		
		this.landmark = landmark;
		
		setText(this.landmark.getName());
	}
	
	
	
	public final Landmark getLandmark() {
		return landmark;
	}
}
