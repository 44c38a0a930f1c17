package com.bbpos.swiper;

/**
 * Standard Base64 with padding.
 */
final class Base64Coder {

	static char[] encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data).toCharArray();
	}
}
