/*
 * Checks AmbFWUpdate.getBytes, which reads an Intel HEX file into one byte packet per data record.
 * It checks that blank lines and anything after the end-of-file record are left out, and that a
 * bad checksum fails with the line number.
 */
package de.dorvavan.java.services.amber;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedList;

import org.junit.Test;

public class AmbFWUpdateTest {

	@Test
	public void readsEachRecordOfAnIntelHexFileAsAPacket() throws Exception {
		File file = File.createTempFile("amber", ".hex");
		file.deleteOnExit();
		// Four records and a blank line give two packets. The blank line is skipped, and the
		// record after the type-01 end-of-file record is not read. Each packet is the record's
		// bytes from byte count through checksum, without the colon.
		Files.writeString(file.toPath(), ":0400100001020304E2\n\n:02001400ABCD72\n:00000001FF\n:0100000000FF\n");
		LinkedList<byte[]> packets = AmbFWUpdate.getBytes(file.getPath());
		assertEquals(2, packets.size());
		assertArrayEquals(new byte[] {4, 0, 0x10, 0, 1, 2, 3, 4, (byte) 0xE2}, packets.get(0));
		assertArrayEquals(new byte[] {2, 0, 0x14, 0, (byte) 0xAB, (byte) 0xCD, 0x72}, packets.get(1));

		Files.writeString(file.toPath(), ":0400100001020304E3\n");
		try {
			AmbFWUpdate.getBytes(file.getPath());
			fail("a wrong checksum is read");
		} catch (IOException e) {
			assertEquals("wrong record in line 1", e.getMessage());
		}
	}
}
