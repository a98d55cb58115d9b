/*
 * Menu item drawn as an optional icon on the left, a text label beside it and a line under the
 * row. It draws relative to the clip rectangle the menu sets, and records in textWidth how far its
 * text reaches. While it is selected and too wide, each draw advances scrollOffset by two
 * characters, so the label scrolls.
 */
package com.dalvivik.midp.gui.items;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class IconItem extends TextItem {

    protected Image icon;

    public IconItem(final int backgroundColor, final Font font, final int foregroundColor, final int height, final Image icon) {
        super(backgroundColor, font, foregroundColor, height);
        this.icon = icon;
    }

    public final void draw(final Graphics g) {
        int x = g.getClipX();
        int y = g.getClipY();
        final int width = g.getClipWidth();
        final int height = g.getClipHeight();

        // the item's own font, which the widths below are measured with
        g.setFont(getFont());

        if (icon != null) {
            // draw icon
            g.drawImage(icon, x + 2, y + (height / 2), Graphics.VCENTER | Graphics.LEFT);

            // draw text
            if (getText() != null) {

                g.setColor(getForegroundColor());
                if (isSelected()) g.setColor(0xffffff);

                // Right edge of the text measured from the clip's left: x, the icon width, a 6
                // pixel gap and the text width. For example, x 0, a 16 pixel icon and 120 pixels
                // of text give 142, which is more than a 128 pixel clip, so the text scrolls.
                textWidth = x + icon.getWidth() + 6 + getFont().stringWidth(getText());

                // scroll the text of a selected item that is too wide
                if (isSelected() && getTextWidth() > g.getClipWidth()) {
                    // While the remaining text plus 30 pixels is at least the room beside the
                    // icon, skip two more characters, wrapping by the modulus; once the tail fits,
                    // start again at 0.
                    scrollOffset = getFont().stringWidth(getText().substring(scrollOffset)) + 30 >= (width - (x +
                        icon.getWidth() + 6)) ? (scrollOffset + 2) % (getText().length() - 1) : 0;
                }

                g.drawString(getText().substring(scrollOffset), x + icon.getWidth() + 6, y + (height / 2) - (getFont().getHeight() / 2), Graphics.TOP | Graphics.LEFT);
            }
        } else {
            if (getText() != null) {
                g.setColor(getForegroundColor());
                if (isSelected()) g.setColor(0xffffff);

                // Without an icon, a fixed 23 pixel slot plus the 6 pixel gap is left, so these
                // labels line up with those that have icons.
                textWidth = x + 23 + 6 + getFont().stringWidth(getText());

                // scroll the text of a selected item that is too wide
                if (isSelected() && getTextWidth() > g.getClipWidth()) {
                    scrollOffset = getFont().stringWidth(getText().substring(scrollOffset)) + 30 >= (width - (x +
                        23 + 6)) ? (scrollOffset + 2) % (getText().length() - 1) : 0;
                }

                g.drawString(getText().substring(scrollOffset), x + 23 + 6, y + (height / 2) - (getFont().getHeight() / 2), Graphics.TOP | Graphics.LEFT);
            }
        }

        // Separator line along the bottom pixel row of the item, in the foreground colour.
        g.setColor(getForegroundColor());
        g.drawLine(x, y + height - 1, x + width, y + height - 1);
    }

    public final Image getIcon() {
        return icon;
    }

    public final void setIcon(final Image icon) {
        this.icon = icon;
    }
}
