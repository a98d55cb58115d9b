/*
 * Holds the background and foreground colours, font and fixed pixel height of a menu item, set in
 * the constructor and exposed through getters; ItemMenuCanvas lays its rows out by the height.
 */
package com.dalvivik.midp.gui.items;

import javax.microedition.lcdui.Font;

public class BaseItem {

    protected int backgroundColor;
    protected Font font;
    protected int foregroundColor;
    protected int height;

    public BaseItem(final int backgroundColor, final Font font, final int foregroundColor, final int height) {
        this.backgroundColor = backgroundColor;
        this.font = font;
        this.foregroundColor = foregroundColor;
        this.height = height;
    }

    public final int getBackgroundColor() {
        return backgroundColor;
    }

    public final Font getFont() {
        return font;
    }

    public final int getHeight() {
        return height;
    }

    public final int getForegroundColor() {
        return foregroundColor;
    }
}
