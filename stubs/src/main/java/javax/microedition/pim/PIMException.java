/* Stand-in for the JSR-75 PIM API (javax.microedition.pim), which no registry serves: a PIM error. */
package javax.microedition.pim;

public class PIMException extends Exception {
	public PIMException(String message) {
		super(message);
	}
}
