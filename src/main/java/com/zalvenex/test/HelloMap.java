/*
 * Demonstrates the map view as a MIDlet. startApp registers the MIDlet with MapUtils, builds and
 * initialises a MapView, makes it the current screen, then centres it at zoom level 4. It adds
 * three markers: one carries the bundled icon with a size, title and description, one is bare, and
 * one uses a remote image URL instead. Finally it loads a route, sets its points and shows it.
 */
package com.zalvenex.test;

import com.zalvenex.util.MapUtils;
import com.zalvenex.map.MapMarker;
import com.zalvenex.map.MapView;
import com.zalvenex.map.Route;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class HelloMap extends MIDlet {

	private MapView mapView;
	private Display display;
	
	public void startApp() {
		MapUtils.setMidlet(this);
		
		this.mapView = new MapView(); // create the MapView object
		
		this.mapView.init();
		
		this.display = Display.getDisplay(this); // setup display and canvas
		this.display.setCurrent(this.mapView);
		
		// If the icon cannot be read, icon stays null and marker m is added without an image.
		Image icon = null;
		// load images from jar
		try {
			icon = Image.createImage("/icon.png");
		} catch (Exception e) { // something went wrong!
			e.printStackTrace();
		}
		
		// center the view and pick the tile zoom level
		this.mapView.setView(
				MapUtils.toDouble("-122.416"), 
				MapUtils.toDouble("37.802"), 
				4, false);

		// create a marker on the map
		MapMarker m = new MapMarker(
				MapUtils.toDouble("-122.406653"), 
				MapUtils.toDouble("37.803"));
		MapMarker m2 = new MapMarker(
				MapUtils.toDouble("-122.416"), 
				MapUtils.toDouble("37.802"));
		MapMarker m3 = new MapMarker(
				MapUtils.toDouble("-122.426"), 
				MapUtils.toDouble("37.802"));
		
		m.image = icon;
		m.size = 5;
		m.title = "Test";
		m.description = "This is a test!";
		this.mapView.markers.addElement(m);
		this.mapView.markers.addElement(m2);
		
		// you can use the url instead of image
		m3.url = "http://static.flickr.com/92/271375215_4d77466674_s.jpg";
		this.mapView.markers.addElement(m3);
		
		Route r = Route.load(this.display, "route");
		// A new four-entry array replaces the loaded points. After the two addPoint calls its
		// entries are written directly: toY values at indexes 0 and 2, toX values at 1 and 3.
		r.points = new int[4];
		r.addPoint(new MapMarker(
				MapUtils.toDouble("-122.426"), 
				MapUtils.toDouble("37.802")));
		r.addPoint(new MapMarker(
				MapUtils.toDouble("-122.450"), 
				MapUtils.toDouble("37.850")));
		r.points[1] = MapView.toX(
			MapUtils.toDouble("-122.450"));
		r.points[0] = MapView.toY(
			MapUtils.toDouble("37.802"));
		r.points[3] = MapView.toX(
			MapUtils.toDouble("-122.550"));
		r.points[2] = MapView.toY(
			MapUtils.toDouble("37.902"));
		this.mapView.showRoute(r, true);
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
	}

}
