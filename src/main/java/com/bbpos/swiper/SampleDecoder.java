package com.bbpos.swiper;

/**
 * Decodes the swiper's answer from the microphone samples. The line code is F2F: every bit cell
 * begins with a change of level, and a 1 has one more change mid-cell. A frame is at least 16
 * 0 bits, then each char as a 1 start bit and 8 data bits, least significant first.
 */
final class SampleDecoder {

	private static final int SAMPLE_RATE = 44100;
	private static final int SYNC_ZEROS = 16;

	/**
	 * Reads the samples at 1000 * mode bit/s. Decoding ends after maxLength chars or where a
	 * start bit is missing; without sync or chars the result is empty.
	 */
	static char[] decodeBits(short[] samples, int length, int mode, int maxLength) {
		double cell = SAMPLE_RATE / (1000.0 * mode);
		int peak = 0;
		for (int i = 0; i < length; i++) {
			peak = Math.max(peak, Math.abs(samples[i]));
		}
		// A change of level is a crossing of the opposite quarter of the peak.
		int hysteresis = peak / 4;
		int level = 0;
		int last = -1;
		int half = -1;
		int zeros = 0;
		int bitCount = -1;
		int value = 0;
		StringBuilder chars = new StringBuilder();
		for (int i = 0; i < length && chars.length() < maxLength; i++) {
			int newLevel = samples[i] > hysteresis ? 1 : samples[i] < -hysteresis ? -1 : level;
			if (newLevel == level) {
				continue;
			}
			level = newLevel;
			int interval = last < 0 ? Integer.MAX_VALUE : i - last;
			last = i;
			int bit;
			if (interval < 0.75 * cell) {
				if (half < 0) {
					half = interval;
					continue;
				}
				bit = 1;
			} else if (interval < 1.5 * cell && half < 0) {
				bit = 0;
			} else {
				bit = -1;
			}
			half = -1;
			if (bitCount < 0) {
				// Hunting for sync: a run of 0 bits, then the first start bit.
				if (bit == 0) {
					zeros++;
				} else if (bit == 1 && zeros >= SYNC_ZEROS) {
					bitCount = 0;
					value = 0;
				} else {
					zeros = 0;
				}
			} else if (bitCount < 8) {
				if (bit < 0) {
					break;
				}
				value |= bit << bitCount;
				bitCount++;
				if (bitCount == 8) {
					chars.append((char) value);
				}
			} else if (bit == 1) {
				bitCount = 0;
				value = 0;
			} else {
				break;
			}
		}
		return chars.toString().toCharArray();
	}

	static final class ByteTransform {

		/** The checksum of a frame: the XOR of its first count chars. */
		static char transform(char[] data, int count) {
			char sum = 0;
			for (int i = 0; i < count; i++) {
				sum ^= data[i];
			}
			return sum;
		}
	}
}
