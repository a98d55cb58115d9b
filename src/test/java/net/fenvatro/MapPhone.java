package net.fenvatro;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import stubs.Phone;

/** Test helper: the map viewer started and on its map, and the ways a user moves through it. */
public class MapPhone {
	public static MapMain start() throws Exception {
		MapMain midlet = (MapMain) Phone.start(MapMain.class.getName());
		Phone.command(Phone.current(midlet), "OK");
		showing(midlet, midlet.mapScreen);
		return midlet;
	}

	public static void showing(MapMain midlet, Displayable screen) throws Exception {
		Phone.waitUntil(() -> Phone.current(midlet) == screen);
	}

	/** Picks a row of a list, as the fire key does. */
	public static void select(MapMain midlet, List list, int index) throws Exception {
		list.setSelectedIndex(index, true);
		midlet.commandAction(List.SELECT_COMMAND, list);
	}

	/** Picks a row of More Fun. */
	public static void moreFun(MapMain midlet, int index) throws Exception {
		Phone.command(midlet.mapScreen, "More Fun");
		select(midlet, midlet.moreFunList, index);
	}

	/** Starts the viewer again on the same record stores, as the next start after Exit. */
	public static MapMain restart(MapMain midlet) throws Exception {
		MapMain again = new MapMain();
		again.startApp();
		Phone.waitUntil(() -> Phone.current(again) instanceof UpdateChecker);
		Phone.command(Phone.current(again), "OK");
		showing(again, again.mapScreen);
		return again;
	}
}
