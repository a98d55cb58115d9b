/*
 * Stand-in: not part of the suite. Plays the map viewer's registration and friends server:
 * j2memap.example/register.php (net.fenvatro.UpdateChecker, at every start) and
 * maps.example/locateMe.php and addFriend.php (net.fenvatro.map.extra.FriendsScreen). One in-memory
 * store of phones (Id, username, password, nick, friends, last position and its time) that these
 * requests read and change. Friends are named by nick or username. A phone new to the store is
 * asked for its device report (MobileZoo).
 * What the server offers besides is named by system properties, and answered only to the phones it
 * applies to (from their MAP_VERSION, SETTINGS_* and ADR_* headers):
 *   stubs.register.version        the newest version; an older phone is offered it (CurVer, link)
 *   stubs.register.settings       "key=value;..." settings pushed where the phone's value differs
 *   stubs.register.places         "name:..!lon:..!lat:..;..." places pushed to phones without them
 *   stubs.register.removedPlaces  "name;..." places removed from phones that have them
 */
package stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

public class RegistrationServer {
	static class Phone {
		int id;
		String username, password, nick;
		List<String> friends = new ArrayList<>();
		double lon, lat;
		long seen;
	}

	private static final TreeMap<Integer, Phone> PHONES = new TreeMap<>();

	/** register.php: "key:value" lines up to "End", as UpdateChecker reads them. */
	public static synchronized void register(HttpExchange exchange) throws IOException {
		Map<String, String> query = HttpStandIn.query(exchange);
		Headers headers = exchange.getRequestHeaders();
		StringBuilder answer = new StringBuilder();
		Phone phone = query.containsKey("id") ? PHONES.get(Integer.valueOf(query.get("id"))) : null;
		boolean known = phone != null;
		if (!known) {
			// a phone this store has not kept keeps the Id it has; a new one gets the next
			phone = new Phone();
			phone.id = query.containsKey("id") ? Integer.parseInt(query.get("id")) : PHONES.isEmpty() ? 1 : PHONES.lastKey() + 1;
			PHONES.put(phone.id, phone);
		}
		answer.append("Id:").append(phone.id).append('\n');
		String username = query.get("username");
		if (username != null) {
			Phone owner = find(username);
			if (owner != null && owner != phone && !Objects.equals(owner.password, query.get("password"))) {
				answer.append("Error:The username ").append(username).append(" is taken, or its password is wrong\n");
			} else {
				phone.username = username;
				phone.password = query.get("password");
			}
		}
		if (query.containsKey("nickName")) {
			phone.nick = query.get("nickName");
		}
		if (query.containsKey("friends")) {
			phone.friends = list(query.get("friends"), ",");
			List<String> unknown = new ArrayList<>();
			for (String friend : phone.friends) {
				if (find(friend) == null) {
					unknown.add(friend);
				}
			}
			if (!unknown.isEmpty()) {
				answer.append("Warning:No user named ").append(String.join(", ", unknown)).append('\n');
			}
		}
		String name = phone.nick != null ? phone.nick : phone.username != null ? phone.username : "phone " + phone.id;
		answer.append(known ? "Info:Welcome back, " + name + "\n" : "Info:Registered as phone " + phone.id + "\nMobileZoo:report\n");

		String newest = System.getProperty("stubs.register.version");
		if (newest != null && number(newest) > number(headers.getFirst("MAP_VERSION"))) {
			answer.append("CurVer:").append(newest).append('\n');
			answer.append("link:http://j2memap.example/download/j2memap-").append(newest).append(".jad\n");
		}
		int action = 0;
		for (String setting : list(System.getProperty("stubs.register.settings"), ";")) {
			String key = setting.substring(0, setting.indexOf('='));
			String value = setting.substring(setting.indexOf('=') + 1);
			if (!value.equals(headers.getFirst("SETTINGS_" + key))) {
				String type = value.equals("true") || value.equals("false") ? "B" : value.matches("-?\\d+") ? "I" : "S";
				answer.append("AC_PR_").append(type).append(++action).append(':').append(key).append('!').append(value).append('\n');
			}
		}
		// the phone's places, by the name in each ADR_<name> header's record
		Set<String> places = new HashSet<>();
		for (Map.Entry<String, List<String>> header : headers.entrySet()) {
			if (header.getKey().toUpperCase().startsWith("ADR_")) {
				places.add(placeName(header.getValue().get(0)));
			}
		}
		for (String place : list(System.getProperty("stubs.register.places"), ";")) {
			if (!places.contains(placeName(place))) {
				answer.append("AC_ADR_ADD").append(++action).append(':').append(place).append('\n');
			}
		}
		for (String place : list(System.getProperty("stubs.register.removedPlaces"), ";")) {
			if (places.contains(place)) {
				answer.append("AC_ADR_RM").append(++action).append(":name:").append(place).append("!\n");
			}
		}
		answer.append("End\n");
		HttpStandIn.reply(exchange, 200, "text/plain", answer.toString());
	}

	/** locateMe.php: keeps the phone's position, answers its friends' last positions as KML placemarks. */
	public static synchronized void locateMe(HttpExchange exchange) throws IOException {
		Map<String, String> query = HttpStandIn.query(exchange);
		Phone phone = PHONES.get(Integer.valueOf(query.get("id")));
		StringBuilder kml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<kml xmlns=\"http://earth.google.com/kml/2.1\">\n<Document>\n<name>Friends</name>\n");
		if (phone != null) {
			try {
				double lon = Double.parseDouble(query.get("lon")), lat = Double.parseDouble(query.get("lat"));
				phone.lon = lon;
				phone.lat = lat;
				phone.seen = System.currentTimeMillis();
			} catch (RuntimeException e) {
				// no usable position: the last one stays
			}
			for (String name : phone.friends) {
				Phone friend = find(name);
				if (friend != null && friend.seen != 0) {
					long minutes = (System.currentTimeMillis() - friend.seen) / 60000;
					kml.append("<Placemark><name>").append(xml(name)).append("</name><description>seen ")
							.append(minutes).append(" min ago</description><Point><coordinates>").append(friend.lon)
							.append(',').append(friend.lat).append(",0</coordinates></Point></Placemark>\n");
				}
			}
		}
		kml.append("</Document>\n</kml>\n");
		HttpStandIn.reply(exchange, 200, "application/vnd.google-earth.kml+xml", kml.toString());
	}

	/** addFriend.php: "Info:OK ..." when the friend exists and is added, else "Error:" and the reason. */
	public static synchronized void addFriend(HttpExchange exchange) throws IOException {
		Map<String, String> query = HttpStandIn.query(exchange);
		Phone phone = PHONES.get(Integer.valueOf(query.get("id")));
		String name = query.getOrDefault("name", "");
		String answer;
		if (phone == null) {
			answer = "Error:Unknown phone " + query.get("id") + ", register first";
		} else if (find(name) == null) {
			answer = "Error:No user named " + name;
		} else if (phone.friends.contains(name)) {
			answer = "Error:" + name + " is already your friend";
		} else {
			phone.friends.add(name);
			answer = "Info:OK, " + name + " is now your friend";
		}
		HttpStandIn.reply(exchange, 200, "text/plain", answer + "\n");
	}

	/** The phone whose nick or username is this name. */
	private static Phone find(String name) {
		for (Phone phone : PHONES.values()) {
			if (name.equals(phone.nick) || name.equals(phone.username)) {
				return phone;
			}
		}
		return null;
	}

	private static List<String> list(String text, String separator) {
		List<String> items = new ArrayList<>();
		for (String item : text == null ? new String[0] : text.split(separator)) {
			if (!item.isEmpty()) {
				items.add(item);
			}
		}
		return items;
	}

	/** The name field of a place record "name:...!lon:...". */
	private static String placeName(String record) {
		int end = record.indexOf('!');
		return record.substring(record.indexOf(':') + 1, end < 0 ? record.length() : end);
	}

	private static double number(String version) {
		try {
			return Double.parseDouble(version);
		} catch (RuntimeException e) {
			return 0;
		}
	}

	private static String xml(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
