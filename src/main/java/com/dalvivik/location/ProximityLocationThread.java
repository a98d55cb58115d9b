/*
 * Registers one proximity listener for every stored landmark that has coordinates, and keeps all
 * loaded landmarks so a reported coordinate can be matched back to a name. run loads the
 * "buddylocator" store and must have started before findLandmarkName is called, since the landmark
 * list is created there. stopListening removes the listener on its own thread.
 */
package com.dalvivik.location;

import com.dalvivik.logger.impl.Logger;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.location.Coordinates;
import javax.microedition.location.Landmark;
import javax.microedition.location.LandmarkStore;
import javax.microedition.location.LocationProvider;
import javax.microedition.location.ProximityListener;

public class ProximityLocationThread extends Thread {

	protected ProximityListener listener;
	protected Vector landmarks;
	private static final Logger logger = new Logger(ProximityLocationThread.class.getName(),
			0);
	
	public ProximityLocationThread(ProximityListener listener) {
		this.listener = listener;
	}

	public void run() {
		logger.debug("ProximityLocationThread.run()");
		landmarks = new Vector();
        try {
        	LandmarkStore store = LandmarkStore.getInstance("buddylocator");
            // A store that does not exist comes back as null, which leaves the list empty and
            // registers nothing.
            if (store != null) {
            	logger.debug("Found landmark store.");
                Enumeration storedLandmarks = store.getLandmarks();
                if (storedLandmarks != null) {
                    while (storedLandmarks.hasMoreElements()) {
                        Landmark landmark = (Landmark)storedLandmarks.nextElement();
                        landmarks.addElement(landmark);
                        // A landmark without coordinates has no place to come near.
                        if (landmark.getQualifiedCoordinates() != null) {
                            // The radius around each landmark is 50 metres.
                            LocationProvider.addProximityListener(listener, landmark.getQualifiedCoordinates(), 50f);
                        }
                    }
                    logger.debug("Added [" + landmarks.size() + "] landmarks for proximity comparsion.");
                }
            }
        } catch (Exception e) {
        	logger.logException("Exception in ProximityLocationThread.run():" + e.toString(), e);
        }
	}

	public final String findLandmarkName(Coordinates coordinates) {
		String name = null;
		for (int i = 0; i < landmarks.size(); i++) {
			// Matching uses exact Coordinates equality; the first match wins, and null is returned
			// when none matches.
			if (coordinates.equals(((Landmark)landmarks.elementAt(i)).getQualifiedCoordinates())) {
				name = ((Landmark)landmarks.elementAt(i)).getName();
				break;
			}
		}
		return name;
	}
	
    public final void stopListening() {
        new Thread() {
            public final void run() {
        		// One call drops this listener for every landmark it was registered with.
        		LocationProvider.removeProximityListener(listener);
        		logger.info("Proximity listener removed.");
            }
         }.start();
    }
}
