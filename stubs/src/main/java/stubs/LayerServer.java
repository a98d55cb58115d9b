/*
 * Stand-in: not part of the suite. Plays the three services behind the map viewer's layers
 * (net.fenvatro.MapMain, read by net.fenvatro.map.LocationInfo):
 *   wikimapia.org/d/                        the places of stubs/data/places.txt inside the box
 *                                           x1,y1 - x2,y2, at most l of them
 *   www.flickr.com/services/rest/           flickr.photos.search: photos with geo inside bbox,
 *                                           at most per_page, as <rsp><photos><photo .../>
 *   maps-proxy.example/mob/jsontoxml.php    the proxy with the hotspot query it is given in url
 *                                           (sWLat, sWLng, nELat, nELng, max): hotspots inside
 *                                           that box, as XML
 * Photos and hotspots stand on a grid computed from the box (its spacing a power of two of
 * degrees, so that they stay in place while the view pans), nearest the box's centre first.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class LayerServer {
	/** A place of the data file, or a computed item. */
	record Item(long id, String name, String address, double lat, double lon) {
	}

	private static final Path PLACES = Path.of("stubs/data/places.txt");

	/** wikimapia.org/d/?l=&x1=&y1=&x2=&y2=&z= */
	public static void wikimapia(HttpExchange exchange) throws IOException {
		Map<String, String> q = HttpStandIn.query(exchange);
		double[] box = box(q.get("x1"), q.get("y1"), q.get("x2"), q.get("y2"));
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<wikimapia>\n");
		int limit = Integer.parseInt(q.getOrDefault("l", "10"));
		for (Item p : nearest(places(box), box, limit)) {
			xml.append(String.format(Locale.ROOT,
					"<place id=\"%d\" name=\"%s\" lat=\"%.5f\" lon=\"%.5f\" url=\"http://wikimapia.org/#lat=%.5f&amp;lon=%.5f\"><description>%s</description></place>\n",
					p.id, escape(p.name), p.lat, p.lon, p.lat, p.lon, escape(p.address)));
		}
		reply(exchange, xml.append("</wikimapia>\n"));
	}

	/** www.flickr.com/services/rest/?method=flickr.photos.search&per_page=&extras=geo&bbox=minlon,minlat,maxlon,maxlat */
	public static void flickr(HttpExchange exchange) throws IOException {
		Map<String, String> q = HttpStandIn.query(exchange);
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n");
		if (!"flickr.photos.search".equals(q.get("method")) || q.get("bbox") == null) {
			reply(exchange, xml.append("<rsp stat=\"fail\">\n<err code=\"112\" msg=\"Method not found or no bbox\" />\n</rsp>\n"));
			return;
		}
		String[] b = q.get("bbox").split(",");
		double[] box = box(b[0], b[1], b[2], b[3]);
		List<Item> photos = nearest(grid(box, 0.25, "Photo"), box, Integer.parseInt(q.getOrDefault("per_page", "100")));
		xml.append("<rsp stat=\"ok\">\n<photos page=\"1\" pages=\"1\" perpage=\"").append(photos.size())
				.append("\" total=\"").append(photos.size()).append("\">\n");
		for (Item p : photos) {
			xml.append(String.format(Locale.ROOT,
					"<photo id=\"%d\" owner=\"%d@N00\" secret=\"%x\" server=\"1\" farm=\"1\" title=\"%s\" ispublic=\"1\" isfriend=\"0\" isfamily=\"0\" latitude=\"%.6f\" longitude=\"%.6f\" accuracy=\"16\" />\n",
					p.id, p.id % 9973, p.id * 31, p.name, p.lat, p.lon));
		}
		reply(exchange, xml.append("</photos>\n</rsp>\n"));
	}

	/** maps-proxy.example/mob/jsontoxml.php?url=<the hotspot query, encoded> */
	public static void fon(HttpExchange exchange) throws IOException {
		String url = HttpStandIn.query(exchange).getOrDefault("url", "");
		Map<String, String> q = HttpStandIn.parse(url.indexOf('?') < 0 ? "" : url.substring(url.indexOf('?') + 1));
		if (!"getMarkers".equals(q.get("action"))) {
			HttpStandIn.reply(exchange, 404, "text/plain", "no stand-in for " + url);
			return;
		}
		double[] box = box(q.get("sWLng"), q.get("sWLat"), q.get("nELng"), q.get("nELat"));
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<markers>\n");
		for (Item p : nearest(grid(box, 0.75, "FON_"), box, Integer.parseInt(q.getOrDefault("max", "20")))) {
			xml.append(String.format(Locale.ROOT, "<marker id=\"%d\" name=\"%s\" lat=\"%.6f\" lon=\"%.6f\" status=\"online\" />\n",
					p.id, p.name, p.lat, p.lon));
		}
		reply(exchange, xml.append("</markers>\n"));
	}

	/** minLon, minLat, maxLon, maxLat. */
	private static double[] box(String minLon, String minLat, String maxLon, String maxLat) {
		return new double[] { Double.parseDouble(minLon), Double.parseDouble(minLat), Double.parseDouble(maxLon),
				Double.parseDouble(maxLat) };
	}

	private static boolean inside(double[] box, double lat, double lon) {
		return lon >= box[0] && lon <= box[2] && lat >= box[1] && lat <= box[3];
	}

	/** The places of the data file inside the box. */
	private static List<Item> places(double[] box) throws IOException {
		List<Item> found = new ArrayList<>();
		List<String> lines = Files.readAllLines(PLACES, StandardCharsets.UTF_8);
		for (int i = 0; i < lines.size(); i++) {
			String[] f = lines.get(i).split("\\|");
			if (lines.get(i).startsWith("#") || f.length < 5) {
				continue;
			}
			double lat = Double.parseDouble(f[3]), lon = Double.parseDouble(f[4]);
			if (inside(box, lat, lon)) {
				found.add(new Item(i, f[0], f[1], lat, lon));
			}
		}
		return found;
	}

	/**
	 * One item in each cell of a grid over the box, at this fraction of the cell. The cell is a
	 * power of two of degrees, at most a third of the box's width and height.
	 */
	private static List<Item> grid(double[] box, double at, String prefix) {
		double stepLon = Math.pow(2, Math.floor(Math.log((box[2] - box[0]) / 3) / Math.log(2)));
		double stepLat = Math.pow(2, Math.floor(Math.log((box[3] - box[1]) / 3) / Math.log(2)));
		List<Item> items = new ArrayList<>();
		for (long i = (long) Math.floor(box[0] / stepLon); i * stepLon <= box[2]; i++) {
			for (long j = (long) Math.floor(box[1] / stepLat); j * stepLat <= box[3]; j++) {
				double lon = (i + at) * stepLon, lat = (j + at) * stepLat;
				if (inside(box, lat, lon)) {
					long id = Math.abs((i * 1000003L + j) * 31 + Double.hashCode(stepLon)) % 100000000L;
					items.add(new Item(id, prefix + id, "", lat, lon));
				}
			}
		}
		return items;
	}

	/** At most limit items, those nearest the box's centre. */
	private static List<Item> nearest(List<Item> items, double[] box, int limit) {
		double lon = (box[0] + box[2]) / 2, lat = (box[1] + box[3]) / 2;
		items.sort(Comparator.comparingDouble(p -> (p.lon - lon) * (p.lon - lon) + (p.lat - lat) * (p.lat - lat)));
		return items.subList(0, Math.min(limit, items.size()));
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}

	private static void reply(HttpExchange exchange, StringBuilder xml) throws IOException {
		HttpStandIn.reply(exchange, 200, "text/xml; charset=utf-8", xml.toString());
	}
}
