/*
 * Imports tracks through the Tracks screen in three ways: a KML file written into the export
 * directory, the test data, and a URL reloaded every 180 seconds. The file route picks row 0 of
 * sendList, then the row named Loop.kml in importList. Each loaded track joins the static
 * LocationInfo.all, so its size is 3 after the three imports. Last, it checks that turning on a
 * layer does not take the screen away from the map.
 */
package net.fenvatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import net.fenvatro.map.LocationInfo;
import net.fenvatro.map.tools.TrackManager;

import org.junit.Test;

import stubs.Phone;

public class ImportTest {
	@Test
	public void fromAFileOfTheExportDirectoryAndFromAUrlWithAndWithoutRefresh() throws Exception {
		MapMain midlet = MapPhone.start();
		TrackManager tracks = TracksTest.exportToFiles(midlet);
		File file = new File("target/phone-files/export/Loop.kml");
		// Four lon,lat,alt points, so the row reads "Loop 4 0 pt" and the second point's altitude
		// is 130.
		Files.writeString(file.toPath(), "<kml><Document><name>Loop</name><Placemark><LineString><coordinates>"
				+ "10.0,59.9,120 10.1,59.9,130 10.1,60.0,125 10.0,59.9,120</coordinates></LineString></Placemark></Document></kml>");

		Phone.command(tracks, "Import...");
		ExportTest.pick(tracks, tracks.sendList, 0);
		int row = 0;
		// The row index depends on what else the export directory holds, so the list is scanned by
		// name.
		while (!tracks.importList.getString(row).equals("Loop.kml")) {
			row++;
		}
		ExportTest.pick(tracks, tracks.importList, row);
		Phone.waitUntil(() -> tracks.size() == 1 && tracks.getString(0).equals("Loop 4 0 pt"));
		assertEquals(130f, ((LocationInfo) LocationInfo.all.elementAt(0)).altitudes[1], 0f);

		LocationInfo testData = TracksTest.importTestData(midlet);
		assertEquals("testData", testData.name);
		// The loader shows the track on the map just after it lists it.
		Phone.waitUntil(() -> testData.markers.equals(midlet.mapScreen.elements));
		assertEquals(0, tracks.refreshSeconds);

		Phone.command(tracks, "Import...");
		ExportTest.pick(tracks, tracks.sendList, 1);
		((TextField) tracks.loadForm.get(1)).setString("http://tracks.example/live.gpx");
		((ChoiceGroup) tracks.loadForm.get(2)).setSelectedIndex(1, true);
		Phone.command(tracks.loadForm, "OK");
		MapPhone.showing(midlet, midlet.mapScreen);
		assertEquals(180, tracks.refreshSeconds);
		assertTrue(tracks.refreshThread.isAlive());
		// The reloaded track is ready once it holds all 12 points and its markers are the ones the
		// map shows.
		Phone.waitUntil(() -> tracks.refreshTrack.pointCount == 12 && midlet.mapScreen.elements.equals(tracks.refreshTrack.markers));
		assertEquals("live", tracks.refreshTrack.name);
		assertEquals(3, LocationInfo.all.size());

		// More Fun row 4 turns on WikiMapia; its status text shows that the read ran while the map
		// stayed current.
		MapPhone.moreFun(midlet, 4);
		Phone.waitUntil(() -> midlet.mapScreen.statusText.startsWith("WikiMapia"));
		assertSame("a layer read leaves the map shown", midlet.mapScreen, Phone.current(midlet));
	}
}
