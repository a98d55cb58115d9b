package com.zalvenex.test;

import com.zalvenex.util.MapUtils;
import com.zalvenex.map.MapMarker;
import com.zalvenex.map.MapView;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Builds the map once in the constructor; startApp only shows it, so a resume after pauseApp keeps
 * the same view and markers.
 */
public class SimpleMapMidlet extends MIDlet {

	private MapView mapView;
	/**
	 * Obtained during field initialisation, before the constructor body runs.
	 */
	private Display display = Display.getDisplay(this);

	public SimpleMapMidlet() {
		MapUtils.setMidlet(this);
		
		// create the map view
		this.mapView = new MapView();
		this.mapView.init();
		
		// Stays null if the image cannot be read; marker m then carries a null image.
		Image icon = null;
		// read image from JAR file
		try {
			icon = Image.createImage("/icon.png");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Setup the view
		this.mapView.setView(-122.406654f, 37.803f, 4, false);
		
		// create markers
		MapMarker m = new MapMarker(-122.4f, 37.8f);
		MapMarker m2 = new MapMarker(-122.416f, 37.802f);
		MapMarker m3 = new MapMarker(-122.426f, 37.802f);
		
		// bind image/icon to map marker
		m.image = icon;
		m.size = 5;
		m.title = "Test";
		m.description = "This is a test!";
		this.mapView.markers.addElement(m);
		this.mapView.markers.addElement(m2);
		
		// you can use the URL instead of image
		m3.url = "http://static.flickr.com/92/271375215_4d77466674_s.jpg";
		this.mapView.markers.addElement(m3);
	}

	protected void startApp() {
		this.display.setCurrent(this.mapView);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

}
