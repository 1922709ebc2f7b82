package de.dorvavan.java.util;

import com.jalsavik.aiocore.utils.Base64;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Util {

	/** @return the Base64 text of the string's UTF-8 bytes, on one line; "" for null */
	public static String base64Encode(String text) {
		if (text == null)
			return "";
		return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), false);
	}

	/**
	 * Compares dotted version numbers part by part, a missing part counting as 0.
	 * @return above 0 when a is newer than b, 0 when equal, below 0 when older or when a is not a
	 *         version (null, "n.a.")
	 */
	public static int compareRevision(String a, String b) {
		int[] first = parseRevision(a);
		int[] second = parseRevision(b);
		// Text that is not a version ranks below any version, and two such texts rank equal.
		if (first == null)
			return second == null ? 0 : -1;
		if (second == null)
			return 1;
		// Numeric per part: "2.10" is newer than "2.9", and "2.8" equals "2.8.0".
		for (int i = 0; i < Math.max(first.length, second.length); i++) {
			int x = i < first.length ? first[i] : 0;
			int y = i < second.length ? second[i] : 0;
			if (x != y)
				return Integer.compare(x, y);
		}
		return 0;
	}

	/** @return the version without leading zeros in its parts ("2.08.0" gives "2.8.0"); anything else as it is */
	public static String formatRevision(String version) {
		int[] parts = parseRevision(version);
		if (parts == null)
			return version;
		StringBuilder formatted = new StringBuilder();
		for (int part : parts)
			formatted.append(formatted.length() > 0 ? "." : "").append(part);
		return formatted.toString();
	}

	/** @return true when the new version's first number is above the current one's */
	public static boolean isMajorUpdate(String newVersion, String currentVersion) {
		int[] next = parseRevision(newVersion);
		int[] current = parseRevision(currentVersion);
		// For example, "3.0" against "2.9.9" is true, and "2.10" against "2.9" is false.
		return next != null && current != null && next[0] > current[0];
	}

	private static int[] parseRevision(String version) {
		// Allows a leading v or V, as in "v2.08.0". A part above Integer.MAX_VALUE throws
		// NumberFormatException.
		if (version == null || !version.trim().matches("[vV]?\\d+(\\.\\d+)*"))
			return null;
		String[] parts = version.trim().replaceFirst("^[vV]", "").split("\\.");
		int[] numbers = new int[parts.length];
		for (int i = 0; i < parts.length; i++)
			numbers[i] = Integer.parseInt(parts[i]);
		return numbers;
	}

	/** @return the MD5 of the file as lower-case hex, or null when it can't be read */
	public static String getMD5(String path) {
		try (InputStream in = new FileInputStream(path)) {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) > 0)
				md5.update(buffer, 0, read);
			StringBuilder hex = new StringBuilder();
			for (byte b : md5.digest())
				hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (IOException | NoSuchAlgorithmException e) {
			return null;
		}
	}

	/**
	 * @return the hex number in binary digits, left-padded with zeros to the width
	 * @throws NumberFormatException when the text is not hex
	 */
	public static String convertHexToBinary(String hex, int width) {
		// Only up to 7FFFFFFF fits; "80000000" throws. Digits beyond the width are kept, not cut.
		// For example, ("A", 8) gives "00001010".
		StringBuilder binary = new StringBuilder(Integer.toBinaryString(Integer.parseInt(hex, 16)));
		while (binary.length() < width)
			binary.insert(0, '0');
		return binary.toString();
	}

	public static short convertUnsignedByte(byte b) {
		// For example, the byte -1 gives 255.
		return (short) (b & 0xFF);
	}
}
