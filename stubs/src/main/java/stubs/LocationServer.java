/*
 * Stand-in: not part of the suite. Plays the location server at
 * www.location-server.example/location/location.php: it keeps registered phones with their
 * password, profile (nick, mood, location name) and last position and time, starting from
 * stubs/data/location-server.txt. A request must carry a registered phoneNo and its password
 * (else "errorCode:1"); the caller's profile and position are stored, and the reply holds, as
 * key=value lines, each requested buddy's last data ("online" when seen in the last five minutes),
 * each ended by "----////----=", then the messages queued for the caller, each ended by
 * "----\\\\----=". An application log posted to /location/log.php (form fields username and
 * log) is kept, appended to the file that the system property stubs.location.logs names.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocationServer implements HttpHandler {
	static final long ONLINE_MILLIS = 5 * 60 * 1000;

	static final class Phone {
		String password, nick, mood, locationName;
		double latitude = Double.NaN, longitude = Double.NaN, accuracy = Double.NaN;
		long lastSeen = -1;
	}

	static final class Message {
		String from, to, text;
		long sent;
	}

	private final Map<String, Phone> phones = new HashMap<>();
	private final List<Message> messages = new ArrayList<>();

	public LocationServer(Path data) throws IOException {
		long now = System.currentTimeMillis();
		for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
			String[] f = line.split("\\|", -1);
			if (f[0].equals("phone") && f.length == 10) {
				Phone phone = new Phone();
				phone.password = f[2];
				phone.nick = f[3];
				phone.mood = f[4];
				phone.locationName = f[5];
				phone.latitude = number(f[6]);
				phone.longitude = number(f[7]);
				phone.accuracy = number(f[8]);
				long secondsAgo = Long.parseLong(f[9]);
				phone.lastSeen = secondsAgo < 0 ? -1 : now - secondsAgo * 1000;
				phones.put(f[1], phone);
			} else if (f[0].equals("message") && f.length == 4) {
				Message message = new Message();
				message.from = f[1];
				message.to = f[2];
				message.text = f[3];
				message.sent = now;
				messages.add(message);
			}
		}
	}

	private static double number(String value) {
		try {
			return Double.parseDouble(value);
		} catch (NumberFormatException | NullPointerException e) {
			return Double.NaN;
		}
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		if (exchange.getRequestURI().getPath().endsWith("/log.php")) {
			Map<String, String> form = HttpStandIn.parse(new String(HttpStandIn.body(exchange), StandardCharsets.UTF_8));
			Files.writeString(Path.of(System.getProperty("stubs.location.logs")), "log of " + form.get("username") + "\n" + form.get("log"),
					StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			HttpStandIn.reply(exchange, 200, "text/plain", "ok");
			return;
		}
		Map<String, String> q = HttpStandIn.query(exchange);
		HttpStandIn.reply(exchange, 200, "text/plain", answer(q, System.currentTimeMillis()));
	}

	synchronized String answer(Map<String, String> q, long now) {
		Phone caller = phones.get(String.valueOf(q.get("phoneNo")));
		if (caller == null || !caller.password.equals(q.get("password"))) {
			return "error\nerrorCode:1\nerrorMessage:Incorrect username and/or password\n";
		}
		if (q.containsKey("nick")) {
			caller.nick = q.get("nick");
			caller.mood = q.get("mood");
			caller.locationName = q.get("locationName");
		}
		double latitude = number(q.get("latitude"));
		double longitude = number(q.get("longitude"));
		if (!Double.isNaN(latitude) && !Double.isNaN(longitude)) {
			caller.latitude = latitude;
			caller.longitude = longitude;
			caller.accuracy = number(q.get("accuracy"));
		}
		caller.lastSeen = now;

		StringBuilder reply = new StringBuilder();
		for (int i = 0; q.containsKey("buddyPhoneNoArray[" + i + "]"); i++) {
			String phoneNo = q.get("buddyPhoneNoArray[" + i + "]");
			Phone buddy = phones.get(phoneNo);
			if (buddy == null || buddy.lastSeen < 0) {
				continue;
			}
			reply.append("phoneNo=").append(phoneNo).append('\n')
					.append("nick=").append(buddy.nick).append('\n')
					.append("timestamp=").append((now - buddy.lastSeen) / 1000).append('\n')
					.append("latitude=").append(buddy.latitude).append('\n')
					.append("longitude=").append(buddy.longitude).append('\n')
					.append("accuracy=").append(buddy.accuracy).append('\n')
					.append("locationName=").append(buddy.locationName).append('\n')
					.append("mood=").append(buddy.mood).append('\n')
					.append("online=").append(now - buddy.lastSeen < ONLINE_MILLIS).append('\n')
					.append("----////----=\n");
		}
		for (Message message : new ArrayList<>(messages)) {
			if (message.to.equals(q.get("phoneNo"))) {
				Phone sender = phones.get(message.from);
				reply.append("msg:senderUsername=").append(message.from).append('\n')
						.append("msg:senderNick=").append(sender == null ? "" : sender.nick).append('\n')
						.append("msg:secsSinceSent=").append((now - message.sent) / 1000).append('\n')
						.append("msg:message=").append(message.text).append('\n')
						.append("----\\\\\\\\----=\n");
				messages.remove(message);
			}
		}
		return reply.toString();
	}
}
