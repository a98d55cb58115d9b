package net.fenvatro.util;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Asks for the user's nickname and a friend's; it shows itself and goes back to the screen before
 * it. After OK, nick and friendName hold what was typed (null when empty); after Cancel both are
 * null.
 */
public final class FriendForm extends Form implements CommandListener {
    public String nick;
    public String friendName;
    private final Display display;
    private final Displayable previous;
    private final TextField nickField;
    private final TextField friendField;
    private final Command okCommand = new Command("OK", Command.OK, 1);

    public FriendForm(Display display, String nick, int userId) {
        super("Recommend to a friend");
        this.display = display;
        this.previous = display.getCurrent();
        nickField = new TextField("Your nickname:", nick, 30, TextField.ANY);
        friendField = new TextField("Your friend's nickname:", null, 30, TextField.ANY);
        append(nickField);
        append(friendField);
        addCommand(okCommand);
        addCommand(new Command("Cancel", Command.CANCEL, 1));
        setCommandListener(this);
        display.setCurrent(this);
    }

    public void commandAction(Command c, Displayable d) {
        nick = null;
        friendName = null;
        if (c == okCommand) {
            nick = nullIfEmpty(nickField.getString());
            friendName = nullIfEmpty(friendField.getString());
        }
        display.setCurrent(previous);
    }

    private static String nullIfEmpty(String s) {
        s = s.trim();
        return s.length() == 0 ? null : s;
    }
}
