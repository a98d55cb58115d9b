/*
 * Checks selection movement in the fifteen-row ItemMenuCanvas of ListDisplayTestMIDlet: key -1 and
 * KEY_NUM2 move up, key -2 and KEY_NUM8 move down, and both ends wrap.
 */
package com.dalvivik.midp.gui.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalvivik.midp.gui.displays.ItemMenuCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;

import stubs.Phone;

public class ListDisplayTestMIDletTest {
	@Test
	public void upAndDownMoveTheSelectionAndWrapAroundTheFifteenItems() throws Exception {
		MIDlet midlet = Phone.start(ListDisplayTestMIDlet.class.getName());
		ItemMenuCanvas canvas = (ItemMenuCanvas) Phone.current(midlet);
		Phone.paint(canvas);
		assertEquals(0, canvas.getSelectedIndex());
		assertTrue(canvas.getSelectedItem().isSelected());

		Phone.key(canvas, -1);
		// Up from row 0 wraps to index 14, the last of the fifteen rows, and the next KEY_NUM8
		// wraps back to 0.
		assertEquals(14, canvas.getSelectedIndex());
		Phone.paint(canvas);
		Phone.key(canvas, Canvas.KEY_NUM8);
		assertEquals(0, canvas.getSelectedIndex());
		Phone.key(canvas, -2);
		Phone.key(canvas, Canvas.KEY_NUM8);
		// From 0, -2 and then KEY_NUM8 go down twice to 2, and KEY_NUM2 steps back to 1.
		assertEquals(2, canvas.getSelectedIndex());
		Phone.key(canvas, Canvas.KEY_NUM2);
		assertEquals(1, canvas.getSelectedIndex());
		assertEquals("Font height=", canvas.getSelectedItem().getText().substring(0, 12));

		Phone.command(canvas, "Select");
		Phone.command(canvas, "Exit");
	}
}
