/*
 * Stand-in: not part of the suite. The MMAPI (JSR-135) Manager, in place of MicroEmulator's, whose
 * createPlayer(String) answers null for every locator: here "capture://video" opens the phone's
 * camera (stubs.Camera). The suite plays no sound, so the camera is all this Manager offers.
 */
package javax.microedition.media;

import java.io.IOException;

public final class Manager {
	public static Player createPlayer(String locator) throws IOException, MediaException {
		if (!locator.startsWith("capture://video")) {
			throw new MediaException("No player for " + locator);
		}
		return new stubs.Camera();
	}
}
