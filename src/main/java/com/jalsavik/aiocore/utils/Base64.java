package com.jalsavik.aiocore.utils;

/**
 * Base64 text of bytes, with or without line breaks.
 */
public class Base64 {

	public static byte[] encodeToByte(byte[] data, boolean lineSep) {
		// The MIME encoder breaks lines every 76 characters with CRLF.
		return (lineSep ? java.util.Base64.getMimeEncoder() : java.util.Base64.getEncoder()).encode(data);
	}

	public static String encodeToString(byte[] data, boolean lineSep) {
		return new String(encodeToByte(data, lineSep), java.nio.charset.StandardCharsets.US_ASCII);
	}

	/**
	 * @return the decoded bytes, or null when the text is null or not Base64
	 */
	public static byte[] decode(String text) {
		try {
			// The MIME decoder skips line breaks and other characters outside the alphabet, so
			// either encoder's output decodes.
			return java.util.Base64.getMimeDecoder().decode(text);
		} catch (IllegalArgumentException | NullPointerException e) {
			return null;
		}
	}
}
