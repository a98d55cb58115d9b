/*
 * Menu item with a centred text label, drawn over an image that can differ while the item is
 * selected, plus a tooltip and the scroll state that IconItem uses. The menu sets the selected
 * flag, and draw picks selectedImage or image by it.
 */
package com.dalvivik.midp.gui.items;

import com.dalvivik.midp.gui.tooltip.Tooltip;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TextItem extends BaseItem {

	protected String text;
	protected Image selectedImage;
	protected Image image;
	protected boolean selected;
	protected Tooltip tooltip;
	/**
	 * Set by IconItem.draw and stays 0 for items drawn here; ItemMenuCanvas compares it with the
	 * screen width to decide whether to scroll.
	 */
	protected int textWidth;

	/**
	 * Count of leading characters of text skipped when drawing; setText resets it so a new label
	 * starts at its first character.
	 */
	protected int scrollOffset = 0;

	public TextItem(final int backgroundColor, final Font font, final int foregroundColor, final int height) {
		super(backgroundColor, font, foregroundColor, height);
	}

	public final String getText() {
		return text;
	}

	public final TextItem setText(final String text) {
		this.text = text;
		scrollOffset = 0;
		return this;
	}

	public final void setSelectedImage(final Image selectedImage) {
		this.selectedImage = selectedImage;
	}

	public final void setImage(final Image image) {
		this.image = image;
	}

	public final Image getSelectedImage() {
		return selectedImage;
	}

	public final Image getImage() {
		return image;
	}

	public final boolean isSelected() {
		return selected;
	}

	public final void setSelected(final boolean selected) {
		this.selected = selected;
	}

	public void draw(final Graphics g) {
		final int y = g.getClipY();
		final int width = g.getClipWidth();

		// The image is centred at the top of the item, and the text is centred vertically against
		// the image height, not the item height.
		final Image image = isSelected() ? getSelectedImage() : getImage();
		if (image != null) {

			g.drawImage(image, width / 2, y, Graphics.TOP | Graphics.HCENTER);

			g.setFont(getFont());
			g.setColor(getForegroundColor());
			g.drawString(getText(), width / 2, y + (image.getHeight() / 2) - (getFont().getHeight() / 2), Graphics.TOP | Graphics.HCENTER);
		} else {
			g.setColor(getBackgroundColor());
			g.setFont(getFont());
			g.setColor(getForegroundColor());
			g.drawString(getText(), width / 2, y, Graphics.TOP | Graphics.HCENTER);
		}
	}

	public final Tooltip getTooltip() {
		return tooltip;
	}

	public final TextItem setTooltip(final Tooltip tooltip) {
		this.tooltip = tooltip;
		return this;
	}

	public final int getTextWidth() {
		return textWidth;
	}
}
