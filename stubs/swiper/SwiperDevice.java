/*
 * Stand-in for the audio-jack card swiper, a device that can't be had here. It plugs into the
 * jack (the sticky headset-plug broadcast) and answers through the microphone as Robolectric's
 * AudioRecord source: each new recording hears quiet for about 1.5 s, while the reader settles
 * and calibrates, then the queued frame once, F2F coded at 4000 bit/s, then quiet. Samples come
 * at the real rate of 44100 a second. It does not decode what the phone plays.
 */
package swiper;

import android.content.Context;
import android.content.Intent;
import android.media.AudioRecord;

import org.robolectric.shadows.ShadowAudioRecord;

public class SwiperDevice {

	private static final int SAMPLE_RATE = 44100;
	private static final int BIT_RATE = 4000;
	private static final int QUIET_SAMPLES = SAMPLE_RATE * 3 / 2;
	private static final short LEVEL = 16000;

	private char[] queued;
	private AudioRecord record;
	private short[] signal = new short[0];
	private long position;
	private long startNanos;
	private final ShadowAudioRecord.AudioRecordSource microphone = new ShadowAudioRecord.AudioRecordSource() {
		@Override
		public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
			return read(buffer, offset, size);
		}
	};

	/** Installs the swiper as the microphone's source. */
	public static SwiperDevice install() {
		SwiperDevice device = new SwiperDevice();
		ShadowAudioRecord.setSourceProvider(device::source);
		return device;
	}

	/** Plugs the swiper in (state 1, microphone 1) or pulls it out (state 0). */
	public static void plug(Context context, boolean in) {
		Intent intent = new Intent(Intent.ACTION_HEADSET_PLUG);
		intent.putExtra("state", in ? 1 : 0);
		intent.putExtra("microphone", in ? 1 : 0);
		context.sendStickyBroadcast(intent);
	}

	/** Queues chars exactly as given, for the next recording. */
	public synchronized void answerRaw(char... chars) {
		queued = chars;
	}

	/** A KSN answer: 0xF1 and the ten KSN bytes. */
	public void answerKsn(String ksnHex) {
		answerRaw(withChecksum(concat(new char[] { 0xF1 }, hex(ksnHex))));
	}

	/** A KSN answer with the firmware version after it (0xF2). */
	public void answerKsn(String ksnHex, int major, int minor, int patch) {
		answerRaw(withChecksum(concat(new char[] { 0xF2 }, hex(ksnHex), new char[] { (char) major, (char) minor, (char) patch })));
	}

	/**
	 * A swiped card in one of the formats 7, 10, 18, 21 and 22: the PAN's length, its first
	 * digits and last four digits, the expiry YYMM and the 26-char track-1 field, the KSN and the
	 * encrypted block (zero-filled to the format's length), then the checksum.
	 */
	public void answerCard(int formatId, String pan, String expiry, String track1, String ksnHex, String encHex) {
		boolean sixDigits = formatId == 10 || formatId == 21;
		int length = formatId == 7 ? 85 : formatId == 10 ? 86 : formatId == 18 ? 69 : formatId == 21 ? 70 : 109;
		char[] head = concat(new char[] { (char) formatId, (char) pan.length() },
				hex(pan.substring(0, sixDigits ? 6 : 4)), hex(pan.substring(pan.length() - 4)), hex(expiry),
				track1.toCharArray(), hex(ksnHex));
		char[] enc = new char[length - 1 - head.length];
		char[] given = hex(encHex);
		System.arraycopy(given, 0, enc, 0, Math.min(given.length, enc.length));
		answerRaw(withChecksum(concat(head, enc)));
	}

	private static char[] hex(String digits) {
		char[] bytes = new char[digits.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (char) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	private static char[] concat(char[]... parts) {
		StringBuilder all = new StringBuilder();
		for (char[] part : parts) {
			all.append(part);
		}
		return all.toString().toCharArray();
	}

	private static char[] withChecksum(char[] frame) {
		char sum = 0;
		for (char c : frame) {
			sum ^= c;
		}
		return concat(frame, new char[] { sum });
	}

	/** Each new recording starts from quiet and takes the queued frame. */
	private synchronized ShadowAudioRecord.AudioRecordSource source(AudioRecord current) {
		if (current != record) {
			record = current;
			signal = queued == null ? new short[0] : f2f(queued);
			queued = null;
			position = 0;
			startNanos = System.nanoTime();
		}
		return microphone;
	}

	private int read(short[] buffer, int offset, int size) {
		long start;
		synchronized (this) {
			start = position;
			position += size;
		}
		for (int i = 0; i < size; i++) {
			long n = start + i - QUIET_SAMPLES;
			buffer[offset + i] = n >= 0 && n < signal.length ? signal[(int) n] : 0;
		}
		long due = startNanos + (start + size) * 1_000_000_000L / SAMPLE_RATE;
		long wait = due - System.nanoTime();
		if (wait > 0) {
			try {
				Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		return size;
	}

	/**
	 * 20 leading 0 bits, each char as a 1 start bit and 8 data bits least significant first, 20
	 * trailing 0 bits. Every bit cell begins with a change of level; a 1 changes again mid-cell.
	 */
	private static short[] f2f(char[] chars) {
		StringBuilder bits = new StringBuilder("00000000000000000000");
		for (char c : chars) {
			bits.append('1');
			for (int b = 0; b < 8; b++) {
				bits.append((c >> b) & 1);
			}
		}
		bits.append("00000000000000000000");
		double cell = (double) SAMPLE_RATE / BIT_RATE;
		short[] samples = new short[(int) Math.round(bits.length() * cell)];
		short level = LEVEL;
		for (int i = 0; i < bits.length(); i++) {
			int begin = (int) Math.round(i * cell);
			int mid = (int) Math.round((i + 0.5) * cell);
			int end = (int) Math.round((i + 1) * cell);
			level = (short) -level;
			java.util.Arrays.fill(samples, begin, mid, level);
			if (bits.charAt(i) == '1') {
				level = (short) -level;
			}
			java.util.Arrays.fill(samples, mid, end, level);
		}
		return samples;
	}
}
