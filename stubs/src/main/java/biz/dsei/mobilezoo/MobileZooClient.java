/*
 * Stand-in: not part of the suite. A third-party client that reports the phone's features to a
 * device-statistics service. Only the members the map viewer calls; it sends nothing.
 */
package biz.dsei.mobilezoo;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

public class MobileZooClient {
	private final String application;

	public MobileZooClient(String host, String application, String version, MIDlet midlet, Canvas canvas, boolean silent) {
		this.application = application;
	}

	public void run() {
		System.out.println("device-statistics stand-in: nothing sent for " + application);
	}
}
