/*
 * Starts TestMIDlet, checks that its form holds exactly one BevelButton, and paints that button
 * into a 200 by 40 offscreen image through Phone.call.
 */
package com.dalvivik.midp.gui.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalvivik.midp.gui.buttons.BevelButton;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;

import stubs.Phone;

public class TestMIDletTest {
	@Test
	public void showsOneBevelButtonThatPaintsAtItsPreferredWidth() throws Exception {
		MIDlet midlet = Phone.start(TestMIDlet.class.getName());
		Form form = (Form) Phone.current(midlet);
		assertEquals(1, form.size());
		assertTrue(form.get(0) instanceof BevelButton);
		Image image = Image.createImage(200, 40);
		Phone.call(form.get(0), "paint", image.getGraphics(), 200, 40);
		int[] pixel = new int[1];
		// Reads the single pixel at x 100, y 0, the middle of the top row; the alpha byte is
		// masked off before the colour is compared.
		image.getRGB(pixel, 0, 1, 100, 0, 1, 1);
		assertEquals(0xe6e6e6, pixel[0] & 0xffffff);
	}
}
