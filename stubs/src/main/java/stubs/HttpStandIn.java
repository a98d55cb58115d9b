/*
 * Stand-in: not part of the suite. One local HTTP server on 127.0.0.1 that plays every web server
 * the MIDlets call (tile servers, the maps proxy, the registration and location servers, ...).
 * The launcher points the JVM's http.proxyHost/http.proxyPort at it, so each request arrives with
 * its full URL as the code wrote it, and is handed to the route registered for its host and path.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class HttpStandIn {
	private static final Map<String, HttpHandler> ROUTES = new LinkedHashMap<>();
	private static HttpServer server;

	/** Registers a handler for requests whose "host/path" starts with this prefix. */
	public static synchronized void route(String hostAndPathPrefix, HttpHandler handler) {
		ROUTES.put(hostAndPathPrefix, handler);
	}

	/** Starts the server once and returns its port. */
	public static synchronized int start() throws IOException {
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/", HttpStandIn::dispatch);
			server.setExecutor(Executors.newCachedThreadPool());
			server.start();
		}
		return server.getAddress().getPort();
	}

	private static void dispatch(HttpExchange exchange) throws IOException {
		try {
			String key = host(exchange) + exchange.getRequestURI().getRawPath();
			HttpHandler best = null;
			int bestLength = -1;
			synchronized (HttpStandIn.class) {
				for (Map.Entry<String, HttpHandler> route : ROUTES.entrySet()) {
					if (key.startsWith(route.getKey()) && route.getKey().length() > bestLength) {
						best = route.getValue();
						bestLength = route.getKey().length();
					}
				}
			}
			if (best == null) {
				reply(exchange, 404, "text/plain", "no stand-in for " + key);
			} else {
				best.handle(exchange);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			reply(exchange, 500, "text/plain", String.valueOf(e));
		} finally {
			exchange.close();
		}
	}

	/** The host the request was meant for: from a proxy-style absolute URL, else the Host header. */
	public static String host(HttpExchange exchange) {
		URI uri = exchange.getRequestURI();
		String host = uri.getHost();
		if (host == null) {
			host = exchange.getRequestHeaders().getFirst("Host");
			if (host != null && host.indexOf(':') >= 0) {
				host = host.substring(0, host.indexOf(':'));
			}
		}
		return host == null ? "" : host;
	}

	/** The decoded query parameters of the request, and of its body when it is a form post. */
	public static Map<String, String> query(HttpExchange exchange) {
		return parse(exchange.getRequestURI().getRawQuery());
	}

	/** Decodes "a=1&b=2" into a map; a piece without '=' maps to "". */
	public static Map<String, String> parse(String query) {
		Map<String, String> values = new LinkedHashMap<>();
		if (query == null) {
			return values;
		}
		for (String piece : query.split("&")) {
			if (piece.isEmpty()) {
				continue;
			}
			int eq = piece.indexOf('=');
			String name = eq < 0 ? piece : piece.substring(0, eq);
			String value = eq < 0 ? "" : piece.substring(eq + 1);
			values.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return values;
	}

	public static byte[] body(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}

	public static void reply(HttpExchange exchange, int status, String contentType, String text) throws IOException {
		reply(exchange, status, contentType, text.getBytes(StandardCharsets.UTF_8));
	}

	public static void reply(HttpExchange exchange, int status, String contentType, byte[] data) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
		if (data.length > 0) {
			OutputStream out = exchange.getResponseBody();
			out.write(data);
			out.close();
		}
	}
}
