package com.dalvivik.location.screens;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.location.Landmark;

import com.dalvivik.location.Buddy;
import com.dalvivik.location.Place;
import com.dalvivik.logger.impl.Logger;

public class MapScreen extends net.fenvatro.map.MapCanvas {
	
	public static final Logger log = new Logger(MapScreen.class.getName(), 0);
	
	/**
	 * Id of the screen this map is shown as.
	 */
    protected int screenId;

    /**
     * Buddy to show on this map.
     */
	protected Place buddy;
	
	/**
	 * Landmark to show on this map.
	 */
	protected Landmark landmark;
	
	/**
	 * User have tried to pan the map by her/him self.
	 * If this is the case then do not recenter map when
	 * user position updates takes place.
	 */
	protected boolean userPanned;
	
	/**
	 * Main marker: the user's, or the buddy's or landmark's this map shows.
	 */
	protected net.fenvatro.map.Marker centerMarker;

	/**
	 * The user's marker, moved when the position is recentered.
	 */
	protected net.fenvatro.map.Marker userMarker;
	
	public MapScreen(Buddy user, Vector buddies) {
		super();
		// Coordinates are narrowed to float; for example, near 180 degrees a float steps by about
		// 0.000015 degrees.
		centerMarker = new net.fenvatro.map.Marker(
    		"You\n" 
    		+ user.getComment() + "\n" 
    		+ user.getDescription(),
    		(float) user.getLongitude(),
    		(float) user.getLatitude(),
    		1,
    		false
		);
		elements.addElement(centerMarker);
		userMarker = centerMarker;
	    fitToView();
	    // Holding the Vector's lock while iterating keeps other Vector calls from changing its
	    // size between size() and elementAt().
	    synchronized(buddies) {
			for (int i = 0; i < buddies.size(); i++) {
				Place placeRecord = (Place) buddies.elementAt(i);
				String title = placeRecord.getAddress();
				// The title falls back from address to name to key, and an empty string counts as
				// missing.
				if(title == null || "".equals(title)) {
					title = placeRecord.getName();
					if(title == null || "".equals(title)) {
						title = placeRecord.getKey();
					}
				}
				net.fenvatro.map.Marker marker = new net.fenvatro.map.Marker(
		    		title + "\n" 
		    		+ placeRecord.getComment() + "\n"
		    		+ placeRecord.getDescription(),
		    		(float) placeRecord.getLongitude(),
		    		(float) placeRecord.getLatitude(),
		    		1,
		    		false
				);
				elements.addElement(marker);
			}
	    }
	    startRunning();
	}

	/**
	 * Shows a map with an extra marker.
	 * 
	 * @param	buddy		Place to display in map.
	 * @param	user		Users current position.
	 * @param	buddies		Buddies current position.
	 */
	public MapScreen(Place buddy, Buddy user, Vector buddies) {
		super();
		this.buddy = buddy;
		String title = this.buddy.getAddress();
		if(title == null || "".equals(title)) {
			title = this.buddy.getName();
			if(title == null || "".equals(title)) {
				title = this.buddy.getKey();
			}
		}
		centerMarker = new net.fenvatro.map.Marker(
    		title + "\n" 
    		+ this.buddy.getComment() + "\n"
    		+ this.buddy.getDescription(),
    		(float) this.buddy.getLongitude(),
    		(float) this.buddy.getLatitude(),
    		1,
    		false
		);
		elements.addElement(centerMarker);
		elements.addElement(userMarker = new net.fenvatro.map.Marker(
    		"You\n" 
    		+ user.getComment() + "\n" 
    		+ user.getDescription(),
    		(float) user.getLongitude(),
    		(float) user.getLatitude(),
    		1,
    		false
		));
		
		zoomToFit(90);
		synchronized(buddies) {
			Place placeRecord;
			for (int i = 0; i < buddies.size(); i++) {
				placeRecord = (Place) buddies.elementAt(i);
				String title2 = placeRecord.getAddress();
				if(title2 == null || "".equals(title2)) {
					title2 = placeRecord.getName();
					if(title2 == null || "".equals(title2)) {
						title2 = placeRecord.getKey();
					}
				}
				net.fenvatro.map.Marker marker = new net.fenvatro.map.Marker(
		    		title2 + "\n" 
		    		+ placeRecord.getComment() + "\n"
		    		+ placeRecord.getDescription(),
		    		(float) placeRecord.getLongitude(),
		    		(float) placeRecord.getLatitude(),
		    		1,
		    		false
				);
				elements.addElement(marker);
			}
		}
		startRunning();
	}

    /**
	 * Shows a map with an extra marker.
     * 
     * @param landmark	Landmark to display in map.
     */
	public MapScreen(Landmark landmark, Buddy user, Vector advertisedLandmarks) {
		super();
		this.landmark = landmark;
		centerMarker = new net.fenvatro.map.Marker(
    		landmark.getName() + "\n"
    		+ landmark.getDescription(),
    		longitude(landmark),
    		latitude(landmark),
    		1,
    		false
		);
		elements.addElement(centerMarker);
		
		userMarker = new net.fenvatro.map.Marker(
    		"You\n" 
    		+ user.getComment() + "\n" 
    		+ user.getDescription(),
    		(float) user.getLongitude(),
    		(float) user.getLatitude(),
    		1,
    		false
		);
		elements.addElement(userMarker);
		zoomToFit(90);
		// advertisedLandmarks may be null; then only the landmark and user markers are added.
		if(advertisedLandmarks != null) {
		    synchronized (advertisedLandmarks) {
				for (int i = 0; i < advertisedLandmarks.size(); i++) {
					Landmark advertised = (Landmark) advertisedLandmarks.elementAt(i);
					net.fenvatro.map.Marker marker = new net.fenvatro.map.Marker(
			    		advertised.getName() + "\n" +
			    		advertised.getDescription(),
			    		longitude(advertised),
			    		latitude(advertised),
			    		1,
			    		false
					);
					elements.addElement(marker);
				}
		    }
		}
	    startRunning();
	}

	/**
	 * A landmark may have no coordinates; its marker then has none either (NaN), as the user's
	 * before a fix.
	 */
	private static float longitude(Landmark landmark) {
		return landmark.getQualifiedCoordinates() == null ? Float.NaN : (float) landmark.getQualifiedCoordinates().getLongitude();
	}

	private static float latitude(Landmark landmark) {
		return landmark.getQualifiedCoordinates() == null ? Float.NaN : (float) landmark.getQualifiedCoordinates().getLatitude();
	}

	/**
	 * Special rules for UI interaction.
	 */
    public void keyPressed(int keyCode) {
    	switch (keyCode) {
		// Star is consumed here and never reaches the superclass.
		case Canvas.KEY_STAR:
			// Star key is ignored here.
			return;
		default:
			// Keys 5, 1 and 3 do not count as panning. Any other key sets userPanned, which
			// nothing in this class clears, so recentering stops for the life of this screen.
			if (keyCode != (Canvas.KEY_NUM5) && keyCode != (Canvas.KEY_NUM1) && keyCode != Canvas.KEY_NUM3) {
                userPanned = true;
            }
            super.keyPressed(keyCode);
            return;
		}
    }
	
	/**
	 * Id of the screen this map is shown as.
	 * 
	 * @return Screen id.
	 */
    public final int getScreenId() {
		return screenId;
	}

    /**
     * Id of the screen this map is shown as.
     * 
     * @param 	screenId  Screen id.
     */
	public final void setScreenId(int screenId) {
		this.screenId = screenId;
	}

	/**
	 * Stops the map's threads (its repaint loop and the tile loader) when the map is left.
	 */
	public final void stop() {
		stopRunning();
	}

	/**
	 * @return Returns the buddy.
	 */
	public final Place getBuddy() {
		return buddy;
	}

	/**
	 * @return Returns the landmark.
	 */
	public final Landmark getLandmark() {
		return landmark;
	}

    /**
	 * Recenter on mobile device position.
     * 
	 * @param latitude The mobile device's current latitude.
	 * @param longitude The mobile device's current longitude.
     */
	public final void recenter(double latitude, double longitude) {
		// After manual panning, the map no longer follows position updates.
		if (!userPanned) {
			// NaN means no fix, as with a user never located; such updates are ignored.
			if (!Double.isNaN(latitude) && !Double.isNaN(longitude)) {
				userMarker.lat = (float) latitude;
				userMarker.lon = (float) longitude;
				userMarker.updateProjection();
				log.debug("Recentering map to [" + latitude + "," + longitude + "]");
                // The view is moved only on the map opened without a buddy or landmark.
                if (getBuddy() == null && getLandmark() == null) {
                	log.debug(zoom + "");
                    gotoPosition((float) longitude, (float) latitude, zoom, false);
                }
				repaint();
			}
		}
	}

}
