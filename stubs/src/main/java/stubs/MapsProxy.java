/*
 * Stand-in: not part of the suite. Plays the map viewer's maps proxy (maps-proxy.example/mob/find.php
 * and mob/dir.php): it decodes the maps query carried URL-encoded in the `url` parameter and
 * answers from the places of stubs/data/places.txt, as the XML page the viewer parses.
 * find.php: the places whose name or address holds `q` and whose address holds `near` (with no
 * `near`, the places inside the view whose corners are `sll` and `sspn`), each a <location>.
 * dir.php: from `saddr` to `daddr`, each "lat,lon" or text found in a place's name or address, a
 * route that runs first along the start's latitude, then along the destination's longitude; it is
 * sent as an encoded polyline, each leg a <segment> with its great-circle length, its time at an
 * assumed 50 km/h and the index of its first point, then an arrival segment.
 * What names nothing known gets <error>.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class MapsProxy implements HttpHandler {
	/** The assumed speed along a route, in metres a second. */
	static final double SPEED = 50 / 3.6;
	static final double EARTH_RADIUS = 6371000;

	/** One line of the places file. */
	public record Place(String name, String address, String phone, double lat, double lon) {
	}

	private final List<Place> places;

	public MapsProxy(Path data) throws IOException {
		places = read(data);
	}

	/** The places of a file of lines name|address|phone|latitude|longitude ('#' starts a comment). */
	public static List<Place> read(Path data) throws IOException {
		List<Place> places = new ArrayList<>();
		for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
			String[] f = line.split("\\|", -1);
			if (!line.startsWith("#") && f.length == 5) {
				places.add(new Place(f[0], f[1], f[2], Double.parseDouble(f[3]), Double.parseDouble(f[4])));
			}
		}
		return places;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String url = HttpStandIn.query(exchange).getOrDefault("url", "");
		Map<String, String> q = HttpStandIn.parse(url.indexOf('?') < 0 ? "" : url.substring(url.indexOf('?') + 1));
		String page = exchange.getRequestURI().getPath().endsWith("dir.php") ? directions(q) : find(q);
		HttpStandIn.reply(exchange, 200, "text/xml; charset=utf-8", "<page>" + page + "</page>");
	}

	String find(Map<String, String> q) {
		String what = q.getOrDefault("q", "");
		String near = q.getOrDefault("near", "");
		double[] corner = coordinates(q.get("sll"));
		double[] other = coordinates(q.get("sspn"));
		StringBuilder xml = new StringBuilder();
		for (Place p : places) {
			boolean there = !near.isEmpty() ? holds(p.address, near)
					: corner == null || other == null
							|| (between(p.lat, corner[0], other[0]) && between(p.lon, corner[1], other[1]));
			if (there && (holds(p.name, what) || holds(p.address, what))) {
				xml.append("<location><point lat=\"").append(p.lat).append("\" lng=\"").append(p.lon)
						.append("\"/><title>").append(escape(p.name)).append("</title><address>")
						.append(escape(p.address)).append("</address><phone>").append(escape(p.phone))
						.append("</phone></location>");
			}
		}
		if (xml.length() == 0) {
			return error("No result for \"" + what + "\"" + (near.isEmpty() ? " in this view" : " near " + near));
		}
		return xml.toString();
	}

	String directions(Map<String, String> q) {
		String[] asked = { q.getOrDefault("saddr", ""), q.getOrDefault("daddr", "") };
		double[][] at = new double[2][];
		String[] said = new String[2];
		for (int i = 0; i < 2; i++) {
			at[i] = coordinates(asked[i]);
			said[i] = asked[i].trim();
			if (at[i] == null) {
				Place p = lookUp(asked[i]);
				if (p == null) {
					return error("Unknown address: " + asked[i]);
				}
				at[i] = new double[] { p.lat, p.lon };
				said[i] = p.name + ", " + p.address;
			}
		}
		List<double[]> route = new ArrayList<>(List.of(at[0]));
		double[] corner = { at[0][0], at[1][1] };
		if (!Arrays.equals(corner, at[0]) && !Arrays.equals(corner, at[1])) {
			route.add(corner);
		}
		route.add(at[1]);
		StringBuilder xml = new StringBuilder("<directions>");
		xml.append(end("source", at[0], said[0])).append(end("destination", at[1], said[1]));
		xml.append("<points>").append(encode(route)).append("</points><segments>");
		for (int i = 0; i < route.size(); i++) {
			boolean last = i == route.size() - 1;
			double[] from = route.get(i);
			double[] to = last ? from : route.get(i + 1);
			long meters = Math.round(distance(from, to));
			String text = last ? "Arrive at " + said[1] : (i == 0 ? "Head " : "Turn ") + heading(from, to);
			xml.append("<segment meters=\"").append(meters).append("\" seconds=\"").append(Math.round(meters / SPEED))
					.append("\" pointIndex=\"").append(i).append("\">").append(escape(text)).append("</segment>");
		}
		return xml.append("</segments></directions>").toString();
	}

	/** The first place whose name or address holds the text. */
	Place lookUp(String text) {
		if (normal(text).isEmpty()) {
			return null;
		}
		for (Place p : places) {
			if (holds(p.name, text) || holds(p.address, text)) {
				return p;
			}
		}
		return null;
	}

	/** Whether the field holds the text, in letters and digits, whatever the case. */
	static boolean holds(String field, String text) {
		return normal(field).contains(normal(text));
	}

	static String normal(String text) {
		return text.toLowerCase().replaceAll("[^\\p{L}\\p{N}]", "");
	}

	static boolean between(double value, double a, double b) {
		return value >= Math.min(a, b) && value <= Math.max(a, b);
	}

	/** "lat,lon" as two numbers, or null when the text is not that. */
	static double[] coordinates(String text) {
		String[] f = text == null ? new String[0] : text.split(",");
		try {
			return f.length == 2 ? new double[] { Double.parseDouble(f[0].trim()), Double.parseDouble(f[1].trim()) } : null;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	static String end(String tag, double[] at, String said) {
		return "<" + tag + " lat=\"" + at[0] + "\" lng=\"" + at[1] + "\">" + escape(said) + "</" + tag + ">";
	}

	static String error(String text) {
		return "<error>" + escape(text) + "</error>";
	}

	/** Great-circle distance in metres (haversine). */
	static double distance(double[] a, double[] b) {
		double dLat = Math.toRadians(b[0] - a[0]);
		double dLon = Math.toRadians(b[1] - a[1]);
		double h = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLon / 2), 2);
		return 2 * EARTH_RADIUS * Math.asin(Math.sqrt(h));
	}

	static String heading(double[] from, double[] to) {
		double north = to[0] - from[0];
		double east = (to[1] - from[1]) * Math.cos(Math.toRadians(from[0]));
		if (Math.abs(north) >= Math.abs(east)) {
			return north >= 0 ? "north" : "south";
		}
		return east >= 0 ? "east" : "west";
	}

	/**
	 * The encoded polyline of the points: latitude and longitude in 1e-5 degrees, each the change
	 * from the point before, zig-zag signed, in 5-bit chunks from the lowest, 0x20 marking that more
	 * follow, each chunk plus 63 as a character.
	 */
	static String encode(List<double[]> points) {
		StringBuilder out = new StringBuilder();
		long[] before = new long[2];
		for (double[] p : points) {
			for (int k = 0; k < 2; k++) {
				long value = Math.round(p[k] * 1e5);
				long delta = value - before[k];
				before[k] = value;
				delta = delta < 0 ? ~(delta << 1) : delta << 1;
				while (delta >= 0x20) {
					out.append((char) ((0x20 | (delta & 0x1f)) + 63));
					delta >>= 5;
				}
				out.append((char) (delta + 63));
			}
		}
		return out.toString();
	}

	static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
