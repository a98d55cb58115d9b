/*
 * Stand-in for the JSR-179 location API (javax.microedition.location): what a location provider
 * must offer. The replaying provider meets any accuracy asked for.
 */
package javax.microedition.location;

public class Criteria {
	public void setHorizontalAccuracy(int accuracy) {
		// Every replayed fix is accurate to a few metres: any accuracy asked for is met.
	}
}
