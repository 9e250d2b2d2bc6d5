/*
 * Static helpers that convert between bytes and upper-case hex; the text forms go through the
 * platform default charset by way of getBytes and new String.
 */
package com.cynevio.api;

/**
 * Internal Java Class used for converting between bytes, text and their hexadecimal form.
 * 
 */
class HexString {

	private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

	static String bufferToHex(byte[] buffer) {
		return bufferToHex(buffer, 0, buffer.length);
	}

	/**
	 * Upper-case hex digits, two per byte, with no separators.
	 */
	static String bufferToHex(byte[] buffer, int offset, int length) {
		StringBuilder hex = new StringBuilder(length * 2);
		for (int i = offset; i < offset + length; i++) {
			// The mask after the shift drops sign extension: byte 0xA5 is -91, >> 4 gives -6, &
			// 0x0F gives 10, which is 'A', and the low nibble is 5, so the result is "A5".
			hex.append(DIGITS[(buffer[i] >> 4) & 0x0F]).append(DIGITS[buffer[i] & 0x0F]);
		}
		return hex.toString();
	}

	/**
	 * An odd number of digits counts from the right: "12c" gives 01 2C.
	 * 
	 * @exception NumberFormatException if the string is not hexadecimal
	 */
	static byte[] hexToBuffer(String hex) throws NumberFormatException {
		if (hex.length() % 2 != 0)
			hex = "0" + hex;
		byte[] buffer = new byte[hex.length() / 2];
		for (int i = 0; i < buffer.length; i++) {
			// Character.digit accepts lower case and returns -1 for any character that is not hex,
			// which the check below turns into the exception.
			int high = Character.digit(hex.charAt(2 * i), 16);
			int low = Character.digit(hex.charAt(2 * i + 1), 16);
			if (high < 0 || low < 0)
				throw new NumberFormatException("Not a hex string: " + hex);
			buffer[i] = (byte) ((high << 4) | low);
		}
		return buffer;
	}

	static String stringToHex(String text) {
		return bufferToHex(text.getBytes());
	}

	static String hexToString(String hex) {
		return new String(hexToBuffer(hex));
	}
}
