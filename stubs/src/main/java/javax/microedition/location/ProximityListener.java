/* Stand-in for the JSR-179 location API (javax.microedition.location): told when the phone nears a point. */
package javax.microedition.location;

public interface ProximityListener {
	void proximityEvent(Coordinates coordinates, Location location);

	void monitoringStateChanged(boolean isMonitoringActive);
}
