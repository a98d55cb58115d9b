/*
 * Stand-in: not part of the suite. Starts the stand-ins this JVM needs (the local HTTP stand-in
 * and the device stand-ins), points the MIDlets at them with system properties, then hands over
 * to MicroEmulator, which plays the phone.
 */
package stubs;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;

public class Launcher {
	/** The suite descriptor, relative to the project's root. */
	public static final String JAD = "suite.jad";
	/** The phone's file system: the FileConnection roots are its folders. */
	public static final String FILES = "target/phone-files";

	/**
	 * Starts the stand-ins and sets the system properties that point the code at them. Tests call
	 * this too, before they start a MIDlet headless.
	 */
	public static synchronized void startStandIns() {
		if (System.getProperty("stubs.started") != null) {
			return;
		}
		System.setProperty("stubs.started", "true");
		lendNewContextsAMIDlet();
		try {
			int port = HttpStandIn.start();
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(port));
			for (String route : TileServer.ROUTES) {
				HttpStandIn.route(route, new TileServer());
			}
			HttpStandIn.route("tileconvert.example/convert.php", new TileConverter());
			HttpStandIn.route("j2memap.example/register.php", RegistrationServer::register);
			HttpStandIn.route("maps.example/locateMe.php", RegistrationServer::locateMe);
			HttpStandIn.route("maps.example/addFriend.php", RegistrationServer::addFriend);
			MapsProxy maps = new MapsProxy(new File("stubs/data/places.txt").toPath());
			HttpStandIn.route("maps-proxy.example/mob/find.php", maps);
			HttpStandIn.route("maps-proxy.example/mob/dir.php", maps);
			HttpStandIn.route("www.location-server.example/location/location.php",
					new LocationServer(new File("stubs/data/location-server.txt").toPath()));
			HttpStandIn.route("wikimapia.org/d/", LayerServer::wikimapia);
			HttpStandIn.route("www.flickr.com/services/rest/", LayerServer::flickr);
			HttpStandIn.route("maps-proxy.example/mob/jsontoxml.php", LayerServer::fon);
			HttpStandIn.route("maps.example/uploadRecords.php", TrackServer::upload);
			HttpStandIn.route("", TrackServer::trackFile);
			HttpStandIn.route("www.location-server.example/location/log.php",
					new LocationServer(new File("stubs/data/location-server.txt").toPath()));
			System.setProperty("stubs.location.logs", new File("target/posted-logs.txt").getAbsolutePath());
			// JSR-75 FileConnection: each folder under target/phone-files is a root ("file:///cache/").
			File files = new File(FILES, "cache");
			files.mkdirs();
			new File(FILES, "export").mkdirs();
			new org.microemu.cldc.file.FileSystem().registerImplementation(
					new java.util.HashMap(java.util.Map.of("fsRoot", files.getParentFile().getAbsolutePath())));
		} catch (IOException e) {
			throw new RuntimeException("cannot start the HTTP stand-in", e);
		}
		// JSR-179 location and JSR-75 PIM stand-ins: the walk they replay and the phone book.
		System.setProperty("microedition.location.version", "1.0");
		System.setProperty("microedition.pim.version", "1.0");
		// MIDP platform properties the phone has and MicroEmulator leaves unset here.
		System.setProperty("microedition.platform", "MicroEmulator");
		System.setProperty("microedition.locale", "en-US");
		System.setProperty("stubs.location.nmea", new File("stubs/data/walk.nmea").getAbsolutePath());
		System.setProperty("stubs.pim.vcard", new File("stubs/data/contacts.vcf").getAbsolutePath());
		try {
			GpsReceiver.start();
		} catch (IOException | InterruptedException e) {
			throw new RuntimeException("cannot start the Bluetooth radio and the GPS receiver", e);
		}
		if (System.getProperty("stubs.sms.outbox") == null) {
			System.setProperty("stubs.sms.outbox", new File("target/sms-outbox.txt").getAbsolutePath());
		}
	}

	/**
	 * MicroEmulator creates a MIDlet in a new context whose MIDlet is not set until the MIDlet's
	 * constructor runs, and it finds images by resource name through the context's MIDlet: images a
	 * MIDlet class loads in its static initializer (as a phone allows) are not found. A new context
	 * is therefore lent a placeholder MIDlet of the suite's class loader; the MIDlet's own
	 * constructor then takes its place.
	 */
	private static void lendNewContextsAMIDlet() {
		try {
			Field contexts = MIDletBridge.class.getDeclaredField("threadMIDletContexts");
			contexts.setAccessible(true);
			contexts.set(null, new ThreadLocal<Object>() {
				@Override
				public void set(Object context) {
					super.set(context);
					if (context != null && ((MIDletContext) context).getMIDletAccess() == null) {
						new MIDlet() {
							protected void startApp() {
							}

							protected void pauseApp() {
							}

							protected void destroyApp(boolean unconditional) {
							}
						};
					}
				}
			});
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException("cannot reach MicroEmulator's MIDlet contexts", e);
		}
	}

	/** MicroEmulator's arguments for one MIDlet: the system class loader and the suite's JAD. */
	public static String[] emulatorArguments(String midlet) {
		List args = new ArrayList(Arrays.asList(new String[] {
				"--appclassloader", "system", midlet, "--propertiesjad", new File(JAD).getAbsolutePath() }));
		return (String[]) args.toArray(new String[args.size()]);
	}

	public static void main(String[] args) {
		if (args.length < 1) {
			System.err.println("usage: Launcher <MIDlet class>");
			System.exit(2);
		}
		startStandIns();
		org.microemu.app.Main.main(emulatorArguments(args[0]));
	}
}
