/*
 * Checks the Friends screen's automatic refresh. Turning it on in the Param form loads the
 * friends' places and starts one polling thread, which the test reads by reflection from the
 * private field poller. A PlaceListener on LocationInfo counts the loads. Interrupting the thread
 * ends its wait early, so a second load arrives without a ten-second delay. Turning refresh off
 * lets the interrupted thread end without loading. Last, the static interval is zeroed and the app
 * restarted, to show that the chosen rate is read again at startup.
 */
package net.fenvatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;

import net.fenvatro.map.LocationInfo;
import net.fenvatro.map.PlaceListener;
import net.fenvatro.map.extra.FriendsScreen;

import org.junit.Test;

import stubs.Phone;

public class FriendsRefreshTest {
	@Test
	public void automaticRefreshRepeatsAtTheChosenRateOnOneThreadStopsAndIsReadAtTheNextStart() throws Exception {
		MapMain midlet = MapPhone.start();
		Vector<LocationInfo> loads = new Vector<>();
		LocationInfo.addListener(new PlaceListener() {
			public void onPlacesLoaded(LocationInfo loader) {
				loads.add(loader);
			}

			public void onPlacesUpdated(LocationInfo loader) {
			}
		});
		Phone.command(midlet.mapScreen, "Friends...");
		FriendsScreen friends = (FriendsScreen) midlet.friendsScreen;
		param(midlet, friends, true);
		Phone.waitUntil(() -> loads.size() == 1);
		Thread poller = poller(friends);
		param(midlet, friends, true);
		// Choosing automatic again while the poller runs must keep the same Thread object.
		assertSame("the same command again starts no second thread", poller, poller(friends));
		assertEquals(10000, FriendsScreen.refreshInterval);
		poller.interrupt(); // its 10 s are up
		Phone.waitUntil(() -> loads.size() == 2);

		param(midlet, friends, false);
		// The interrupt wakes the thread from its wait, so it can see that automatic is off and
		// end; the load count stays at 2.
		poller.interrupt();
		poller.join(2000);
		assertFalse(poller.isAlive());
		assertEquals(2, loads.size());

		// Zeroing the static value means the last assertion only passes if opening Friends after
		// the restart sets 10000 again.
		FriendsScreen.refreshInterval = 0;
		midlet.destroyApp(true);
		MapMain again = MapPhone.restart(midlet);
		Phone.command(again.mapScreen, "Friends...");
		assertEquals(10000, FriendsScreen.refreshInterval);
	}

	/** Param: automatic on or off, every 10 sec. */
	private static void param(MapMain midlet, FriendsScreen friends, boolean automatic) throws Exception {
		Phone.command(friends, "Param");
		Phone.waitUntil(() -> Phone.current(midlet) instanceof Form);
		Form form = (Form) Phone.current(midlet);
		((ChoiceGroup) form.get(0)).setSelectedIndex(0, automatic);
		((ChoiceGroup) form.get(1)).setSelectedIndex(0, true);
		Phone.command(form, "Ok");
		MapPhone.showing(midlet, friends);
	}

	private static Thread poller(FriendsScreen friends) throws Exception {
		Field field = FriendsScreen.class.getDeclaredField("poller");
		field.setAccessible(true);
		return (Thread) field.get(friends);
	}
}
