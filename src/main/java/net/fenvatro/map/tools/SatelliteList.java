package net.fenvatro.map.tools;

/**
 * Fixed table of 32 slots. Only the first count entries are valid, and count must stay within 32.
 */
public final class SatelliteList implements Runnable {
	public SatelliteInfo satellites[];
	public int count;

	public SatelliteList() {
		satellites = new SatelliteInfo[32];
		count = 0;
	}

	public final void run() {
	}

	/**
	 * Reads the satellites in view from the $GPGSV sentences among these NMEA lines: after four
	 * fields, each satellite is four numbers, prn, elevation, azimuth and snr (empty gives 0).
	 */
	public final void read(String nmea) {
		count = 0;
		for (int at = nmea.indexOf("$GPGSV"); at != -1; at = nmea.indexOf("$GPGSV", at + 1)) {
			int end = nmea.indexOf('*', at);
			int field = 0;
			int value = -1;
			SatelliteInfo sat = null;
			for (int i = at; i <= end; i++) {
				char ch = nmea.charAt(i);
				if (ch >= '0' && ch <= '9') {
					value = (value < 0 ? 0 : value * 10) + ch - '0';
				} else if (ch == ',' || ch == '*') {
					int k = (field - 4) % 4;
					if (field >= 4 && k == 0) {
						sat = value < 0 || count == 32 ? null : new SatelliteInfo();
						if (sat != null)
							satellites[count++] = sat;
					}
					if (sat != null && field >= 4) {
						value = value < 0 ? 0 : value;
						if (k == 0)
							sat.prn = value;
						else if (k == 1)
							sat.elevation = value;
						else if (k == 2)
							sat.azimuth = value;
						else
							sat.snr = value;
					}
					field++;
					value = -1;
				}
			}
		}
	}
}
