/*
 * Abstract base that only passes its sizes to SizedCustomItem, exposing a public constructor.
 */
package com.dalvivik.midp.gui.buttons;

import com.dalvivik.midp.gui.SizedCustomItem;

public abstract class BaseButton
		extends SizedCustomItem {

	public BaseButton(String label, int minW, int minH, int prefW, int prefH) {
		super(label, minW, minH, prefW, prefH);
	}
}
