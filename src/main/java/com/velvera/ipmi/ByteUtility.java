package com.velvera.ipmi;

/**
 * Byte formatting helpers.
 */
public class ByteUtility {

	/**
	 * Indexed by nibble value, so each digit is upper case.
	 */
	private static final String HEX = "0123456789ABCDEF";

	/** Two upper-case hex digits. */
	public static String byteToHex(byte b) {
		// The mask after the shift drops the sign bits: (byte) 0xA5 gives "A5", not a negative
		// index.
		return "" + HEX.charAt((b >> 4) & 0x0F) + HEX.charAt(b & 0x0F);
	}

	/** Two hex digits per byte, no separator. */
	public static String bytesToHex(byte[] bytes) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < bytes.length; i++) {
			sb.append(byteToHex(bytes[i]));
		}
		return sb.toString();
	}

	/** The first two bytes as an unsigned number, the first byte most significant. */
	public static int twoBytesToIntMSB(byte[] bytes) {
		// Needs at least two bytes; {0x12, 0x34} gives 4660 (1234h).
		return ((bytes[0] & 0xFF) << 8) | (bytes[1] & 0xFF);
	}
}
