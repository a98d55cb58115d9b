/*
 * Stand-in: not part of the suite. Plays the map tile servers that the map viewer
 * (net.fenvatro.map.TileImage) fetches from: Google map (x/y/zoom query) and satellite (quadrant
 * letters), VirtualEarth (quadkey path), Ask and Yahoo (column and row offsets from the grid's
 * centre), and the transparent placeholder for rows outside the grid. Each address is decoded back to
 * the tile's column, row and zoom (256-pixel tiles, 2^(17-zoom) a side), and the tile is drawn: a
 * grid and its corner latitudes and longitudes, by the map's own Mercator projection. Map slots
 * answer PNG, satellite slots JPEG; an address outside the grid answers 404.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.Map;
import javax.imageio.ImageIO;

public class TileServer implements HttpHandler {
	/** The host/path prefixes this stand-in answers (VirtualEarth's host names the last quadkey digit). */
	public static final String[] ROUTES = { "mt.google.com/mt", "kh.google.com/kh",
			"www.google.com/mapfiles/transparent.gif", "tiles.ask.com/", "png.maps.yimg.com/png",
			"aerial.maps.yimg.com/tile", "r0.ortho.tiles.virtualearth.net/tiles/",
			"r1.ortho.tiles.virtualearth.net/tiles/", "r2.ortho.tiles.virtualearth.net/tiles/",
			"r3.ortho.tiles.virtualearth.net/tiles/", "rr.ortho.tiles.virtualearth.net/tiles/",
			"h0.ortho.tiles.virtualearth.net/tiles/", "h1.ortho.tiles.virtualearth.net/tiles/",
			"h2.ortho.tiles.virtualearth.net/tiles/", "h3.ortho.tiles.virtualearth.net/tiles/",
			"hh.ortho.tiles.virtualearth.net/tiles/" };

	public void handle(HttpExchange exchange) throws IOException {
		String host = HttpStandIn.host(exchange);
		String path = exchange.getRequestURI().getRawPath();
		Map<String, String> query = HttpStandIn.query(exchange);
		if (host.equals("www.google.com")) {
			HttpStandIn.reply(exchange, 200, "image/gif", transparent());
			return;
		}
		int x, y, zoom;
		boolean satellite;
		String provider;
		try {
			if (host.equals("mt.google.com")) {
				x = Integer.parseInt(query.get("x"));
				y = Integer.parseInt(query.get("y"));
				zoom = Integer.parseInt(query.get("zoom"));
				satellite = false;
				provider = "Google map";
			} else if (host.equals("kh.google.com")) {
				// "t" followed by one quadrant letter a level
				int[] tile = quadkey(query.get("t").substring(1), "qrts");
				x = tile[0];
				y = tile[1];
				zoom = tile[2];
				satellite = true;
				provider = "Google satellite";
			} else if (host.endsWith(".virtualearth.net")) {
				// /tiles/r0123.png or /tiles/h0123.jpg
				int[] tile = quadkey(path.substring(path.lastIndexOf('/') + 2, path.lastIndexOf('.')), "0123");
				x = tile[0];
				y = tile[1];
				zoom = tile[2];
				satellite = host.startsWith("h");
				provider = satellite ? "VirtualEarth aerial" : "VirtualEarth road";
			} else if (host.equals("tiles.ask.com")) {
				// /map/<zoom+2>/<x>/<y>, counted from the grid's centre
				String[] parts = path.split("/");
				zoom = Integer.parseInt(parts[2]) - 2;
				checkZoom(zoom);
				int half = (1 << (17 - zoom)) / 2;
				x = Integer.parseInt(parts[3]) + half;
				y = Integer.parseInt(parts[4]) + half;
				satellite = parts[1].equals("sat");
				provider = satellite ? "Ask satellite" : "Ask map";
			} else {
				// Yahoo: z is zoom+1, rows counted upwards from the middle row
				zoom = Integer.parseInt(query.get("z")) - 1;
				checkZoom(zoom);
				int half = (1 << (17 - zoom)) >> 1;
				x = Integer.parseInt(query.get("x"));
				y = half - 1 - Integer.parseInt(query.get("y"));
				satellite = host.startsWith("aerial");
				provider = satellite ? "Yahoo aerial" : "Yahoo map";
			}
			checkZoom(zoom);
		} catch (RuntimeException e) {
			HttpStandIn.reply(exchange, 404, "text/plain", "not a tile address: " + e);
			return;
		}
		int side = 1 << (17 - zoom);
		if (x < 0 || y < 0 || x >= side || y >= side) {
			HttpStandIn.reply(exchange, 404, "text/plain", "no tile " + x + "," + y + " at zoom " + zoom);
			return;
		}
		HttpStandIn.reply(exchange, 200, satellite ? "image/jpeg" : "image/png", draw(x, y, zoom, satellite, provider));
	}

	private static void checkZoom(int zoom) {
		if (zoom < 0 || zoom > 17) {
			throw new IllegalArgumentException("zoom " + zoom);
		}
	}

	/** Column, row and zoom of a quadkey: one digit a level, digits[0..3] = top-left, top-right, bottom-left, bottom-right. */
	private static int[] quadkey(String key, String digits) {
		int x = 0, y = 0;
		for (char c : key.toCharArray()) {
			int quadrant = digits.indexOf(c);
			if (quadrant < 0) {
				throw new IllegalArgumentException("quadkey digit " + c);
			}
			x = x * 2 + (quadrant & 1);
			y = y * 2 + (quadrant >> 1);
		}
		return new int[] { x, y, 17 - key.length() };
	}

	/** As MapCanvas.xToLon: 2^24 pixels at zoom 0 span 180 degrees. */
	static double xToLon(double x) {
		return x * 180.0 / (1 << 24) - 180;
	}

	/** As MapCanvas.yToLat: the inverse Mercator projection, the equator at 2^24. */
	static double yToLat(double y) {
		return Math.toDegrees(Math.atan(Math.exp((y - 1.6777216E7) / -5.340353715440872E6)) * 2.0 - Math.PI / 2.0);
	}

	private static byte[] draw(int x, int y, int zoom, boolean satellite, String provider) throws IOException {
		BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(satellite ? 0x2f4a2f : 0xf2efe9));
		g.fillRect(0, 0, 256, 256);
		g.setColor(new Color(satellite ? 0x557755 : 0xcfcac0));
		for (int i = 32; i < 256; i += 32) {
			g.drawLine(i, 0, i, 255);
			g.drawLine(0, i, 255, i);
		}
		Color ink = satellite ? Color.WHITE : Color.DARK_GRAY;
		g.setColor(ink);
		g.drawRect(0, 0, 255, 255);
		g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 10));
		// the corners in zoom-0 pixels, where the projection works
		double scale = 256.0 * (1 << zoom);
		for (int corner = 0; corner < 4; corner++) {
			int right = corner & 1, bottom = corner >> 1;
			String lat = String.format(Locale.ROOT, "lat %.5f", yToLat((y + bottom) * scale));
			String lon = String.format(Locale.ROOT, "lon %.5f", xToLon((x + right) * scale));
			int width = Math.max(g.getFontMetrics().stringWidth(lat), g.getFontMetrics().stringWidth(lon));
			int left = right == 0 ? 4 : 252 - width;
			int top = bottom == 0 ? 14 : 230;
			g.drawString(lat, left, top);
			g.drawString(lon, left, top + 12);
		}
		String name = "zoom " + zoom + "  x " + x + "  y " + y;
		g.drawString(provider, 128 - g.getFontMetrics().stringWidth(provider) / 2, 124);
		g.drawString(name, 128 - g.getFontMetrics().stringWidth(name) / 2, 138);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, satellite ? "jpeg" : "png", out);
		return out.toByteArray();
	}

	/** A tile-sized GIF whose one colour is transparent. */
	private static byte[] transparent() throws IOException {
		byte[] black = new byte[2];
		IndexColorModel colors = new IndexColorModel(1, 2, black, black, black, 0);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(256, 256, BufferedImage.TYPE_BYTE_BINARY, colors), "gif", out);
		return out.toByteArray();
	}
}
