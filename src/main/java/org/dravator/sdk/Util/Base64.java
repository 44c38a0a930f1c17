package org.dravator.sdk.Util;

/**
 * Standard Base64 with padding and no line breaks.
 */
public class Base64 {

	public static String encode(byte[] data, int offset, int length) {
		byte[] part = new byte[length];
		System.arraycopy(data, offset, part, 0, length);
		return java.util.Base64.getEncoder().encodeToString(part);
	}

	/** Throws IllegalArgumentException on text that is not Base64. */
	public static byte[] decode(String text, int offset, int length) {
		return java.util.Base64.getDecoder().decode(text.substring(offset, offset + length));
	}
}
