/*
 * Stand-in: not part of the suite. The MMAPI (JSR-135) VideoControl interface, which MicroEmulator's
 * media package lacks; only the members the map viewer calls. The camera stand-in (stubs.Camera)
 * implements it.
 */
package javax.microedition.media.control;

import javax.microedition.media.MediaException;

public interface VideoControl extends javax.microedition.media.Control {
	int USE_DIRECT_VIDEO = 1;

	Object initDisplayMode(int mode, Object arg);

	void setVisible(boolean visible);

	byte[] getSnapshot(String imageType) throws MediaException;
}
