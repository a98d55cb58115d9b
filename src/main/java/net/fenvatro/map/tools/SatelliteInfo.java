/*
 * One satellite's PRN, elevation, azimuth and SNR, all as whole numbers.
 */
package net.fenvatro.map.tools;

public final class SatelliteInfo {
	public int prn;
	public int elevation;
	public int azimuth;
	public int snr;
}
