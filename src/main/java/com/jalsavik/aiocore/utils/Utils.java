/*
 * Static helpers: argument checks and hex decoding are passed on to other classes, while bytes are
 * turned into hex here and UTF-8 streams are read into text.
 */
package com.jalsavik.aiocore.utils;

import com.jalsavik.aiocore.device.ipdevice.tcpdevice.SamsungDevice2;
import com.jalsavik.aiocore.taskmanager.utils.Util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class Utils {

	/**
	 * Nested alias, so that Utils.Base64 reaches the same static methods as the top-level Base64.
	 */
	public static class Base64 extends com.jalsavik.aiocore.utils.Base64 {
	}

	/**
	 * @return false if any argument is null or empty
	 */
	public static boolean checkArguments(Object... args) {
		return Util.checkArguments(args);
	}

	/**
	 * @param hex text of two hex digits a byte
	 */
	public static byte[] toByte(String hex) {
		return SamsungDevice2.toByte(hex);
	}

	public static String toHex(byte[] data) {
		StringBuilder hex = new StringBuilder();
		if (data != null) {
			// Each byte gives two lower-case digits, the sign ignored, so the byte -1 gives "ff";
			// null data gives an empty string.
			for (byte b : data)
				hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	public static String getStringFromUTF8InputStream(InputStream in) throws IOException {
		// Reads the stream to its end but does not close it.
		return new String(in.readAllBytes(), StandardCharsets.UTF_8);
	}
}
