/*
 * Shows a MapView with a SampleOverlay: registers the MIDlet with MapUtils, initialises the view,
 * turns overlay visibility on and sets the overlay before making the view current.
 */
package com.zalvenex.test;

import com.zalvenex.util.MapUtils;
import com.zalvenex.map.MapView;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class TestOverlay extends MIDlet {

	private MapView mapView;
	
	public void startApp() {
		MapUtils.setMidlet(this);
		this.mapView = new MapView();
		this.mapView.init();
		this.mapView.setOverlayVisible(true);
		this.mapView.setOverlay(new SampleOverlay(this));
		Display display = Display.getDisplay(this);
		display.setCurrent(this.mapView);
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
	}

}
