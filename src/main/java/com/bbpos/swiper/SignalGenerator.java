package com.bbpos.swiper;

/**
 * Builds the signals the phone plays to the swiper: 8-bit unsigned stereo PCM at 44100 Hz, as the
 * reader's AudioTracks are built. A carrier tone powers the swiper; a command follows it as FSK
 * at 1000 bit/s, each byte a 0 start bit, 8 data bits least significant first and a 1 stop bit.
 */
final class SignalGenerator {

	enum SwiperCommand { GET_KSN, IS_SWIPER_HERE, GET_FIRMWARE_VERSION, SET_FORMAT_ID, ENABLE_SWIPE }

	enum ToneType { SWIPE, STOP_FSK }

	private static final int SAMPLE_RATE = 44100;
	private static final int BIT_RATE = 1000;
	/** The carrier and the 1 bits: 10 samples a period, so whole buffers loop cleanly. */
	private static final double MARK_HZ = 4410.0;
	private static final double SPACE_HZ = 2205.0;
	private static final double COMMAND_SECONDS = 0.64;
	private static final double SWIPE_SECONDS = 0.1;
	private static final double STOP_SECONDS = 0.05;
	private static final int QUERY = 0x51;
	private static final int SET_FORMAT = 0x46;
	private static final int STOP = 0x53;

	/** The swiper draws its power from the output, so it needs the stream at full volume. */
	static int scaleVolume(int streamMaxVolume) {
		return streamMaxVolume;
	}

	/** Exactly preambleSeconds + commandSeconds long. */
	static byte[] querySignal(double preambleSeconds, double commandSeconds) {
		return compose(frames(preambleSeconds + commandSeconds), frames(preambleSeconds), QUERY);
	}

	static byte[] formatIdSignal(int formatId, double preambleSeconds) {
		return compose(frames(preambleSeconds + COMMAND_SECONDS), frames(preambleSeconds), SET_FORMAT, formatId);
	}

	/** The carrier alone, a short buffer that the tone player repeats. */
	static byte[] swipeSignal() {
		return compose(frames(SWIPE_SECONDS), frames(SWIPE_SECONDS));
	}

	static byte[] stopSignal() {
		return compose(frames(STOP_SECONDS), 0, STOP);
	}

	private static int frames(double seconds) {
		return (int) Math.round(seconds * SAMPLE_RATE);
	}

	/** Carrier for the first commandStart frames, then the FSK-coded bytes, then carrier. */
	private static byte[] compose(int totalFrames, int commandStart, int... code) {
		byte[] signal = new byte[totalFrames * 2];
		double phase = 0;
		for (int n = 0; n < totalFrames; n++) {
			double hz = MARK_HZ;
			int bit = (int) ((long) (n - commandStart) * BIT_RATE / SAMPLE_RATE);
			if (n >= commandStart && bit < code.length * 10) {
				int cell = bit % 10;
				boolean one = cell == 9 || (cell > 0 && ((code[bit / 10] >> (cell - 1)) & 1) == 1);
				hz = one ? MARK_HZ : SPACE_HZ;
			}
			phase += 2 * Math.PI * hz / SAMPLE_RATE;
			byte level = (byte) (128 + Math.round(127 * Math.sin(phase)));
			signal[2 * n] = level;
			signal[2 * n + 1] = level;
		}
		return signal;
	}
}
