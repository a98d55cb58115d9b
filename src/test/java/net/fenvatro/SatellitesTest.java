/*
 * Checks SatelliteList.read on one fix made of a $GPGGA and two $GPGSV sentences. After the fix is
 * read twice, the list holds five satellites.
 */
package net.fenvatro;

import static org.junit.Assert.assertEquals;

import net.fenvatro.map.tools.SatelliteList;

import org.junit.Test;

public class SatellitesTest {
	@Test
	public void eachFixReadsItsGsvSatellitesAnEmptySnrIsZeroAnEmptySlotNone() {
		SatelliteList list = new SatelliteList();
		String fix = "$GPGGA,120000.00,5954.7620,N,01044.7660,E,1,04,1.1,12.0,M,39.4,M,,*5C\r\n"
				+ "$GPGSV,2,1,05,03,67,112,,06,52,243,42,11,38,061,40,14,25,300,37*44\r\n"
				+ "$GPGSV,2,2,05,17,71,190,45,,,,*4D";
		list.read(fix);
		list.read(fix);
		// The sentences hold five satellites plus one all-empty group, so five means the empty
		// group adds none and the second read does not add five more.
		assertEquals(5, list.count);
		// Satellite 03 has an empty SNR field, which reads as 0.
		assertEquals("3 67 112 0", list.satellites[0].prn + " " + list.satellites[0].elevation + " "
				+ list.satellites[0].azimuth + " " + list.satellites[0].snr);
		assertEquals(45, list.satellites[4].snr);
	}
}
