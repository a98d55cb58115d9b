package com.dalvivik.splashscreen;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Start screen: the application's image with its title and vendor. show() starts a short pause,
 * after which the owner's onSplashScreenDone() decides what comes next.
 */
public class SplashScreen extends Canvas implements Runnable {

	/**
	 * What a splash screen hands back to when it is done.
	 */
	public interface Owner {
		void onSplashScreenDone();
	}

	/* How long the splash screen is shown, in milliseconds. */
	protected static final int DURATION = 2000;

	protected String title;
	protected String vendor;
	protected Owner owner;
	protected Image image;

	public SplashScreen(String title, String vendor, Owner owner, Image image) {
		this.title = title;
		this.vendor = vendor;
		this.owner = owner;
		this.image = image;
	}

	/**
	 * Starts the pause; the owner is called back from another thread when it ends.
	 */
	public void show() {
		new Thread(this).start();
	}

	public void run() {
		try {
			Thread.sleep(DURATION);
		} catch (InterruptedException e) {
			// Hands back at once.
		}
		owner.onSplashScreenDone();
	}

	protected void paint(Graphics g) {
		int width = getWidth();
		int height = getHeight();
		g.setColor(0xffffff);
		g.fillRect(0, 0, width, height);
		if (image != null) {
			g.drawImage(image, width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
		}
		g.setColor(0x000000);
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
		g.drawString(title, width / 2, 4, Graphics.HCENTER | Graphics.TOP);
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		g.drawString(vendor, width / 2, height - 4, Graphics.HCENTER | Graphics.BOTTOM);
	}
}
