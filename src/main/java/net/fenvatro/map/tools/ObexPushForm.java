/*
 * Shows a fixed form stating that OBEX push over Bluetooth is unsupported. `show` and `showForm`
 * both remember the current screen before replacing it, and any command returns to that screen.
 */
package net.fenvatro.map.tools;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public final class ObexPushForm extends Form implements CommandListener {
	public Display display;
	public Displayable previous;

	public StringItem messageItem;

	public static ObexPushForm create(Display display) {
		return new ObexPushForm(display);
	}

	private ObexPushForm(Display display) {
		super("ObexManager");
		this.display = display;

		messageItem = new StringItem("Obex interface",
				"Sorry, but your handet does not seems to support Obex push through bluetooth");
		this.append(messageItem);
		this.setCommandListener(this);
		this.addCommand(new Command("Close", Command.STOP, 0));
	}

	public final void show() throws IOException {
		// Must run before `setCurrent`, or the remembered screen would be this form itself.
		this.previous = display.getCurrent();
		display.setCurrent(this);
	}

	public final void showForm() {
		this.previous = display.getCurrent();
		display.setCurrent(this);
	}

	/**
	 * Every command, not only Close, returns to the screen saved by `show` or `showForm`.
	 */
	public final void commandAction(Command c, Displayable display) {
		this.display.setCurrent(this.previous);
	}
}
