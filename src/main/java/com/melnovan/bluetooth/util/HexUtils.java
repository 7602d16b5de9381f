/*
 * Static helpers that format bytes as upper-case hex text and join or split 16-bit values through
 * their high and low bytes.
 */
package com.melnovan.bluetooth.util;

public class HexUtils {

	private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

	/**
	 * Two upper-case hex digits a byte, e.g. {0x01, (byte) 0xAB} gives "01AB"
	 */
	public static String toHexString(byte[] bytes) {
		if (bytes == null) {
			return "null";
		}
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// Masking after the shift keeps a negative byte's sign bits out of the index, so
			// (byte) 0xAB gives A then B.
			sb.append(HEX_DIGITS[(b >> 4) & 0x0F]).append(HEX_DIGITS[b & 0x0F]);
		}
		return sb.toString();
	}

	public static short buildUint16(byte hi, byte lo) {
		// Masking with 0xFF stops sign extension, so hi 0x12 and lo (byte) 0xFF give 0x12FF, not a
		// negative value.
		return (short) (((hi & 0xFF) << 8) | (lo & 0xFF));
	}

	public static byte loUint16(short v) {
		return (byte) (v & 0xFF);
	}

	public static byte hiUint16(short v) {
		return (byte) ((v >> 8) & 0xFF);
	}
}
