/*
 * Turns recorded audio samples into a decoded response frame and reads fields out of that frame.
 * extractFrame tries up to three decode modes in an order that depends on Build.MANUFACTURER. It
 * accepts the first frame whose leading format id and checksum match a FormatId entry, and
 * otherwise returns a one-char error code. The other static readers take that frame and read
 * fields at fixed offsets chosen by frame[0]. All of them except toDecodeResult and payloadHex
 * read frame[0] without a check, so they need a non-empty frame.
 */
package com.bbpos.swiper;

import android.os.Build;

final class ResponseParser {

	/**
	 * Gives two lowercase hex digits per byte and an empty string for null input.
	 */
	private static String bytesToHex(byte[] bytes) {
		if (bytes == null)
			return "";

		StringBuilder sb = new StringBuilder(bytes.length);
		for (byte b : bytes) {
			// Adding 0x100 forces three hex digits so substring(1) keeps a zero-padded pair, e.g.
			// 0x0A becomes "10a" and then "0a".
			sb.append(Integer.toString(0x100 + (b & 0xff), 16).substring(1));
		}
		return sb.toString();
	}

	// decode modes tried in turn, depending on the device manufacturer
	private static final int[] DEFAULT_ORDER = { 1, 2, 4 };
	private static final int[] MOTOROLA_ORDER = { 2, 1, 4 };
	private static final int[] SAMSUNG_ORDER = { 4, 1, 2 };
	
	/**
	 * Returned for null samples and for any exception thrown while decoding; toDecodeResult maps
	 * it to DECODE_UNKNOWN_ERROR.
	 */
	private static final char[] EMPTY_CHARS = new char[0];
	/**
	 * Returns either a full checksummed frame, which may run past its format's length, or a single
	 * char holding one of the error codes defined below.
	 */
	static char[] extractFrame(short[] samples) {
		if (samples == null)
			return EMPTY_CHARS;

		final boolean isMotorola = Build.MANUFACTURER.equalsIgnoreCase("motorola");
		final boolean isSamsung = Build.MANUFACTURER.equalsIgnoreCase("samsung");

		// The largest FormatId length is 109, so decodeBits is never asked for more than the
		// longest known frame.
		final int maxLen = FormatId.maxLength();
		boolean checksumFailed = false;
		int[] order = DEFAULT_ORDER;
		if (isMotorola) {
			order = MOTOROLA_ORDER;
		} else if (isSamsung) {
			order = SAMSUNG_ORDER;
		}
		
		try {
			for (int o : order) {
				// Modes are tried in order and the first one that yields an accepted frame or
				// error marker wins; later modes are not tried.
				char[] frame = SampleDecoder.decodeBits(samples, samples.length, o, maxLen);
				if (frame.length > 0) {
					for (FormatId formatId : FormatId.values()) {
						int length = formatId.getLength();
						// A frame is only checked against a format when its first char is that
						// format's id and it is at least that format's length.
						if (length >= 0 && frame[0] == formatId.getFormatId() && frame.length >= length) {
							// last byte of the frame is the checksum
							if (length <= frame.length
									&& SampleDecoder.ByteTransform.transform(frame, length - 1) == frame[length - 1]) {
								return frame;
							}
							// Remembered across modes, so if no mode succeeds, a checksum mismatch
							// reports CRC_ERROR rather than COMM_ERROR.
							checksumFailed = true;
						}
					}
					// Error markers from the reader are accepted only in short frames of at most
					// five chars, and only after no format matched.
					if (ResponseParser.isTapError(frame) && frame.length <= 5) {
						return singleChar(TAP_ERROR);
					}
					if (ResponseParser.isCardNotSupported(frame) && frame.length <= 5) {
						return singleChar(CARD_NOT_SUPPORTED);
					}
					if (ResponseParser.isSwipeError(frame) && frame.length <= 5) {
						return singleChar(SWIPE_ERROR);
					}
				}
			}
		} catch (Exception e) {
			return EMPTY_CHARS;
		}
		
		if (checksumFailed) {
			return singleChar(CRC_ERROR);
		}
		return singleChar(COMM_ERROR);
	}

	private static char[] singleChar(int value) {
		char[] chars = new char[1];
		chars[0] = (char) value;
		return chars;
	}

	/**
	 * Error codes sit at 0xFB to 0xFF, above every format id except the two KSN ids 0xF1 and 0xF2,
	 * so a first char never means both.
	 */
	private static final char TAP_ERROR = 0xFB;
	private static final char CARD_NOT_SUPPORTED = 0xFC;
	private static final char COMM_ERROR = 0xFD;
	private static final char CRC_ERROR = 0xFE;
	private static final char SWIPE_ERROR = 0xFF;

	/**
	 * True for both KSN response formats; the frame must be non-empty.
	 */
	static boolean isKsnFormat(char[] frame) {
		return (frame[0] == FormatId.FORMAT_ID_KSN.formatId || frame[0] == FormatId.FORMAT_ID_KSN_WITH_FIRM_VER.formatId);
	}

	static boolean isTapError(char[] frame) {
		return frame[0] == TAP_ERROR;
	}

	static boolean isCardNotSupported(char[] frame) {
		return frame[0] == CARD_NOT_SUPPORTED;
	}

	static boolean isSwipeError(char[] frame) {
		return frame[0] == SWIPE_ERROR;
	}

	/**
	 * Maps a frame's first char to a result. Any leading value that is not an error code,
	 * including a format id, gives DECODE_UNKNOWN_ERROR.
	 */
	static SwiperController.DecodeResult toDecodeResult(char[] frame) {
		if (frame == null || frame.length == 0) {
			return SwiperController.DecodeResult.DECODE_UNKNOWN_ERROR;
		} else if (isTapError(frame)) {
			return SwiperController.DecodeResult.DECODE_TAP_FAIL;
		} else if (isCardNotSupported(frame)) {
			return SwiperController.DecodeResult.DECODE_CARD_NOT_SUPPORTED;
		} else if (isSwipeError(frame)) {
			return SwiperController.DecodeResult.DECODE_SWIPE_FAIL;
		} else if (frame[0] == CRC_ERROR) {
			return SwiperController.DecodeResult.DECODE_CRC_ERROR;
		} else if (frame[0] == COMM_ERROR) {
			return SwiperController.DecodeResult.DECODE_COMM_ERROR;
		} else {
			return SwiperController.DecodeResult.DECODE_UNKNOWN_ERROR;
		}
	}

	/**
	 * Hex of every char after the first, so the trailing checksum is included, e.g. {0x01, 0x05,
	 * 0xAB} gives "05ab"; each char is cut to its low 8 bits.
	 */
	static String payloadHex(char[] frame) {
		if (frame == null || frame.length == 0) {
			return "";
		}

		int payloadLength = frame.length - 1;
		int endIndex = 1 + payloadLength;
		if (endIndex > frame.length) {
			return "";
		}

		byte[] tempData = new byte[payloadLength];
		for (int i = 1; i < 1 + payloadLength; i++) {
			tempData[i - 1] = (byte) frame[i];
		}

		return bytesToHex(tempData);
	}

	/**
	 * For a SET_FID frame, returns frame[1] in decimal, e.g. 0x2A gives "42"; any other format or
	 * a one-char frame gives "".
	 */
	static String getFid(char[] frame) {
		if (frame[0] != FormatId.FORMAT_ID_SET_FID.formatId) {
			return "";
		} else {
			if (2 > frame.length)
				return "";
			return Integer.toString(frame[1]);
		}
	}

	/**
	 * The plain KSN format carries no version bytes, so it returns fixed parts; the firmware
	 * variant reads frame[11..13] as decimals and needs at least 14 chars.
	 */
	static String[] getVersionParts(char[] frame) {
		if (frame[0] == FormatId.FORMAT_ID_KSN.formatId) {
			return new String[] { "3", "7", "0" };
		} else if (frame[0] == FormatId.FORMAT_ID_KSN_WITH_FIRM_VER.formatId) {
			if (14 > frame.length)
				return new String[0];
			return new String[] { Integer.toString(frame[11]), Integer.toString(frame[12]), Integer.toString(frame[13]) };
		} else {
			return new String[0];
		}
	}

	/**
	 * Reads 10 bytes starting at an offset chosen by format and returns them as 20 uppercase hex
	 * chars, or "" for an unknown format or short frame.
	 */
	static String getKsn(char[] frame) {
		int ksnStartIndex = -1;
		int ksnLength = 10;

		if (frame[0] == FormatId.FORMAT_ID_10.formatId || frame[0] == FormatId.FORMAT_ID_21.formatId) {
			ksnStartIndex = 35;
		} else if (frame[0] == FormatId.FORMAT_ID_7.formatId || frame[0] == FormatId.FORMAT_ID_18.formatId || frame[0] == FormatId.FORMAT_ID_22.formatId) {
			ksnStartIndex = 34;
		} else if (frame[0] == FormatId.FORMAT_ID_KSN.formatId || frame[0] == FormatId.FORMAT_ID_KSN_WITH_FIRM_VER.formatId) {
			ksnStartIndex = 1;
		} else {
			return "";
		}

		if ((ksnStartIndex + ksnLength) > frame.length) {
			return "";
		}

		String tempKsn = new String();
		for (int i = 0; i < ksnLength; i++) {
			// Nibbles of 10 or more add '7' (0x37), so 10 becomes 'A'; a byte 0x9C gives "9C".
			if (((frame[ksnStartIndex + i] & 0xF0) >> 4) < 10) {
				tempKsn += (char) (((frame[ksnStartIndex + i] & 0xF0) >> 4) + '0');
			} else {
				tempKsn += (char) (((frame[ksnStartIndex + i] & 0xF0) >> 4) + '7');
			}

			if ((frame[ksnStartIndex + i] & 0xF) < 10) {
				tempKsn += (char) ((frame[ksnStartIndex + i] & 0xF) + '0');
			} else {
				tempKsn += (char) ((frame[ksnStartIndex + i] & 0xF) + '7');
			}
		}

		return tempKsn;
	}

	/**
	 * Copies 26 chars verbatim. Formats 18 and 21 give "", other unknown formats or a short frame
	 * give null, so callers can tell the two cases apart.
	 */
	static String getTrackData(char[] frame) {
		int trackStartIndex = -1;
		int trackLength = 26;

		if (frame[0] == FormatId.FORMAT_ID_18.formatId || frame[0] == FormatId.FORMAT_ID_21.formatId) {
			return "";
		} else if (frame[0] == FormatId.FORMAT_ID_10.formatId) {
			trackStartIndex = 9;
		} else if (frame[0] == FormatId.FORMAT_ID_7.formatId || frame[0] == FormatId.FORMAT_ID_22.formatId) {
			trackStartIndex = 8;
		} else {
			return null;
		}

		if ((trackStartIndex + trackLength) > frame.length) {
			return null;
		}

		String tempTrackData = new String();
		for (int i = 0; i < trackLength; i++) {
			tempTrackData += frame[trackStartIndex + i];
		}

		return tempTrackData;
	}

	/**
	 * Like getTrackData, but formats 18 and 21 also yield 26 chars, and formats 7 and 10 are cut
	 * at the first '^', e.g. "1234^ABC" gives "1234".
	 */
	static String getTrack1(char[] frame) {
		int trackStartIndex = -1;
		int trackLength = 26;

		if (frame[0] == FormatId.FORMAT_ID_10.formatId || frame[0] == FormatId.FORMAT_ID_21.formatId) {
			trackStartIndex = 9;
		} else if (frame[0] == FormatId.FORMAT_ID_7.formatId || frame[0] == FormatId.FORMAT_ID_18.formatId || frame[0] == FormatId.FORMAT_ID_22.formatId) {
			trackStartIndex = 8;
		} else {
			return null;
		}

		if ((trackStartIndex + trackLength) > frame.length) {
			return null;
		}

		String tempTrackData = new String();
		for (int i = 0; i < trackLength; i++) {
			tempTrackData += frame[trackStartIndex + i];
		}

		if (frame[0] == FormatId.FORMAT_ID_7.formatId || frame[0] == FormatId.FORMAT_ID_10.formatId) {
			// keep only the part before the first '^'
			int index1 = tempTrackData.indexOf("^");
			if (index1 != -1) {
				tempTrackData = tempTrackData.substring(0, index1);
			}
		}
		return tempTrackData;
	}

	/**
	 * Builds leading digits from frame[2] onward, a run of 'X', then four trailing digits from
	 * panStartOffset; an unknown format gives null and a short frame gives "".
	 */
	static String getMaskedPan(char[] frame) {
		int panStartIndex = -1;
		int panStartOffset = -1;
		if (frame[0] == FormatId.FORMAT_ID_10.formatId || frame[0] == FormatId.FORMAT_ID_21.formatId) {
			panStartIndex = 3;
			panStartOffset = 5;
		} else if (frame[0] == FormatId.FORMAT_ID_7.formatId || frame[0] == FormatId.FORMAT_ID_18.formatId || frame[0] == FormatId.FORMAT_ID_22.formatId) {
			panStartIndex = 2;
			panStartOffset = 4;
		} else {
			return null;
		}

		if ((panStartOffset + 2) > frame.length || (panStartIndex + 2) > frame.length) {
			return "";
		}

		String tempMaskedPan = new String();
		// For format 7 with a length byte of 16: 4 leading digits, 16 - 4 - 4 = 8 X chars and 4
		// trailing digits make 16 chars. If the result is negative, the X loop simply runs zero
		// times.
		int panLength = frame[1];
		// number of digits replaced by 'X'
		int maskedPanLength = panLength - 2 * panStartIndex - 4;
		// Nibbles are added to '0' directly, so only values 0 to 9 come out as digits.
		for (int i = 0; i < panStartIndex; i++) {
			tempMaskedPan += (char) (((frame[i + 2] & 0xF0) >> 4) + '0');
			tempMaskedPan += (char) ((frame[i + 2] & 0xF) + '0');
		}

		for (int i = 0; i < maskedPanLength; i++) {
			tempMaskedPan += 'X';
		}

		for (int i = 0; i < 2; i++) {
			tempMaskedPan += (char) (((frame[panStartOffset + i] & 0xF0) >> 4) + '0');
			tempMaskedPan += (char) ((frame[panStartOffset + i] & 0xF) + '0');
		}

		return tempMaskedPan;
	}

	/**
	 * Reads frame[start] and frame[start + 1] with no length check, e.g. bytes 0x25 and 0x12 give
	 * "2512"; an unknown format gives null.
	 */
	static String getExpiryDate(char[] frame) {
		int expiryStartIndex = -1;
		int expiryLength = 4;

		if (frame[0] == FormatId.FORMAT_ID_10.formatId || frame[0] == FormatId.FORMAT_ID_21.formatId) {
			expiryStartIndex = 7;
		} else if (frame[0] == FormatId.FORMAT_ID_7.formatId || frame[0] == FormatId.FORMAT_ID_18.formatId || frame[0] == FormatId.FORMAT_ID_22.formatId) {
			expiryStartIndex = 6;
		} else {
			return null;
		}

		// two BCD digits per byte
		String tempExpiryData = new String();
		for (int i = 0; i < expiryLength / 2; i++) {
			tempExpiryData += (char) (((frame[expiryStartIndex + i] & 0xF0) >> 4) + '0');
			tempExpiryData += (char) ((frame[expiryStartIndex + i] & 0xF) + '0');
		}

		return tempExpiryData;
	}

	/**
	 * In every listed format the block ends just before the checksum char, e.g. format 22 reads 64
	 * bytes from index 44 up to index 107, and its length 109 puts the checksum at 108.
	 */
	static String getEncryptedData(char[] frame) {
		int dataStartIndex = -1;
		int dataLength = -1;

		if (frame[0] == FormatId.FORMAT_ID_7.formatId) {
			dataStartIndex = 44;
			dataLength = 40;
		} else if (frame[0] == FormatId.FORMAT_ID_10.formatId) {
			dataStartIndex = 45;
			dataLength = 40;
		} else if (frame[0] == FormatId.FORMAT_ID_18.formatId) {
			dataStartIndex = 44;
			dataLength = 24;
		} else if (frame[0] == FormatId.FORMAT_ID_21.formatId) {
			dataStartIndex = 45;
			dataLength = 24;
		} else if (frame[0] == FormatId.FORMAT_ID_22.formatId) {
			dataStartIndex = 44;
			dataLength = 64;
		} else {
			return null;
		}

		// A frame too short for the block gives null; otherwise the result is twice dataLength hex
		// chars.
		if (dataStartIndex + dataLength > frame.length) {
			return null;
		}

		byte[] tempData = new byte[dataLength];
		for (int i = dataStartIndex; i < dataStartIndex + dataLength; i++) {
			tempData[i - dataStartIndex] = (byte) frame[i];
		}

		return bytesToHex(tempData);
	}
	
	/**
	 * Formats the id in decimal, padded to two digits, e.g. 0x07 gives "07", 0x0A gives "10" and
	 * 0xF1 gives "241".
	 */
	static String formatFormatId(char[] frame) {
		return String.format("%02d", (int) frame[0]);
	}
	
	/**
	 * Each entry pairs a leading id with the total frame length, and extractFrame compares the
	 * checksum at index length - 1.
	 */
	static enum FormatId {
		FORMAT_ID_KSN(0xF1, 12),
		FORMAT_ID_KSN_WITH_FIRM_VER(0xF2, 15),
		FORMAT_ID_SET_FID(0x01, 3),
		FORMAT_ID_7(0x07, 85),
		FORMAT_ID_10(0x0A, 86),
		FORMAT_ID_18(0x12, 69),
		FORMAT_ID_21(0x15, 70),
		FORMAT_ID_22(0x16, 109);
		
		FormatId(int formatId, int length) {
			this.formatId = formatId;
			this.length = length;
		}

		final int getFormatId() {
			return formatId;
		}
		
		final int getLength() {
			return length;
		}

		/**
		 * Returns 109 for the entries above, the length of FORMAT_ID_22.
		 */
		static int maxLength() {
			int l = 0;
			for (FormatId formatId : FormatId.values()) {
				if (l < formatId.length) l = formatId.length;
			}
			return l;
		}

		private final int formatId;
		private final int length;
	}
}
