package com.bbpos.swiper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.bbpos.swiper.SwiperController.DecodeResult;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import swiper.SwiperDevice;

@RunWith(RobolectricTestRunner.class)
public class SwiperJobsTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final List<String> events = new ArrayList<>();
	private SwiperDevice device;
	private SwiperController swiper;

	@Before
	public void plugSwiperIn() {
		device = SwiperDevice.install();
		SwiperDevice.plug(context, true);
		swiper = new SwiperController(context, new Recorder());
	}

	/** Runs the main looper until an event starting with prefix arrives; returns it. */
	private String await(String prefix) throws InterruptedException {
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

	@Test
	public void getSwiperKsn() throws Exception {
		device.answerKsn("fffF9876543210e00001");
		swiper.getSwiperKsn();
		assertEquals("ksn FFFF9876543210E00001", await("ksn"));
	}

	@Test
	public void startSwiper() throws Exception {
		device.answerCard(10, "4761739001010119", "2912", "ASHA K/MS^2912101000000000", "FFFF9876543210E00002", "00112233445566778899AABBCCDDEEFF00112233445566778899AABBCCDDEEFF0011223344556677");
		swiper.startSwiper();
		System.out.println(await("decoded"));
		System.out.println(events);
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
