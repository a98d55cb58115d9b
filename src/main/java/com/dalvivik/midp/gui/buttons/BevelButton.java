/*
 * Paints a button as a fixed bevel in three steps: a palette-coloured top strip, then hard-coded
 * rows 1 to 8, then a fixed caption. Each hard-coded row has six fixed columns at each end and a
 * run across the middle. The right end repeats the left end's colours in mirror order, so both
 * ends match. The drawing does not use the label or the font given to the item, and rows 1 to 8
 * are drawn whatever the height h is.
 */
package com.dalvivik.midp.gui.buttons;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class BevelButton
		extends BaseButton {

	/**
	 * Indexed as palette[row][column]. Both rows hold the same seven values, and the loop below
	 * clamps any column past 6 to the last entry.
	 */
	protected int[][] palette = {{0xffffff, 0xf9f9f9, 0xf6f6f6, 0xf2f2f2, 0xededed, 0xe9e9e9, 0xe6e6e6}, {0xffffff, 0xf9f9f9, 0xf6f6f6, 0xf2f2f2, 0xededed, 0xe9e9e9, 0xe6e6e6}};

	public BevelButton(String label, int minH, int prefW, int prefH) {
		// Minimum width is fixed at 14 so the middle runs below stay at least 2 wide, since they
		// span w - 12 (14 - 12 = 2).
		super(label, 14, minH, prefW, prefH);
	}

	protected final void paint(Graphics g, int w, int h) {
		Font f = Font.getDefaultFont();
		System.out.println(f.getHeight());
		f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
		System.out.println(f.getHeight());
		f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		System.out.println(f.getHeight());
		f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		System.out.println(f.getHeight());

		// Because these pixels are painted first, the hard-coded rows after the loop overwrite row
		// 1 wherever they draw.
		for (int i = 0; i < w; i++) {
			// maxj is the row count, 2, so only rows 0 and 1 take palette colours. Later rows take
			// the message branch. Columns past the row's 7 colours keep its last colour.
			int maxj = palette.length;
			for (int j = 0; j < h; j++) {
				if (j >= maxj) {
					System.out.println("want to draw middle");
				} else {
					// Math.min keeps the column in range: at i = 9 on a 7-entry row it reads index
					// 6.
					g.setColor(palette[j][Math.min(i, palette[j].length - 1)]);
					g.drawRect(i, j, 1, 1);
				}
			}
		}

		// How the end of the button will be painted, constrains are the size
		g.setColor(0xe7e7e7);
		g.drawRect(0, 1, 1, 1);
		g.setColor(0xe6e6e6);
		g.drawRect(1, 1, 1, 1);
		g.setColor(0xd6d6d6);
		g.drawRect(2, 1, 1, 1);
		g.setColor(0x9d9d9d);
		g.drawRect(3, 1, 1, 1);
		g.setColor(0x7c7c7c);
		g.drawRect(4, 1, 1, 1);
		g.setColor(0x737373);
		g.drawRect(5, 1, 1, 1);

		g.setColor(0x737373);
		// Row 1's middle run takes the same colour as its innermost cap column, giving one
		// unbroken line between the ends.
		g.drawRect(6, 1, w - 12, 1);

		g.setColor(0x737373);
		g.drawRect(w - 5, 1, 1, 1);
		g.setColor(0x7c7c7c);
		g.drawRect(w - 4, 1, 1, 1);
		g.setColor(0x9d9d9d);
		g.drawRect(w - 3, 1, 1, 1);
		g.setColor(0xd6d6d6);
		g.drawRect(w - 2, 1, 1, 1);
		g.setColor(0xe6e6e6);
		g.drawRect(w - 1, 1, 1, 1);
		g.setColor(0xe7e7e7);
		g.drawRect(w, 1, 1, 1);

		g.setColor(0xeeeeee);
		g.drawRect(0, 2, 1, 1);
		g.setColor(0xe1e1e1);
		g.drawRect(1, 2, 1, 1);
		g.setColor(0x919191);
		g.drawRect(2, 2, 1, 1);
		g.setColor(0x919191);
		g.drawRect(3, 2, 1, 1);
		g.setColor(0xdcdcdc);
		g.drawRect(4, 2, 1, 1);
		g.setColor(0xf5f5f5);
		g.drawRect(5, 2, 1, 1);

		g.setColor(0xfcfcfc);
		// From row 2 down, the middle run uses a colour of its own, distinct from the cap column
		// beside it.
		g.drawRect(6, 2, w - 12, 1);

		g.setColor(0xf5f5f5);
		g.drawRect(w - 5, 2, 1, 1);
		g.setColor(0xdcdcdc);
		g.drawRect(w - 4, 2, 1, 1);
		g.setColor(0x919191);
		g.drawRect(w - 3, 2, 1, 1);
		g.setColor(0x919191);
		g.drawRect(w - 2, 2, 1, 1);
		g.setColor(0xe1e1e1);
		g.drawRect(w - 1, 2, 1, 1);
		g.setColor(0xeeeeee);
		g.drawRect(w, 2, 1, 1);

		g.setColor(0xdadada);
		g.drawRect(0, 3, 1, 1);
		g.setColor(0x9d9d9d);
		g.drawRect(1, 3, 1, 1);
		g.setColor(0x848484);
		g.drawRect(2, 3, 1, 1);
		g.setColor(0xd3d3d3);
		g.drawRect(3, 3, 1, 1);
		g.setColor(0xf4f4f4);
		g.drawRect(4, 3, 1, 1);
		g.setColor(0xf7f7f7);
		g.drawRect(5, 3, 1, 1);
		g.setColor(0xf8f8f8);
		g.drawRect(6, 3, w - 12, 1);

		g.setColor(0xf7f7f7);
		g.drawRect(w - 5, 3, 1, 1);
		g.setColor(0xf4f4f4);
		g.drawRect(w - 4, 3, 1, 1);
		g.setColor(0xd3d3d3);
		g.drawRect(w - 3, 3, 1, 1);
		g.setColor(0x848484);
		g.drawRect(w - 2, 3, 1, 1);
		g.setColor(0x9d9d9d);
		g.drawRect(w - 1, 3, 1, 1);
		g.setColor(0xdadada);
		g.drawRect(w, 3, 1, 1);

		g.setColor(0xb5b5b5);
		g.drawRect(0, 4, 1, 1);
		g.setColor(0x7c7c7c);
		g.drawRect(1, 4, 1, 1);
		g.setColor(0xa9a9a9);
		g.drawRect(2, 4, 1, 1);
		g.setColor(0xe6e6e6);
		g.drawRect(3, 4, 1, 1);
		g.setColor(0xc2c2c2);
		g.drawRect(4, 4, 1, 1);
		g.setColor(0xf3f3f3);
		g.drawRect(5, 4, 1, 1);
		g.setColor(0xf8f8f8);
		g.drawRect(6, 4, w - 12, 1);

		g.setColor(0xf3f3f3);
		g.drawRect(w - 5, 4, 1, 1);
		g.setColor(0xc2c2c2);
		g.drawRect(w - 4, 4, 1, 1);
		g.setColor(0xe6e6e6);
		g.drawRect(w - 3, 4, 1, 1);
		g.setColor(0xa9a9a9);
		g.drawRect(w - 2, 4, 1, 1);
		g.setColor(0x7c7c7c);
		g.drawRect(w - 1, 4, 1, 1);
		g.setColor(0xb5b5b5);
		g.drawRect(w, 4, 1, 1);

		g.setColor(0x757575);
		g.drawRect(0, 5, 1, 1);
		g.setColor(0x828282);
		g.drawRect(1, 5, 1, 1);
		g.setColor(0xc9c9c9);
		g.drawRect(2, 5, 1, 1);
		g.setColor(0xe8e8e8);
		g.drawRect(3, 5, 1, 1);
		g.setColor(0xf1f1f1);
		g.drawRect(4, 5, 1, 1);
		g.setColor(0xf3f3f3);
		g.drawRect(5, 5, 1, 1);
		g.setColor(0xf8f8f8);
		g.drawRect(6, 5, w - 12, 1);

		g.setColor(0xf3f3f3);
		g.drawRect(w - 5, 5, 1, 1);
		g.setColor(0xf1f1f1);
		g.drawRect(w - 4, 5, 1, 1);
		g.setColor(0xe8e8e8);
		g.drawRect(w - 3, 5, 1, 1);
		g.setColor(0xc9c9c9);
		g.drawRect(w - 2, 5, 1, 1);
		g.setColor(0x828282);
		g.drawRect(w - 1, 5, 1, 1);
		g.setColor(0x757575);
		g.drawRect(w, 5, 1, 1);

		g.setColor(0x6a6a6a);
		g.drawRect(0, 6, 1, 1);
		g.setColor(0x878787);
		g.drawRect(1, 6, 1, 1);
		g.setColor(0xcccccc);
		g.drawRect(2, 6, 1, 1);
		g.setColor(0xe8e8e8);
		g.drawRect(3, 6, 1, 1);
		g.setColor(0xefefef);
		g.drawRect(4, 6, 1, 1);
		g.setColor(0xf2f2f2);
		g.drawRect(5, 6, 1, 1);

		// Rows 6, 7 and 8 use identical colours column for column.
		g.setColor(0xf1f1f1);
		g.drawRect(6, 6, w - 12, 1);

		g.setColor(0xf2f2f2);
		g.drawRect(w - 5, 6, 1, 1);
		g.setColor(0xefefef);
		g.drawRect(w - 4, 6, 1, 1);
		g.setColor(0xe8e8e8);
		g.drawRect(w - 3, 6, 1, 1);
		g.setColor(0xcccccc);
		g.drawRect(w - 2, 6, 1, 1);
		g.setColor(0x878787);
		g.drawRect(w - 1, 6, 1, 1);
		g.setColor(0x6a6a6a);
		g.drawRect(w, 6, 1, 1);

		g.setColor(0x6a6a6a);
		g.drawRect(0, 7, 1, 1);
		g.setColor(0x878787);
		g.drawRect(1, 7, 1, 1);
		g.setColor(0xcccccc);
		g.drawRect(2, 7, 1, 1);
		g.setColor(0xe8e8e8);
		g.drawRect(3, 7, 1, 1);
		g.setColor(0xefefef);
		g.drawRect(4, 7, 1, 1);
		g.setColor(0xf2f2f2);
		g.drawRect(5, 7, 1, 1);
		g.setColor(0xf1f1f1);
		g.drawRect(6, 7, w - 12, 1);

		g.setColor(0xf2f2f2);
		g.drawRect(w - 5, 7, 1, 1);
		g.setColor(0xefefef);
		g.drawRect(w - 4, 7, 1, 1);
		g.setColor(0xe8e8e8);
		g.drawRect(w - 3, 7, 1, 1);
		g.setColor(0xcccccc);
		g.drawRect(w - 2, 7, 1, 1);
		g.setColor(0x878787);
		g.drawRect(w - 1, 7, 1, 1);
		g.setColor(0x6a6a6a);
		g.drawRect(w, 7, 1, 1);

		g.setColor(0x6a6a6a);
		g.drawRect(0, 8, 1, 1);
		g.setColor(0x878787);
		g.drawRect(1, 8, 1, 1);
		g.setColor(0xcccccc);
		g.drawRect(2, 8, 1, 1);
		g.setColor(0xe8e8e8);
		g.drawRect(3, 8, 1, 1);
		g.setColor(0xefefef);
		g.drawRect(4, 8, 1, 1);
		g.setColor(0xf2f2f2);
		g.drawRect(5, 8, 1, 1);
		g.setColor(0xf1f1f1);
		g.drawRect(6, 8, w - 12, 1);

		g.setColor(0xf2f2f2);
		g.drawRect(w - 5, 8, 1, 1);
		g.setColor(0xefefef);
		g.drawRect(w - 4, 8, 1, 1);
		g.setColor(0xe8e8e8);
		g.drawRect(w - 3, 8, 1, 1);
		g.setColor(0xcccccc);
		g.drawRect(w - 2, 8, 1, 1);
		g.setColor(0x878787);
		g.drawRect(w - 1, 8, 1, 1);
		g.setColor(0x6a6a6a);
		g.drawRect(w, 8, 1, 1);

		// Display text at 10,10
		g.setColor(0x000000);
		// The caption is the fixed string below in a small proportional font, with its baseline at
		// y 10, not the item's label.
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		g.drawString("Button #1", 10, 10, Graphics.BASELINE | Graphics.LEFT);
	}
}
