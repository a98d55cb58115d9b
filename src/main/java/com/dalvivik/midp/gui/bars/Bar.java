/*
 * Holds a background colour, a foreground colour and a height for a strip. Its paint draws
 * nothing, and the font argument is not stored.
 */
package com.dalvivik.midp.gui.bars;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class Bar {

	protected int background;
	protected int foreground; // font color
	protected int height;

	public Bar(int bg, Font font, int fg, int hp) {
		background = bg;
		foreground = fg;
		height = hp;
	}

	public final int getHeight() {
		return height;
	}

	public void paint(Graphics g) {
	}
}
