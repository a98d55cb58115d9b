package com.dalvivik.buddylocator2.screens;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Tools, NMEA data: the latest NMEA sentences of the Bluetooth GPS, newest at the bottom. The
 * Bluetooth tracker hands each sentence in; a live canvas repaints as they come.
 */
public class NmeaCanvas extends Canvas {
	private static final int KEPT = 30;
	private static final Vector sentences = new Vector();
	private static NmeaCanvas live;

	public NmeaCanvas(boolean live) {
		if (live) {
			NmeaCanvas.live = this;
		}
	}

	public static void addSentence(String sentence) {
		synchronized (sentences) {
			sentences.addElement(sentence);
			if (sentences.size() > KEPT) {
				sentences.removeElementAt(0);
			}
		}
		NmeaCanvas canvas = live;
		if (canvas != null && canvas.isShown()) {
			canvas.repaint();
		}
	}

	protected void paint(Graphics g) {
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(0x000000);
		Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		g.setFont(font);
		// Each sentence is wrapped to the width; rows are drawn upwards from the newest.
		int y = getHeight();
		synchronized (sentences) {
			if (sentences.isEmpty()) {
				g.drawString("No NMEA data yet", 2, 2, Graphics.TOP | Graphics.LEFT);
			}
			for (int i = sentences.size() - 1; i >= 0 && y > 0; i--) {
				String sentence = (String) sentences.elementAt(i);
				Vector rows = new Vector();
				for (int start = 0, end = 1; end <= sentence.length(); end++) {
					if (end == sentence.length() || font.substringWidth(sentence, start, end + 1 - start) > getWidth() - 4) {
						rows.addElement(sentence.substring(start, end));
						start = end;
					}
				}
				for (int r = rows.size() - 1; r >= 0; r--) {
					y -= font.getHeight();
					g.drawString((String) rows.elementAt(r), 2, y, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
	}
}
