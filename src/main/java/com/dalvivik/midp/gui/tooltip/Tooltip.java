package com.dalvivik.midp.gui.tooltip;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Class that represents a tooltip.
 */
public final class Tooltip {	
	/** Text in Tooltip. */
	protected String text;
	
	/** Sub text in Tooltip. */
	protected String subText;
	
	/** Icon. */
	protected Image image;
	
	/** Font. */
	protected Font font;
	
	/** Color. */
	protected int color;
	
	/**
	 * Constructor for Tooltip.
	 */
	public Tooltip(Image icon, Font font, int color) {
		this.image = icon;
		this.font = font;
		this.color = color;
	}
	
	public final Tooltip setText(String text) {
		this.text = text;
		return this;
	}
	
	public final Tooltip setSubText(String subText) {
		this.subText = subText;
		return this;
	}
	
	/**
	 * Draws at the current clip origin, so the caller has to set the clip to the tooltip's area
	 * first. Text starts 23 px below the top and 3 px in from the left.
	 */
	public final void paint(Graphics graphics) {
		//get clip info
		int x = graphics.getClipX();
		int y = graphics.getClipY();
		int textY = y + 23;
		
		//draw image
		if (this.image != null) {
			graphics.drawImage(image, x, y, Graphics.LEFT | Graphics.TOP);
		}
		
		//draw text
		graphics.setColor(color);
		if (this.text != null) {
			graphics.setFont(font);
			graphics.drawString(text, x+3, textY, Graphics.LEFT | Graphics.TOP);
			// The sub text goes one font height below the text. If the text is null, it goes at
			// the text's position instead.
			textY += font.getHeight();
		}
	
		//draw sub text
		if (this.subText != null) {
			// If the text is null, the font is never set, so the sub text uses whatever font the
			// Graphics already has.
			graphics.drawString(subText, x+3, textY, Graphics.LEFT | Graphics.TOP);
		}
	}	
}
