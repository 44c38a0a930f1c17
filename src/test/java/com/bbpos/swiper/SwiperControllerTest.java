/*
 * Exercises SwiperController under Robolectric against a SwiperDevice installed fresh for each
 * test. The device is primed with an answer (a KSN with optional version numbers, a card, or raw
 * chars) before the controller's request. Recorder turns every callback into a keyword string in
 * `events`, and await polls that list while idling the main looper. The tests cover KSN reads,
 * presence checks, firmware version, card decoding and packing, decode errors, timeout, stop,
 * delete and collection, jack events, setting ranges and packEncTrackData.
 */
package com.bbpos.swiper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.bbpos.swiper.SwiperController.DecodeResult;
import com.bbpos.swiper.SwiperController.SwiperControllerState;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import swiper.SwiperDevice;

@RunWith(RobolectricTestRunner.class)
public class SwiperControllerTest {

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * One string per callback, in arrival order, each starting with a keyword; decode results are
	 * joined with "|" so tests can split them back.
	 */
	private final List<String> events = new ArrayList<>();
	private SwiperDevice device;
	private SwiperController swiper;

	/**
	 * The device is plugged in before the controller is built, so every test starts with a swiper
	 * present.
	 */
	@Before
	public void plugSwiperIn() {
		device = SwiperDevice.install();
		SwiperDevice.plug(context, true);
		swiper = new SwiperController(context, new Recorder());
	}

	/** Runs the main looper until an event starting with prefix arrives; returns it. */
	private String await(String prefix) throws InterruptedException {
		// Up to 2000 rounds of 10 ms. It scans the whole list, so an older matching event would
		// satisfy it; that is why tests clear `events` between requests.
		for (int i = 0; i < 2000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			for (String e : events) {
				if (e.startsWith(prefix)) {
					return e;
				}
			}
			Thread.sleep(10);
		}
		throw new AssertionError("no " + prefix + " in " + events);
	}

	private void unplug() {
		SwiperDevice.plug(context, false);
		// Idling delivers the plug broadcast to the controller before the next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void chargeUpSwiper_waitsForTheDeviceOrReportsNone() {
		// With a device in the jack, chargeUpSwiper only reports waiting and stays in
		// STATE_WAITING_FOR_DEVICE.
		swiper.chargeUpSwiper();
		assertEquals(List.of("waiting"), events);
		assertEquals(SwiperControllerState.STATE_WAITING_FOR_DEVICE, swiper.getSwiperState());

		// A second controller is built while the jack is still full; after the unplug its
		// charge-up reports waiting, then no device, and falls back to idle.
		SwiperController other = new SwiperController(context, new Recorder());
		unplug();
		events.clear();
		other.chargeUpSwiper();
		assertEquals(List.of("waiting", "nodevice"), events);
		assertEquals(SwiperControllerState.STATE_IDLE, other.getSwiperState());
	}

	@Test
	public void getSwiperKsn_readsEachSwipersKsn() throws Exception {
		// The KSN comes back upper-cased, whatever case the device used.
		device.answerKsn("fffF9876543210e00001");
		swiper.getSwiperKsn();
		assertEquals("ksn FFFF9876543210E00001", await("ksn"));
		events.clear();
		// The extra numbers are version parts; they do not change the KSN that is reported.
		device.answerKsn("0123456789ABCDEF0042", 2, 11, 4);
		swiper.getSwiperKsn();
		assertEquals("ksn 0123456789ABCDEF0042", await("ksn"));
		assertEquals(SwiperControllerState.STATE_IDLE, swiper.getSwiperState());
	}

	@Test
	public void isSwiperHere_trueWhenItAnswersFalseWhenSilent() throws Exception {
		device.answerKsn("FFFF9876543210E00001");
		swiper.isSwiperHere();
		assertEquals("here true", await("here"));
		events.clear();
		// The answer queued above is used up by the first query, so this one hears nothing and
		// reports false.
		swiper.isSwiperHere();
		assertEquals("here false", await("here"));
	}

	@Test
	public void getSwiperFirmwareVersion_returnsTheVersionAtOnce() throws Exception {
		// The version string joins the three numbers with dots and is returned synchronously; idle
		// flushes anything posted meanwhile.
		device.answerKsn("FFFF9876543210E00001", 2, 11, 4);
		assertEquals("2.11.4", swiper.getSwiperFirmwareVersion());
		shadowOf(Looper.getMainLooper()).idle();
		device.answerKsn("FFFF9876543210E00001", 3, 0, 17);
		assertEquals("3.0.17", swiper.getSwiperFirmwareVersion());
		shadowOf(Looper.getMainLooper()).idle();
		unplug();
		// With the jack empty, the result is an empty string.
		assertEquals("", swiper.getSwiperFirmwareVersion());
	}

	@Test
	public void startSwiper_decodesEachCardForPackEncTrackData() throws Exception {
		String enc = "00112233445566778899AABBCCDDEEFF00112233445566778899AABBCCDDEEFF0011223344556677";
		device.answerCard(10, "4761739001010119", "2912", "ASHA K/MS^2912101000000000", "FFFF9876543210E00002", enc);
		swiper.startSwiper();
		String[] card = await("decoded").split("\\|");
		// The event at index 1 must be waitingswipe.
		assertEquals("waitingswipe", events.get(1));
		// Either the swipe-detected or the decoding-start event is accepted, not both required.
		assertTrue(events.contains("swipe") || events.contains("decoding"));
		// For format 10: the enc tracks come back lower-case, the 16-digit PAN is masked to first
		// six plus last four, and the holder is track 1 up to "^".
		assertEquals(List.of("decoded", "10", "FFFF9876543210E00002", enc.toLowerCase(), "ASHA K/MS^2912101000000000",
				"476173XXXXXX0119", "2912", "ASHA K/MS"), List.of(card));
		// Format 10 packs as "$10" + clear track 1 + "$" + the Base64 of the decoded hex bytes.
		assertEquals("$10ASHA K/MS^2912101000000000$" + Base64.getEncoder().encodeToString(HexFormat.of().parseHex(enc)),
				SwiperController.packEncTrackData(card[1], card[3], card[4]));

		events.clear();
		device.answerCard(22, "5500001234565678", "3105", "RAVI PRASAD^31051010000000", "0000111122223333AAAA", "C0FFEE");
		swiper.startSwiper();
		card = await("decoded").split("\\|");
		// Format 22 pads the 3 enc bytes with 61 zero bytes to 64, masks all but the first four
		// and last four digits, and reports all of track 1 as the holder.
		assertEquals(List.of("decoded", "22", "0000111122223333AAAA", "c0ffee" + "00".repeat(61), "RAVI PRASAD^31051010000000",
				"5500XXXXXXXX5678", "3105", "RAVI PRASAD^31051010000000"), List.of(card));
	}

	@Test
	public void cardFormatWithoutTrack1_givesAnEmptyClearTrack() throws Exception {
		device.answerCard(18, "601100998877", "2704", "NO TRACK ONE^2704000000000", "ABCDEF0123456789ABCD", "0102");
		swiper.startSwiper();
		String[] card = await("decoded").split("\\|", -1);
		// Format 18 gives no clear track, pads the 2 enc bytes to 24, and keeps four digits at
		// each end of the 12-digit PAN.
		assertEquals(List.of("decoded", "18", "ABCDEF0123456789ABCD", "0102" + "00".repeat(22), "", "6011XXXX8877", "2704",
				"NO TRACK ONE^2704000000000"), List.of(card));
		// An empty clear track leaves nothing between the two "$" signs.
		assertEquals("$18$" + Base64.getEncoder().encodeToString(HexFormat.of().parseHex(card[3])),
				SwiperController.packEncTrackData(card[1], card[3], card[4]));
	}

	@Test
	public void decodeErrors_statusCharsAndBadChecksum() throws Exception {
		device.answerRaw((char) 0xFF);
		swiper.startSwiper();
		assertEquals("decodeerror DECODE_SWIPE_FAIL", await("decodeerror"));
		events.clear();
		device.answerRaw((char) 0xFC);
		swiper.startSwiper();
		assertEquals("decodeerror DECODE_CARD_NOT_SUPPORTED", await("decodeerror"));
		events.clear();
		// An 86-char frame whose other chars XOR to 0x0A ^ 0x10 = 0x1A, so the final 0x55 fails
		// the checksum.
		char[] card = new char[86];
		card[0] = 0x0A;
		card[1] = 16;
		card[85] = 0x55;
		device.answerRaw(card);
		swiper.startSwiper();
		assertEquals("decodeerror DECODE_CRC_ERROR", await("decodeerror"));
		events.clear();
		// No answer is queued, so the KSN request ends in onError.
		swiper.getSwiperKsn();
		assertEquals("error Failed to get KSN", await("error"));
	}

	@Test
	public void startSwiper_timesOutWhenNoCardIsSwiped() throws Exception {
		// One second with no card ends the swipe with onTimeout and returns the controller to
		// idle.
		swiper.setSwipeTimeout(1.0);
		swiper.startSwiper();
		await("timeout");
		assertEquals(SwiperControllerState.STATE_IDLE, swiper.getSwiperState());
	}

	@Test
	public void stopSwiper_interruptsARunningSwipe() throws Exception {
		// -1 is an accepted value, and the swipe then stays open until it is stopped.
		swiper.setSwipeTimeout(-1);
		swiper.startSwiper();
		await("waitingswipe");
		swiper.stopSwiper();
		// The state is idle as soon as stopSwiper returns; onInterrupted only arrives once the
		// looper runs.
		assertEquals(SwiperControllerState.STATE_IDLE, swiper.getSwiperState());
		await("interrupted");
	}

	@Test
	public void deleteSwiper_endsTheSwipeAndStopsListeningToTheJack() throws Exception {
		// Detection is turned on so that a still-registered jack receiver would record
		// "unplugged".
		swiper.setDetectDeviceChange(true);
		swiper.setSwipeTimeout(-1);
		swiper.startSwiper();
		await("waitingswipe");
		swiper.deleteSwiper();
		await("interrupted");
		unplug();
		assertTrue(events.toString(), !events.contains("unplugged"));
	}

	@Test
	public void deletedAndDroppedSwiper_itsLastStateIsDropped() throws Exception {
		swiper.setSwipeTimeout(-1);
		swiper.startSwiper();
		await("waitingswipe");
		swiper.deleteSwiper();
		WeakReference<SwiperController> dropped = new WeakReference<>(swiper);
		swiper = null;
		// Up to 100 GC rounds. Once the controller is collected, idling the looper must not
		// deliver the interrupted callback that deleteSwiper would have posted.
		for (int i = 0; i < 100 && dropped.get() != null; i++) {
			System.gc();
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(dropped.get() == null && !events.contains("interrupted"));
	}

	@Test
	public void meanPower_countsOnlyTheSamplesRead() {
		// Only the first 2 samples count: (2² + (-2)²) / 2 = 4; the 900s are ignored.
		assertEquals(4.0, SwiperCore.meanPower(new double[] { 2, -2, 900, 900 }, 2), 0);
	}

	@Test
	public void deviceChanges_reportPlugAndUnplug() {
		swiper.setDetectDeviceChange(true);
		assertTrue(swiper.isDevicePresent());
		unplug();
		assertEquals(List.of("unplugged"), events);
		assertTrue(!swiper.isDevicePresent());
		SwiperDevice.plug(context, true);
		// A second plug with the device already present adds no second "plugged" event.
		SwiperDevice.plug(context, true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("unplugged", "plugged"), events);
		assertTrue(swiper.isDevicePresent());
		swiper.setDetectDeviceChange(false);
		// With detection off, the unplug adds nothing to the list.
		unplug();
		assertEquals(List.of("unplugged", "plugged"), events);
	}

	@Test
	public void settingsAndStateChecks() {
		assertEquals(0.6, swiper.getKsnChargeUpTime(), 0);
		assertEquals(120.0, swiper.getSwipeTimeout(), 0);
		assertTrue(swiper.isFskRequired());
		assertEquals("3.7.2", SwiperController.getSwiperAPIVersion());
		// A charge-up time of 0 and a swipe timeout of -0.5 are accepted and stored.
		swiper.setKsnChargeUpTime(0);
		swiper.setSwipeTimeout(-0.5);
		assertEquals(-0.5, swiper.getSwipeTimeout(), 0);
		// Negative charge-up times are rejected, and so are swipe timeouts of 0 and -1.5; -0.5 and
		// -1 are accepted.
		for (Runnable bad : new Runnable[] { () -> swiper.setKsnChargeUpTime(-0.1), () -> swiper.setChargeUpTime(-1),
				() -> swiper.setSwipeTimeout(0), () -> swiper.setSwipeTimeout(-1.5) }) {
			assertThrows(IllegalArgumentException.class, bad::run);
		}
		// stopSwiper needs a running swipe. While charge-up waits for a device, charge-up,
		// presence and version calls all throw.
		assertThrows(IllegalStateException.class, swiper::stopSwiper);
		swiper.chargeUpSwiper();
		assertThrows(IllegalStateException.class, swiper::chargeUpSwiper);
		assertThrows(IllegalStateException.class, swiper::isSwiperHere);
		assertThrows(IllegalStateException.class, swiper::getSwiperFirmwareVersion);
	}

	@Test
	public void packEncTrackData_formatOneKeepsHexOthersBase64() {
		// Format "01" keeps the hex and drops the clear track; "2" is padded to "02", and hex 0A0B
		// becomes Base64 "Cgs=".
		assertEquals("$01$0A0B", SwiperController.packEncTrackData("01", "0A0B", "ignored"));
		assertEquals("$02ABC$Cgs=", SwiperController.packEncTrackData("2", "0A0B", "ABC"));
	}

	private class Recorder implements SwiperController.SwiperStateChangedListener {
		public void onWaitingForDevice() { events.add("waiting"); }
		public void onDevicePlugged() { events.add("plugged"); }
		public void onDeviceUnplugged() { events.add("unplugged"); }
		public void onInterrupted() { events.add("interrupted"); }
		public void onTimeout() { events.add("timeout"); }
		public void onError(String errorMessage) { events.add("error " + errorMessage); }
		public void onNoDeviceDetected() { events.add("nodevice"); }
		public void onCardSwipeDetected() { events.add("swipe"); }
		public void onWaitingForCardSwipe() { events.add("waitingswipe"); }
		public void onDecodingStart() { events.add("decoding"); }
		public void onDecodeCompleted(String formatID, String ksn, String encTracks, String clearTrack1, String maskedPAN, String expiryDate, String cardHolderName) {
			events.add(String.join("|", "decoded", formatID, ksn, encTracks, clearTrack1, maskedPAN, expiryDate, cardHolderName));
		}
		public void onDecodeError(DecodeResult decodeResult) { events.add("decodeerror " + decodeResult); }
		public void onGetKsnCompleted(String ksn) { events.add("ksn " + ksn); }
		public void onSwiperHere(boolean result) { events.add("here " + result); }
	}
}
