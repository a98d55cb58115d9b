/*
 * Stand-in: not part of the suite. Plays the track servers of the map viewer's Tracks screen
 * (net.fenvatro.map.tools.TrackManager):
 *   maps.example/uploadRecords.php?id=&time=   the upload: chunks POSTed to the same URL, the
 *       first one starting with the count of records; each record 28 bytes (latitude, longitude
 *       as doubles, altitude as a float, time as a long, big-endian). The chunks are joined and
 *       the decoded points kept in UPLOADS, one upload a finished POST series.
 *   maps.example/testData.xml and any other URL ending in .xml, .kml or .gpx: a track file (GPX
 *       for .gpx, else KML), a walk around lat/lon of the query (else San Francisco) that grows by
 *       a point a minute since the stand-in started, with its altitudes and two waypoints.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TrackServer {
	/** One uploaded track: the phone's id, the time in the URL, and its points. */
	public record Upload(String id, String time, List<double[]> points) {
	}

	/** The finished uploads, oldest first; each point is latitude, longitude, altitude, time. */
	public static final List<Upload> UPLOADS = new ArrayList<>();
	private static final Map<String, ByteArrayOutputStream> PENDING = new HashMap<>();
	private static final Map<String, Integer> EXPECTED = new HashMap<>();
	private static final long STARTED = System.currentTimeMillis();

	/** uploadRecords.php: one chunk of an upload. */
	public static synchronized void upload(HttpExchange exchange) throws IOException {
		Map<String, String> q = HttpStandIn.query(exchange);
		String key = q.get("id") + "/" + q.get("time");
		byte[] chunk = HttpStandIn.body(exchange);
		ByteArrayOutputStream data = PENDING.get(key);
		int offset = 0;
		if (data == null) {
			EXPECTED.put(key, new DataInputStream(new ByteArrayInputStream(chunk)).readInt() * 28);
			PENDING.put(key, data = new ByteArrayOutputStream());
			offset = 4;
		}
		data.write(chunk, offset, chunk.length - offset);
		if (data.size() >= EXPECTED.get(key)) {
			PENDING.remove(key);
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data.toByteArray()));
			List<double[]> points = new ArrayList<>();
			for (int i = EXPECTED.remove(key) / 28; i > 0; i--) {
				points.add(new double[] { in.readDouble(), in.readDouble(), in.readFloat(), in.readLong() });
			}
			UPLOADS.add(new Upload(q.get("id"), q.get("time"), points));
			System.out.println("uploadRecords: track of phone " + q.get("id") + " (" + points.size() + " points) received");
		}
		HttpStandIn.reply(exchange, 200, "text/plain", "OK " + data.size());
	}

	/** A track file for any URL that names one; others are not found. */
	public static void trackFile(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String name = path.substring(path.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		String ext = dot < 0 ? "" : name.substring(dot + 1);
		if (!ext.equals("xml") && !ext.equals("kml") && !ext.equals("gpx")) {
			HttpStandIn.reply(exchange, 404, "text/plain", "no stand-in for " + HttpStandIn.host(exchange) + path);
			return;
		}
		name = name.substring(0, dot);
		Map<String, String> q = HttpStandIn.query(exchange);
		double lat0 = Double.parseDouble(q.getOrDefault("lat", "37.8030"));
		double lon0 = Double.parseDouble(q.getOrDefault("lon", "-122.4067"));
		int count = 12 + (int) ((System.currentTimeMillis() - STARTED) / 60000);
		double[][] walk = new double[count][];
		for (int k = 0; k < count; k++) {
			double a = k * 0.35;
			walk[k] = new double[] { lat0 + 0.004 * Math.sin(a) + 0.0004 * k, lon0 + 0.005 * Math.cos(a) - 0.005,
					30 + 20 * Math.sin(k * 0.5) + k };
		}
		boolean gpx = ext.equals("gpx");
		StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		b.append(gpx ? "<gpx version=\"1.1\" creator=\"track stand-in\">\n<metadata><name>" : "<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document><name>");
		b.append(name).append(gpx ? "</name></metadata>\n" : "</name>\n");
		String[] labels = { "Start", "Now" };
		double[][] marks = { walk[0], walk[count - 1] };
		for (int i = 0; i < 2; i++) {
			String desc = "point " + (i == 0 ? 1 : count) + " of " + count;
			b.append(String.format(Locale.ROOT, gpx
					? "<wpt lat=\"%2$.6f\" lon=\"%3$.6f\"><name>%1$s</name><desc>%4$s</desc></wpt>\n"
					: "<Placemark><name>%1$s</name><description>%4$s</description><Point><coordinates>%3$.6f,%2$.6f,0</coordinates></Point></Placemark>\n",
					labels[i], marks[i][0], marks[i][1], desc));
		}
		b.append(gpx ? "<trk><name>" : "<Placemark><name>").append(name).append(gpx ? "</name><trkseg>\n" : "</name><LineString><coordinates>\n");
		for (double[] p : walk) {
			b.append(String.format(Locale.ROOT, gpx ? "<trkpt lat=\"%.6f\" lon=\"%.6f\"><ele>%.1f</ele></trkpt>\n" : "%2$.6f,%1$.6f,%3$.1f\n", p[0], p[1], p[2]));
		}
		b.append(gpx ? "</trkseg></trk>\n</gpx>\n" : "</coordinates></LineString></Placemark>\n</Document></kml>\n");
		HttpStandIn.reply(exchange, 200, gpx ? "application/gpx+xml" : "application/vnd.google-earth.kml+xml", b.toString());
	}
}
