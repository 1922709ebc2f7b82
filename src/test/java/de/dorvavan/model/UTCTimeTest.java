/*
 * Checks the TZ byte codec. Every zone from getUTCs, with and without the daylight flag, must
 * survive the trip from bits to hex and back to an object. A known gateway byte must decode to its
 * zone and flag.
 */
package de.dorvavan.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The TZ setting as the General tab writes it and the gateway's answer is read. */
public class UTCTimeTest {

	@Test
	public void everyZoneSurvivesTheHexRoundTrip() {
		for (String utc : UTCTime.getUTCs()) {
			for (String flags : new String[] { "000", "001" }) {
				// Three flag bits come before the zone bits. 001 sets daylight saving, as the
				// assert below checks.
				String hex = UTCTime.parseFromBinString(flags + UTCTime.getBinFromUTC(utc)).getHexFormat();
				UTCTime read = UTCTime.parseFromHexString(hex);
				assertEquals(utc, read.getUTC());
				assertEquals(flags.equals("001"), read.isDaylightSaving());
			}
		}
	}

	@Test
	public void readsTheByteOfTheGateway() {
		UTCTime berlin = UTCTime.parseFromHexString("2D");
		assertEquals("UTC+01:00", berlin.getUTC());
		assertTrue(berlin.isDaylightSaving());
		assertTrue(UTCTime.getCityNameFromUTC("UTC+01:00").contains("Berlin"));
		assertEquals("0C", UTCTime.parseFromBinString("000" + UTCTime.getBinFromUTC("UTC+00:00")).getHexFormat());
		// A byte that matches no zone gives an object whose getUTC is null, not an exception.
		assertNull(UTCTime.parseFromHexString("1F").getUTC());
	}
}
