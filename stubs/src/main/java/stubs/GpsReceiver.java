/*
 * Stand-in: not part of the suite. The phone's Bluetooth radio and a Bluetooth GPS receiver on it.
 * Both are devices of BlueCove's emulated radio (bluecove-emu), served in this JVM without a
 * network: the phone's device is the stack of every thread that has none of its own, and the
 * receiver runs on a thread with its own stack, as a second device named "GPS"
 * (bluecove.emulator.properties) that offers a serial-port service (btspp, UUID 0x1101). To each
 * client it streams NMEA sentences ($GPGGA, $GPRMC, $GPGSV) of the position it computes once a
 * second along a loop around a point; when the client goes, it waits for the next.
 */
package stubs;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;
import com.intel.bluetooth.MicroeditionConnector;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import javax.bluetooth.UUID;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

public class GpsReceiver implements Runnable {
	/** The receiver's Bluetooth address: the emulator's first address + its device ID 1. */
	public static final String ADDRESS = "0B1000000001";
	public static final String NAME = "GPS";
	public static final UUID SERIAL_PORT = new UUID(0x1101);
	/** The loop: its centre, radius in metres, and seconds a round. */
	static final double CENTRE_LAT = 59.9127, CENTRE_LON = 10.7461, RADIUS = 500, ROUND = 180;

	private final CountDownLatch listening = new CountDownLatch(1);

	/** Starts the phone's radio and the receiver; returns once the receiver's service is up. */
	public static void start() throws IOException, InterruptedException {
		EmulatorTestsHelper.useThreadLocalEmulator("0", null);
		BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
		GpsReceiver receiver = new GpsReceiver();
		Thread thread = new Thread(receiver, "GPS receiver");
		thread.setDaemon(true);
		thread.start();
		receiver.listening.await();
	}

	public void run() {
		try {
			EmulatorTestsHelper.useThreadLocalEmulator("1", null);
			StreamConnectionNotifier notifier = (StreamConnectionNotifier) MicroeditionConnector.open(
					"btspp://localhost:" + SERIAL_PORT + ";name=" + NAME);
			listening.countDown();
			while (true) {
				StreamConnection connection = notifier.acceptAndOpen();
				try (OutputStream out = connection.openOutputStream()) {
					while (true) {
						out.write(sentences(System.currentTimeMillis()).getBytes(StandardCharsets.US_ASCII));
						out.flush();
						Thread.sleep(1000);
					}
				} catch (IOException e) {
					// the client has gone
				} finally {
					connection.close();
				}
			}
		} catch (IOException | InterruptedException e) {
			e.printStackTrace();
		} finally {
			listening.countDown();
		}
	}

	/** The sentences of the fix at this time. */
	static String sentences(long millis) {
		double seconds = millis / 1000.0;
		double angle = 2 * Math.PI * (seconds % ROUND) / ROUND;
		double lat = CENTRE_LAT + Math.toDegrees(RADIUS * Math.cos(angle) / 6371000);
		double lon = CENTRE_LON
				+ Math.toDegrees(RADIUS * Math.sin(angle) / (6371000 * Math.cos(Math.toRadians(CENTRE_LAT))));
		double knots = 2 * Math.PI * RADIUS / ROUND * 3600 / 1852;
		double course = (Math.toDegrees(angle) + 90) % 360;
		Instant now = Instant.ofEpochMilli(millis);
		String time = DateTimeFormatter.ofPattern("HHmmss.SS").withZone(ZoneOffset.UTC).format(now);
		String date = DateTimeFormatter.ofPattern("ddMMyy").withZone(ZoneOffset.UTC).format(now);
		String position = coordinate(lat, 2) + (lat < 0 ? ",S," : ",N,") + coordinate(lon, 3) + (lon < 0 ? ",W" : ",E");
		StringBuilder satellites = new StringBuilder("GPGSV,1,1,04");
		for (int i = 0; i < 4; i++) {
			int azimuth = (int) (i * 90 + 30 + seconds / 240) % 360;
			satellites.append(String.format(Locale.ROOT, ",%02d,%02d,%03d,%02d", 3 + i * 7, 25 + i * 15, azimuth, 38 + i * 3));
		}
		return sentence("GPGGA," + time + "," + position + ",1,04,1.2,12.0,M,19.5,M,,")
				+ sentence(String.format(Locale.ROOT, "GPRMC,%s,A,%s,%.1f,%.1f,%s,,,A", time, position, knots, course, date))
				+ sentence(satellites.toString());
	}

	/** Degrees and minutes, ddmm.mmmm (or dddmm.mmmm). */
	static String coordinate(double degrees, int degreeDigits) {
		long tenThousandths = Math.round(Math.abs(degrees) * 600000);
		return String.format(Locale.ROOT, "%0" + degreeDigits + "d%07.4f", tenThousandths / 600000,
				(tenThousandths % 600000) / 10000.0);
	}

	/** $body*checksum, the checksum being the XOR of the body's characters. */
	static String sentence(String body) {
		int checksum = 0;
		for (int i = 0; i < body.length(); i++) {
			checksum ^= body.charAt(i);
		}
		return String.format("$%s*%02X\r\n", body, checksum);
	}
}
