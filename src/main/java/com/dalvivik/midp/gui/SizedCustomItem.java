/*
 * Answers CustomItem's size queries with fixed minimum and preferred content sizes given at
 * construction.
 */
package com.dalvivik.midp.gui;

import javax.microedition.lcdui.CustomItem;

/**
 * Simple CustomItem that holds known size information
 */
public abstract class SizedCustomItem extends CustomItem {

	protected int minWidth;	
	protected int minHeight;
	protected int prefWidth;	
	protected int prefHeight;
	
	protected SizedCustomItem(String label, int minW, int minH, int prefW, int prefH) {
		super(label);
		minWidth = minW;
		minHeight = minH;
		prefWidth = prefW;
		prefHeight = prefH;
	}

	protected int getMinContentWidth() {
		return minWidth;
	}
	
	protected int getMinContentHeight() {
		return minHeight;
	}

	/**
	 * The height argument is ignored, so the preferred width is the same for any height; preferred
	 * height likewise ignores width.
	 */
	protected int getPrefContentWidth(int height) {
		return prefWidth;
	}
	
	protected int getPrefContentHeight(int width) {
		return prefHeight;
	}
}
