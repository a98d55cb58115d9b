/*
 * Builds a full-screen menu demo. It loads arrow icons, a background photo and several PNG icons,
 * creates a plain text top bar and fifteen icon rows of a fixed height, and shows them on an
 * ItemMenuCanvas that is also given the background image. Two rows share one Tooltip object. Exit
 * and Select commands are added to the canvas and handled by commandAction, which ends the app or
 * gives vibration and backlight feedback.
 */
package com.dalvivik.midp.gui.test;

import com.dalvivik.midp.gui.bars.TextBar;
import com.dalvivik.midp.gui.displays.ItemMenuCanvas;
import com.dalvivik.midp.gui.items.IconItem;
import com.dalvivik.midp.gui.tooltip.Tooltip;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class ListDisplayTestMIDlet2 extends MIDlet implements CommandListener  {
	public ListDisplayTestMIDlet2() {
	}

	protected void startApp() {
		Display display;
		display = Display.getDisplay(this);
		
		//images
		Image arrowDown = null;
		Image arrowUp = null;
		Image bgRoad02 = null;
		
		Image smiley = null;
		
		Image iconSatellite = null;
		Image iconBallGrey = null;
		Image iconBallBlue = null;
		Image iconMap = null;
		Image iconSettings = null;
		Image icnTooltip = null;
		
		// All images load in one try block, so an IOException on any file leaves that image and
		// every later one null; the error is only printed.
		try {			
			arrowDown = Image.createImage("/arrow_down2.gif");
			arrowUp = Image.createImage("/arrow_up2.gif");
			bgRoad02 = Image.createImage("/bg_road-02.jpg");
			
			smiley = Image.createImage("/smiley.png");
			
			iconSatellite = Image.createImage("/icon_satellite.png");
			iconBallGrey = Image.createImage("/icon_ball_grey.png");
			iconBallBlue = Image.createImage("/icon_ball_blue.png");
			iconMap = Image.createImage("/icon_map.png");
			iconSettings = Image.createImage("/icon_settings.png");
			icnTooltip = Image.createImage("/tooltip.png");
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		//fonts
		Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		
		//top bar
		TextBar topBar = new TextBar(0x99CCFF, font, 0);
		topBar.setText("Alex / Online");
		
		//list
		IconItem[] things = new IconItem[15];
		
		//ok tooltip
		Tooltip tooltip = new Tooltip(icnTooltip, font, 0);
		// One Tooltip is built with the tooltip image, the list font and color 0, and the same
		// object is set on the first two rows, so a later setText changes what both show.
		tooltip.setText("Test av tooltip.");
		
		//items
		int itemHeight = 23;
		
		// Every row uses itemHeight, 23 pixels, whatever the font or icon size; this first row
		// alone passes 0xC3C3C3 as its third argument where the others pass 0.
		IconItem chat = new IconItem(0xC4CCD6, font, 0xC3C3C3, itemHeight, iconBallGrey);
		chat.setText("Not started");
		chat.setTooltip(tooltip);
		things[0] = chat;
		
		IconItem place = new IconItem(0xC4CCD6, font, 0, itemHeight, iconSatellite);
		place.setText("47.34°N 7.08°E");
		place.setTooltip(tooltip);
		things[1] = place;
		
		IconItem see = new IconItem(0xC4CCD6, font, 0, itemHeight, iconMap);
		see.setText("See map");
		things[2] = see;
		
		IconItem list = new IconItem(0xC4CCD6, font, 0, itemHeight, smiley);
		list.setText("Buddy list");
		things[3] = list;
		
		IconItem settings = new IconItem(0xC4CCD6, font, 0, itemHeight, iconSettings);
		settings.setText("Settings");
		things[4] = settings;
		
		//test item
		IconItem testItem = new IconItem(0xC4CCD6, font, 0, itemHeight, iconBallBlue);
		testItem.setText("ABCDÆØÅabcdæøå");
		things[5] = testItem;
		
		//item to check height
		for (int i = 6; i < things.length; i++) {
			// The loop fills slots 6 to 14, nine rows, each with the smiley icon and the font
			// height as text, e.g. "Font height=11" if getHeight returns 11.
			IconItem item = new IconItem(0xC4CCD6, font, 0, itemHeight, smiley);
			item.setText("Font height=" + font.getHeight());
			things[i] = item;
		}
		
		//display
		ItemMenuCanvas itemMenuCanvas = new ItemMenuCanvas(topBar, things, 0xC4CCD6, bgRoad02);
		// The canvas got bgRoad02 as its last argument, where the first list test passes null.
		itemMenuCanvas.setMoreBelowIcon(arrowDown);
		itemMenuCanvas.setMoreAboveIcon(arrowUp);
		display.setCurrent(itemMenuCanvas);
		// Full-screen mode is requested after setCurrent, so the change applies to a canvas that
		// is already on screen.
		itemMenuCanvas.setFullScreenMode(true);
		
		// Exit gets priority 1 and Select priority 2; setCommandListener routes both to
		// commandAction below.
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
					// destroyApp is empty here, so Exit amounts to notifyDestroyed; the catch only
					// prints if destroyApp throws.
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
