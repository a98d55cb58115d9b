package net.fenvatro.map.extra;

import javax.microedition.location.Location;
import javax.microedition.location.LocationException;
import javax.microedition.location.LocationListener;
import javax.microedition.location.LocationProvider;
import javax.microedition.location.QualifiedCoordinates;

import net.fenvatro.LocationMarker;
import net.fenvatro.map.LocationInfo;
import net.fenvatro.map.MapCanvas;
import net.fenvatro.map.tools.GpsDisplay;
import net.fenvatro.map.tools.SatelliteList;

/**
 * The phone's own location source (JSR-179): raised while its updates reach the map screen; reset
 * lowers it and stops them. Each update fills the dashboard, moves the position arrow, the map while
 * it follows, and the recording.
 */
public final class FlagHolder implements LocationListener {
    public boolean active = false;
    private final GpsDisplay screen;
    private LocationProvider provider;
    private long lastSample = 0;

    public FlagHolder(GpsDisplay screen) {
        this.screen = screen;
    }

    /** Asks for one update a second; a location API that fails is shown as the location status. */
    public void start() {
        try {
            provider = LocationProvider.getInstance(null);
            provider.setLocationListener(this, 1, -1, -1);
            active = true;
            screen.errorCode = -1;
            screen.showMessage("Auto locate started!");
        } catch (LocationException e) {
            screen.errorCode = LocationProvider.OUT_OF_SERVICE;
            screen.errorText = e.getMessage();
            screen.showMessage("No location: " + e.getMessage());
        }
    }

    public void reset() {
        active = false;
        if (provider != null) {
            provider.setLocationListener(null, -1, -1, -1);
        }
    }

    public void locationUpdated(LocationProvider p, Location location) {
        GpsDisplay s = screen;
        if (s.anchor == null) {
            s.anchor = new LocationMarker(s);
            s.satellites = new SatelliteList();
        }
        LocationMarker a = s.anchor;
        s.satellites.read(location.getExtraInfo("application/X-jsr179-location-nmea"));
        a.hasFix = location.isValid();
        s.gpsEnabled = true;
        if (a.hasFix) {
            QualifiedCoordinates c = location.getQualifiedCoordinates();
            s.latitude = c.getLatitude();
            s.longitude = c.getLongitude();
            s.altitude = c.getAltitude();
            // m/s, shown in km/h
            s.speed = location.getSpeed() * 3.6;
            s.bearing = location.getCourse();
            s.fixTime = location.getTimestamp();
            a.originX = MapCanvas.lonToX((float) s.longitude);
            a.originY = MapCanvas.latToY((float) s.latitude);
            a.accuracy = c.getHorizontalAccuracy();
            a.heading = s.bearing;
            // The tip is the position; the sides are 12 px back and 12 px across, the notch 6 px back.
            double back = Math.toRadians(s.bearing + 180);
            int x = (int) (Math.sin(back) * 12), y = -(int) (Math.cos(back) * 12);
            a.offsetX = x / 2;
            a.offsetY = y / 2;
            a.sideX = x + y;
            a.sideY = y - x;
            if (s.trackEnabled) {
                s.gotoPosition((float) s.longitude, (float) s.latitude, s.zoom, s.satelliteMode);
            }
            // Pause (a filled indicator) keeps the recording open without adding points.
            if (s.recording && !s.recordIndicatorFilled && s.fixTime - lastSample >= LocationInfo.samplingInterval * 1000L) {
                lastSample = s.fixTime;
                s.savedRoute.addPoint((float) s.longitude, (float) s.latitude, (float) s.altitude, s.fixTime);
                LocationInfo.savedCount = s.savedRoute.pointCount;
            }
        }
        s.repaint();
    }

    /** The next update tells whether there is a fix. */
    public void providerStateChanged(LocationProvider p, int newState) {
    }
}
