package com.rallelia;

import java.nio.charset.StandardCharsets;

public class ByteUtils {

	/**
	 * Hex dump of the bytes, two digits a byte, e.g. "1B7000".
	 */
	public static String bytesToHexString(byte[] src) {
		if (src == null)
			return null;
		StringBuilder sb = new StringBuilder(src.length * 2);
		for (byte b : src) {
			// Masking with 0xFF gives 0..255, so -1 prints as "FF" and not "FFFFFFFF".
			sb.append(String.format("%02X", b & 0xFF));
		}
		return sb.toString();
	}

	/**
	 * The characters of the string as ASCII bytes.
	 */
	public static byte[] stringToBytes(String str) {
		// Characters outside ASCII become '?' in the result.
		return str.getBytes(StandardCharsets.US_ASCII);
	}

	/**
	 * The bytes read as ASCII characters.
	 */
	public static String bytesToAscii(byte[] bytes) {
		return new String(bytes, StandardCharsets.US_ASCII);
	}

	/**
	 * The bytes of the first array followed by those of the second.
	 */
	public static byte[] byteMerger(byte[] first, byte[] second) {
		// Either array being null throws NullPointerException.
		byte[] merged = new byte[first.length + second.length];
		System.arraycopy(first, 0, merged, 0, first.length);
		System.arraycopy(second, 0, merged, first.length, second.length);
		return merged;
	}
}
