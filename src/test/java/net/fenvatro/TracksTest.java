/*
 * Drives the track manager through its screens with commands, as a user would. The helpers import
 * the data the load form offers and switch on the file system option. The test imports one track,
 * checks its details form and shows it on the map. It then renames the track, changes the sampling
 * interval and export directory, exits, restarts, finds these restored, and deletes the track
 * after a confirmation alert. TrackManager and LocationInfo keep static state that outlives a
 * restart in one JVM, so the test resets it by hand before restarting.
 */
package net.fenvatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import net.fenvatro.map.LocationInfo;
import net.fenvatro.map.tools.TrackManager;
import net.fenvatro.util.Settings;

import org.junit.Test;

import stubs.Phone;

public class TracksTest {
	/** Imports the URL the load form offers (the stand-in's testData.xml), without refresh. */
	static LocationInfo importTestData(MapMain midlet) throws Exception {
		TrackManager tracks = midlet.trackManager;
		// Counted first so that the wait below can tell a newly added track from the tracks
		// already in LocationInfo.all.
		int before = LocationInfo.all.size();
		Phone.command(tracks, "Import...");
		List from = tracks.sendList;
		// The last entry of the source list is the one imported. Selecting it and firing
		// SELECT_COMMAND leads to the load form.
		from.setSelectedIndex(from.size() - 1, true);
		tracks.commandAction(List.SELECT_COMMAND, from);
		MapPhone.showing(midlet, tracks.loadForm);
		Phone.command(tracks.loadForm, "OK");
		// once the track is read, the loader shows the list again
		Phone.waitUntil(() -> Phone.current(midlet) == tracks && LocationInfo.all.size() > before
				&& ((LocationInfo) LocationInfo.all.lastElement()).pointCount > 0);
		// The newest element of LocationInfo.all is taken as the imported track.
		return (LocationInfo) LocationInfo.all.lastElement();
	}

	/** Options: "use file system" on, as the export directory needs. */
	static void useFileSystem(MapMain midlet) throws Exception {
		// The helper relies on choice 7 of the options form's first group being "use file system".
		Phone.command(midlet.mapScreen, "Param");
		((ChoiceGroup) midlet.optionsForm.get(0)).setSelectedIndex(7, true);
		Phone.command(midlet.optionsForm, "OK");
	}

	/** Turns the file system on and opens Tracks with "export" set as the export directory. */
	static TrackManager exportToFiles(MapMain midlet) throws Exception {
		useFileSystem(midlet);
		TrackManager tracks = midlet.trackManager;
		Phone.command(midlet.mapScreen, "Tracks");
		// Field 1 of the params form is the export directory, set to "export" before OK.
		Phone.command(tracks, "Params...");
		((TextField) tracks.paramsForm.get(1)).setString("export");
		Phone.command(tracks.paramsForm, "OK");
		return tracks;
	}

	@Test
	public void listDetailsShowRenameParamsAcrossARestartAndDeleteAfterAsking() throws Exception {
		MapMain midlet = MapPhone.start();
		TrackManager tracks = midlet.trackManager;
		// The file system goes on before Tracks is opened.
		useFileSystem(midlet);
		Phone.command(midlet.mapScreen, "Tracks");
		MapPhone.showing(midlet, tracks);
		LocationInfo track = importTestData(midlet);
		// Exactly one entry, the imported track.
		assertEquals(1, tracks.size());

		tracks.setSelectedIndex(0, true);
		tracks.commandAction(List.SELECT_COMMAND, tracks);
		Phone.waitUntil(() -> Phone.current(midlet) instanceof Form);
		Form details = (Form) Phone.current(midlet);
		// The first two items give the counts 12 and 2, which reappear in the list label "Walk
		// (12 2)" below.
		assertEquals("12 entries\n", ((StringItem) details.get(0)).getText());
		assertEquals("2 entries\n", ((StringItem) details.get(1)).getText());
		// The third item is one image 170 pixels high, holding the sketch and the altitude
		// profile.
		assertEquals("sketch and altitude profile", 170, ((ImageItem) details.get(2)).getImage().getHeight());
		Phone.command(details, "Show track");
		MapPhone.showing(midlet, midlet.mapScreen);
		// After Show track, the map's elements are the track's markers.
		assertEquals(track.markers, midlet.mapScreen.elements);

		// MicroEmulator runs a command while its command menu, a List of its own, is current
		List menu = new List("Menu", List.IMPLICIT);
		// With this menu current, the map screen is not current, yet the Tracks command must still
		// reach the manager.
		midlet.display.setCurrent(menu);
		MapPhone.showing(midlet, menu);
		Phone.command(midlet.mapScreen, "Tracks");
		Phone.command(tracks, "Rename...");
		Phone.waitUntil(() -> Phone.current(midlet) instanceof TextBox);
		TextBox name = (TextBox) Phone.current(midlet);
		name.setString("Walk");
		Phone.command(name, "OK");
		// The label is the new name, two spaces, then the two counts in brackets.
		assertEquals("Walk  (12 2)", tracks.getString(0));

		Phone.command(tracks, "Params...");
		// The sampling interval starts at 5 sec.
		assertEquals("5 sec", ((ChoiceGroup) tracks.paramsForm.get(0)).getString(((ChoiceGroup) tracks.paramsForm.get(0)).getSelectedIndex()));
		((ChoiceGroup) tracks.paramsForm.get(0)).setSelectedIndex(2, true);
		((TextField) tracks.paramsForm.get(1)).setString("export");
		Phone.command(tracks.paramsForm, "OK");
		// Choice 2 of the interval group gives a samplingInterval of 10.
		assertEquals(10, LocationInfo.samplingInterval);
		Phone.command(tracks, "Close");
		MapPhone.showing(midlet, midlet.mapScreen);
		Phone.command(midlet.mapScreen, "Exit");
		// Exit writes the params to the "GPS Recorder" settings. The wait polls until
		// samplingInterval 10 is stored there.
		Phone.waitUntil(() -> Settings.open(midlet, "GPS Recorder").get("samplingInterval", 0) == 10);

		// the next start: a fresh phone reads the tracks and the params from its stores
		TrackManager.instance = null;
		LocationInfo.all.removeAllElements();
		// Reset to the 5 seen above, so a 10 after the restart can only come from the store.
		LocationInfo.samplingInterval = 5;
		MapMain again = MapPhone.restart(midlet);
		TrackManager stored = again.trackManager;
		assertEquals(1, stored.size());
		assertEquals("Walk  (12 2)", stored.getString(0));
		assertEquals(10, LocationInfo.samplingInterval);
		// The export directory set in Params is restored too.
		assertEquals("export", stored.rootDir);

		stored.show();
		stored.setSelectedIndex(0, true);
		Phone.command(stored, "Delete...");
		// Delete asks first; nothing is removed until the alert is confirmed.
		Phone.waitUntil(() -> Phone.current(again) instanceof Alert);
		Alert ask = (Alert) Phone.current(again);
		Phone.command(ask, "OK");
		// OK removes the track from the list and from LocationInfo.all alike.
		assertEquals(0, stored.size());
		assertEquals(0, LocationInfo.all.size());
	}
}
