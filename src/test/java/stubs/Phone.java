package stubs;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts one MIDlet in-process in MicroEmulator's headless phone (one MIDlet a JVM)
 * and drives its screens the way a user would, through commands and keys.
 */
public class Phone {
	public static MIDlet start(String midletClass) throws Exception {
		System.setProperty("java.awt.headless", "true");
		Launcher.startStandIns();
		String[] args = Launcher.emulatorArguments(midletClass);
		String[] headless = new String[args.length + 2];
		headless[0] = "--rms";
		headless[1] = "memory";
		System.arraycopy(args, 0, headless, 2, args.length);
		Headless.main(headless);
		MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		waitUntil(() -> Display.getDisplay(midlet).getCurrent() != null);
		return midlet;
	}

	public static Displayable current(MIDlet midlet) {
		return Display.getDisplay(midlet).getCurrent();
	}

	public interface Condition {
		boolean holds() throws Exception;
	}

	/** Polls the condition for up to ten seconds; fails the test if it never holds. */
	public static void waitUntil(Condition condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met in time");
			}
			Thread.sleep(50);
		}
	}

	/** Fires the command with this label on the displayable, as the phone's soft key does. */
	public static void command(Displayable displayable, String label) throws Exception {
		Vector commands = (Vector) call(displayable, "getCommands");
		for (int i = 0; i < commands.size(); i++) {
			Command command = (Command) commands.elementAt(i);
			if (command.getLabel().equals(label)) {
				((javax.microedition.lcdui.CommandListener) call(displayable, "getCommandListener"))
						.commandAction(command, displayable);
				return;
			}
		}
		throw new AssertionError("no command " + label + " on " + displayable);
	}

	/** Presses and releases a key on a canvas. */
	public static void key(Displayable canvas, int keyCode) throws Exception {
		call(canvas, "keyPressed", keyCode);
		call(canvas, "keyReleased", keyCode);
	}

	/** Paints the displayable into an image of its size and returns it. */
	public static Image paint(Displayable displayable) throws Exception {
		Image image = Image.createImage(displayable.getWidth(), displayable.getHeight());
		call(displayable, "paint", image.getGraphics());
		return image;
	}

	/** Calls a method by name on the object, whatever its access, searching up its classes. */
	public static Object call(Object target, String name, Object... args) throws Exception {
		for (Class c = target.getClass(); c != null; c = c.getSuperclass()) {
			for (Method method : c.getDeclaredMethods()) {
				if (method.getName().equals(name) && method.getParameterCount() == args.length) {
					method.setAccessible(true);
					try {
						return method.invoke(target, args);
					} catch (java.lang.reflect.InvocationTargetException e) {
						throw (Exception) e.getCause();
					}
				}
			}
		}
		throw new NoSuchMethodException(name);
	}
}
