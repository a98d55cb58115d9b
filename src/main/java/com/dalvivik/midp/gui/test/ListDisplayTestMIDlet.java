/*
 * Builds a demo screen in startApp. It loads five GIF images from the JAR root, makes an image top
 * bar and a fifteen-row list of text items, and hands both to an ItemMenuCanvas, which becomes the
 * current display. The MIDlet also handles the canvas's commands: it ends the app on Exit and
 * vibrates and flashes the backlight on Select.
 */
package com.dalvivik.midp.gui.test;

import com.dalvivik.midp.gui.bars.ImageBar;
import com.dalvivik.midp.gui.displays.ItemMenuCanvas;
import com.dalvivik.midp.gui.items.TextItem;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class ListDisplayTestMIDlet extends MIDlet implements CommandListener  {
	public ListDisplayTestMIDlet() {
	}

	protected void startApp() {
		Display display;
		display = Display.getDisplay(this);
		
		//images
		Image listItemDeselected = null;
		Image listItemSelected = null;
		Image listTopBar = null;
		Image arrowDown = null;
		Image arrowUp = null;
		// All five images load in one try block, so an IOException on any file leaves that image
		// and every later one null; the error is only printed.
		try {			
			listItemDeselected = Image.createImage("/listitem-deselected.gif");
			listItemSelected = Image.createImage("/listitem-selected.gif");
			listTopBar = Image.createImage("/topbar.gif");
			arrowDown = Image.createImage("/arrow_down2.gif");
			arrowUp = Image.createImage("/arrow_up2.gif");
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		//fonts
		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		
		//top bar
		ImageBar topBar = new ImageBar(0x99CCFF, font, 0, listTopBar);
		topBar.setText("Alex / Online");
		
		//list
		TextItem[] things = new TextItem[15];
		for (int i = 0; i < things.length; i++) {
			// Each row's height comes from the deselected image, so a row is as tall as its
			// background image; each row gets both the selected and the deselected image.
			TextItem chat = new TextItem(0xC4CCD6, font, 0, listItemDeselected.getHeight());
			chat.setText("Item #" + (i + 1));
			chat.setSelectedImage(listItemSelected);
			chat.setImage(listItemDeselected);
			things[i] = chat;
		}	
		
		//test item
		TextItem chat = new TextItem(0xC4CCD6, font, 0, listItemDeselected.getHeight());
		chat.setText("ABCDÆØÅabcdæøå");
		chat.setSelectedImage(listItemSelected);
		chat.setImage(listItemDeselected);
		// The loop has already filled all fifteen slots; slots 0 and 1 are then replaced, here
		// with a row mixing plain and accented capital and small letters.
		things[0] = chat;
		
		//item to check height
		TextItem chat2 = new TextItem(0xC4CCD6, font, 0, listItemDeselected.getHeight());
		chat2.setText("Font height=" + font.getHeight());
		chat2.setSelectedImage(listItemSelected);
		chat2.setImage(listItemDeselected);
		// Slot 1 shows the font's pixel height as text, e.g. "Font height=12" if getHeight returns
		// 12.
		things[1] = chat2;
		
		//display
		ItemMenuCanvas itemMenuCanvas = new ItemMenuCanvas(topBar, things, 0xC4CCD6, null);
		itemMenuCanvas.setMoreBelowIcon(arrowDown);
		itemMenuCanvas.setMoreAboveIcon(arrowUp);
		display.setCurrent(itemMenuCanvas);
		
		// Commands are attached after the canvas is made current; Exit gets priority 1 and Select
		// priority 2, and setCommandListener routes both to commandAction below.
		itemMenuCanvas.addCommand(new Command("Exit", Command.EXIT, 1));
		itemMenuCanvas.addCommand(new Command("Select", Command.ITEM, 2));
		itemMenuCanvas.setCommandListener(this);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
	}

	public void commandAction(Command command, Displayable curr) {
		System.out.println(curr);
		
		//switch on command type
		switch (command.getCommandType()) {
			case Command.EXIT:
				try {
					System.out.println("exit");
					// destroyApp is empty here, so Exit amounts to notifyDestroyed telling the
					// platform the MIDlet has ended; the catch only prints if destroyApp throws.
					destroyApp(true);
					notifyDestroyed();
				} catch (MIDletStateChangeException e) {
					System.out.println("e:" + e);
				}
				break;
				
			case Command.ITEM:
				// MIDP durations are in milliseconds, so Select gives half a second each of
				// vibration and backlight flash.
				Display.getDisplay(this).vibrate(500);
				Display.getDisplay(this).flashBacklight(500);
				break;
				
			default:
				System.out.println("cmd:" + command.getCommandType());
		}
	}
}
