package de.dorvavan.java.services.amber;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.LinkedList;

/**
 * Reads an Amber RF module firmware in Intel-HEX format into the packets sent to the module's
 * bootloader: one packet a record, the record's bytes (byte count, address, type, data and
 * checksum) in binary. The end-of-file record ends the firmware and is not sent.
 */
public class AmbFWUpdate {

	private static final int EOF_RECORD = 1;

	/**
	 * @throws IOException when the file can't be read, a line is not a record or a checksum is wrong
	 * @throws NumberFormatException when a record holds a character that is not hex
	 */
	public static LinkedList<byte[]> getBytes(String path) throws IOException {
		LinkedList<byte[]> packets = new LinkedList<byte[]>();
		BufferedReader br = new BufferedReader(new FileReader(path));
		try {
			String line;
			int lineNumber = 0;
			while ((line = br.readLine()) != null) {
				lineNumber++;
				line = line.trim();
				if (line.length() == 0)
					continue;
				if (!line.startsWith(":") || line.length() < 11 || line.length() % 2 == 0)
					throw new IOException("no Intel-HEX record in line " + lineNumber);
				byte[] record = new byte[(line.length() - 1) / 2];
				int sum = 0;
				for (int i = 0; i < record.length; i++) {
					record[i] = (byte) Integer.parseInt(line.substring(1 + 2 * i, 3 + 2 * i), 16);
					sum += record[i];
				}
				if ((sum & 0xFF) != 0 || (record[0] & 0xFF) != record.length - 5)
					throw new IOException("wrong record in line " + lineNumber);
				if (record[3] == EOF_RECORD)
					break;
				packets.add(record);
			}
		} finally {
			br.close();
		}
		return packets;
	}
}
