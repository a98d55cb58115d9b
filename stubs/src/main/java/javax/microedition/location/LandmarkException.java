/* Stand-in for the JSR-179 location API (javax.microedition.location): a landmark store error. */
package javax.microedition.location;

public class LandmarkException extends Exception {
	public LandmarkException(String message) {
		super(message);
	}
}
