/*
 * Shows a Form titled "Test form" that holds one BevelButton, and registers the MIDlet as the
 * form's item state listener, so itemStateChanged prints whichever item reports a change.
 */
package com.dalvivik.midp.gui.test;

import com.dalvivik.midp.gui.buttons.BevelButton;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class TestMIDlet extends MIDlet implements ItemStateListener {
	public TestMIDlet() {
	}

	protected void startApp() {
		Display display;
		display = Display.getDisplay(this);
		
		Form testForm = new Form("Test form");
		
		BevelButton button = new BevelButton("test", 12, 200, 40);
		
		testForm.append(button);
		testForm.setItemStateListener(this);
		
		display.setCurrent(testForm);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
	}

	public void itemStateChanged(Item item) {
		// The only reaction to a change is printing the item's toString.
		System.out.println(item);
	}
}
