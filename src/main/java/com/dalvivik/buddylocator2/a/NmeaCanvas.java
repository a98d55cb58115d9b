package com.dalvivik.buddylocator2.a;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Tools, NMEA data: the NMEA sentences of the Bluetooth GPS as they come. Here it only clears the
 * screen; the Bluetooth tracker is what feeds it.
 */
public class NmeaCanvas extends Canvas {
	public NmeaCanvas(boolean live) {
	}

	protected void paint(Graphics g) {
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, getWidth(), getHeight());
	}
}
