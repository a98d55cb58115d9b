/*
 * A Bar whose height equals the font's height and whose paint fills the clip with the background,
 * then centres its text.
 */
package com.dalvivik.midp.gui.bars;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextBar
		extends Bar {

	protected String text;

	public TextBar(int bg, Font font, int fg) {
		super(bg, font, fg, font.getHeight());
	}

	public final String getText() {
		return text;
	}

	/**
	 * Returns this so calls can be chained.
	 */
	public final TextBar setText(String value) {
		text = value;
		return this;
	}

	public void paint(Graphics g) {
		int x = g.getClipX();
		int y = g.getClipY();
		int w = g.getClipWidth();
		int h = g.getClipHeight();

		g.setColor(background);
		g.fillRect(x, y, w, h);

		g.setColor(foreground);

		// The centre is half the clip width measured from x 0, and the top sits one pixel below
		// the clip's top.
		g.drawString(getText(), (w / 2), y + 1, Graphics.TOP | Graphics.HCENTER);
	}
}
