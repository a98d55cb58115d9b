/*
 * Stand-in: not part of the suite. Plays the tile converter (tileconvert.example/convert.php) that
 * the map viewer (net.fenvatro.map.TileImage) asks for 128-pixel tiles and for tiles in PNG: it
 * fetches the image at url= (through the JVM's proxy, so from the tile stand-in), crops the
 * offx/offy/sizex/sizey piece when asked, and answers it in the out= format. A tile the server
 * refuses is refused with its status.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import javax.imageio.ImageIO;

public class TileConverter implements HttpHandler {
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> query = HttpStandIn.query(exchange);
		HttpURLConnection connection = (HttpURLConnection) new URL(query.get("url")).openConnection();
		int status = connection.getResponseCode();
		if (status != 200) {
			HttpStandIn.reply(exchange, status, "text/plain", "the tile server answered " + status);
			return;
		}
		BufferedImage image;
		try (InputStream in = connection.getInputStream()) {
			image = ImageIO.read(in);
		}
		if (image == null) {
			HttpStandIn.reply(exchange, 415, "text/plain", "not an image: " + query.get("url"));
			return;
		}
		if (query.containsKey("sizex")) {
			image = image.getSubimage(Integer.parseInt(query.get("offx")), Integer.parseInt(query.get("offy")),
					Integer.parseInt(query.get("sizex")), Integer.parseInt(query.get("sizey")));
		}
		String format = query.getOrDefault("out", "png");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, format, out);
		HttpStandIn.reply(exchange, 200, "image/" + format, out.toByteArray());
	}
}
