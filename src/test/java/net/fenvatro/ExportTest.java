/*
 * Builds a GPX hike in memory and checks TrackManager's export. For KML and then GPX, the written
 * file parses back to the same name, points, altitudes and waypoint, and the waypoint's escaped
 * description survives. The send path then uploads all 40 points to TrackServer. In between, the
 * track is shown, and its hut is selected and painted twice to show that drawing its bubble leaves
 * the description as read.
 */
package net.fenvatro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.List;

import net.fenvatro.map.LocationInfo;
import net.fenvatro.map.MapCanvas;
import net.fenvatro.map.Marker;
import net.fenvatro.map.tools.TrackManager;

import org.junit.Test;

import stubs.Phone;
import stubs.TrackServer;

public class ExportTest {
	/** A GPX track of 40 points (more than one 1024-byte upload chunk) and a waypoint. */
	static String hike() {
		// The description is written with &amp; escapes, so one parse gives "water &lt;1 h, beds &
		// food", and each export must keep that text through another write and read.
		StringBuilder gpx = new StringBuilder("<gpx><metadata><name>Hike</name></metadata><wpt lat=\"45.5\" lon=\"6.5\"><name>Hut</name><desc>water &amp;lt;1 h, beds &amp; food</desc></wpt><trk><trkseg>");
		for (int i = 0; i < 40; i++) {
			// Point i lies at latitude 45.5 + 0.001i, longitude 6.5 - 0.002i and elevation 1000 +
			// 5i, so point 39 is at 45.539, 6.422 and 1195 m.
			gpx.append("<trkpt lat=\"").append(45.5 + i * 0.001).append("\" lon=\"").append(6.5 - i * 0.002).append("\"><ele>").append(1000 + i * 5).append("</ele></trkpt>");
		}
		return gpx.append("</trkseg></trk></gpx>").toString();
	}

	static void pick(TrackManager tracks, List list, int row) {
		list.setSelectedIndex(row, true);
		// Setting the row fires nothing by itself, so the list's select command is handed to
		// TrackManager as the phone would hand it.
		tracks.commandAction(List.SELECT_COMMAND, list);
	}

	@Test
	public void kmlAndGpxFilesHoldTheTrackAndTheServerReceivesItsPoints() throws Exception {
		MapMain midlet = MapPhone.start();
		TrackManager tracks = TracksTest.exportToFiles(midlet);
		Display display = Display.getDisplay(midlet);
		LocationInfo hike = LocationInfo.openStream(display, new ByteArrayInputStream(hike().getBytes()), null);
		assertEquals(40, hike.pointCount);

		for (int format = 0; format < 2; format++) {
			tracks.setSelectedIndex(0, true);
			Phone.command(tracks, "Export...");
			pick(tracks, tracks.sendList, 0);
			pick(tracks, tracks.exportList, format);
			File file = new File("target/phone-files/export/Hike" + (format == 0 ? ".kml" : ".gpx"));
			LocationInfo back = LocationInfo.openStream(display, new FileInputStream(file), null);
			assertEquals("Hike", back.name);
			assertEquals(40, back.pointCount);
			// getPathPoints holds two ints per point, so the 40 points give the 80 values compared
			// here.
			for (int i = 0; i < 80; i++) {
				assertEquals("within a float's rounding", hike.getPathPoints()[i], back.getPathPoints()[i], 2);
			}
			assertArrayEquals(hike.altitudes, back.altitudes, 0.01f);
			Marker hut = (Marker) back.markers.elementAt(0);
			assertEquals("Hut", hut.name);
			assertEquals("water &lt;1 h, beds & food", hut.description);
			assertEquals(45.5f, hut.lat, 0.00001f);
		}

		// on the map, the hut selected (key 9): its bubble, drawn twice, leaves its text as read
		tracks.setSelectedIndex(0, true);
		Phone.command(tracks, "Show track");
		Phone.key(midlet.mapScreen, '9');
		Marker hut = (Marker) midlet.mapScreen.elements.elementAt(0);
		assertEquals(hut, midlet.mapScreen.selected);
		Phone.paint(midlet.mapScreen);
		Phone.paint(midlet.mapScreen);
		assertEquals("water &lt;1 h, beds & food", hut.description);

		tracks.setSelectedIndex(0, true);
		Phone.command(tracks, "Export...");
		pick(tracks, tracks.sendList, 1);
		Phone.waitUntil(() -> TrackServer.UPLOADS.size() == 1);
		java.util.List<double[]> points = TrackServer.UPLOADS.get(0).points();
		assertEquals(40, points.size());
		int[] path = hike.getPathPoints();
		for (int i = 0; i < 40; i++) {
			// Even path entries are y and odd ones x, so each uploaded triple is checked as
			// latitude, longitude and elevation.
			assertEquals(MapCanvas.yToLat(path[i * 2]), points.get(i)[0], 0.00001);
			assertEquals(MapCanvas.xToLon(path[i * 2 + 1]), points.get(i)[1], 0.00001);
			assertEquals(1000 + i * 5, points.get(i)[2], 0.01);
		}
	}
}
