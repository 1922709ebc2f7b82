/*
 * Checks the version helpers. compareRevision compares dotted versions part by part, treats a
 * missing part as zero and ranks n.a. below 1.0.0. formatRevision drops leading zeros, and
 * isMajorUpdate holds for 2.9.9 to 3.0.0 but not for a minor jump or n.a. It also checks IPv4
 * validation and the subnet test against the host's own addresses.
 */
package de.dorvavan.java.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The version rules the General tab and the update check rest on, and the Network tab's checks. */
public class RevisionTest {

	@Test
	public void comparesVersionsNumberByNumber() {
		// 2.10.0 beats 2.9.9, so parts are compared as numbers, not as text.
		assertTrue(Util.compareRevision("2.10.0", "2.9.9") > 0);
		assertTrue(Util.compareRevision("2.8.0", "2.8.1") < 0);
		assertEquals(0, Util.compareRevision("2.8", "2.8.0"));
		assertTrue(Util.compareRevision("n.a.", "1.0.0") < 0);
		assertTrue(Util.compareRevision("1.0.0", "n.a.") > 0);
	}

	@Test
	public void formatsAndTellsMajorUpdates() {
		assertEquals("2.8.0", Util.formatRevision("2.08.0"));
		assertEquals("n.a.", Util.formatRevision("n.a."));
		assertTrue(Util.isMajorUpdate("3.0.0", "2.9.9"));
		assertFalse(Util.isMajorUpdate("2.10.0", "2.9.0"));
		assertFalse(Util.isMajorUpdate("n.a.", "2.0.0"));
	}

	@Test
	public void checksAddressesAndSubnets() {
		assertTrue(Validator.validateIPV4("127.0.0.10"));
		assertFalse(Validator.validateIPV4("127.0.0.256"));
		assertFalse(Validator.validateIPV4("127.0.0"));
		assertTrue(NetworkUtil.isInSameSubnetMultiAddress(NetworkUtil.getHostAddresses(), "127.0.0.10"));
		assertFalse(NetworkUtil.isInSameSubnetMultiAddress(NetworkUtil.getHostAddresses(), "203.0.113.9"));
	}
}
