package com.dalvivik.midp.gui.bars;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageBar
		extends TextBar {

	protected Image image;

	public ImageBar(int bg, Font font, int fg, Image image) {
		super(bg, font, fg);
		this.image = image;
		// The height follows the image and replaces the font height; a null image gives height 0.
		height = (image == null) ? 0 : image.getHeight();
	}

	/**
	 * Draws the image at the clip's top left and, when a text is set, the text over it where a
	 * TextBar puts it.
	 */
	public final void paint(Graphics g) {
		int y = g.getClipY();

		if (image != null) {
			g.drawImage(image, g.getClipX(), y, Graphics.TOP | Graphics.LEFT);
		}

		if (getText() != null) {
			g.setColor(foreground);
			g.drawString(getText(), (g.getClipWidth() / 2), y + 1, Graphics.TOP | Graphics.HCENTER);
		}
	}
}
