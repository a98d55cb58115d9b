package com.dalvivik.midp.gui.bars;

import javax.microedition.lcdui.Font;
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
}
