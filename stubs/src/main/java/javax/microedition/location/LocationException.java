/* Stand-in for the JSR-179 location API (javax.microedition.location): no location to be had. */
package javax.microedition.location;

public class LocationException extends Exception {
	public LocationException(String message) {
		super(message);
	}
}
