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
}
