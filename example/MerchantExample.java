/*
 * Runs one merchant session from start to end on Robolectric's application Context and main
 * looper. A SwiperDevice is plugged into the jack and primed before each swiper request. Its
 * answers reach `swiped` through SwipeListener, and runUntil polls that field. The decoded card is
 * packed with packEncTrackData and used for a login, a sale, a signature upload, a
 * last-transaction query and a password change against a GatewayServer on this machine. Each
 * gateway step goes through call(), which waits only when the request actually started.
 */
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.bbpos.swiper.SwiperController;
import com.bbpos.swiper.SwiperController.DecodeResult;

import gateway.GatewayServer;

import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dravator.sdk.Controller.Constants;
import org.dravator.sdk.MSwiperController;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import swiper.SwiperDevice;

/**
 * One merchant's use of the SDK, as an app would make it: read the swiper, swipe a card, sell,
 * sign, check the last transaction and change the password. Robolectric plays the Android host:
 * it gives the Context and the main looper, which this class runs until each answer is in.
 * Run: mvn -B test -Dtest=MerchantExample
 */
@RunWith(RobolectricTestRunner.class)
public class MerchantExample {

	private static final String MERCHANT = "M1001";
	private static final String PASSWORD = "shop4321";

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Holds the swiper listener's latest result: a one-element array with the KSN, or seven values
	 * in decode-callback order (format id, KSN, enc tracks, clear track 1, masked PAN, expiry,
	 * holder). A null means no answer yet, so it must be reset before each new swiper request.
	 */
	private String[] swiped;

	@Test
	public void merchantDay() throws Exception {
		// The swiper stand-in in the jack, with a card to give when the app asks for a swipe.
		SwiperDevice device = SwiperDevice.install();
		// The jack has to show a device before the controller is built, or the controller would
		// see no swiper.
		SwiperDevice.plug(context, true);
		SwiperController swiper = new SwiperController(context, new SwipeListener());

		// The answer is queued before the request, and the device plays it back when getSwiperKsn
		// sends its query.
		device.answerKsn("FFFF9876543210E00001");
		swiper.getSwiperKsn();
		runUntil(() -> swiped != null);
		System.out.println("KSN: " + swiped[0]);

		// Clears the KSN result; otherwise runUntil would return at once on the old value.
		swiped = null;
		device.answerCard(10, "4761739001010119", "2912", "ASHA K/MS^2912101000000000", "FFFF9876543210E00002",
				"8F2A41C09D3377E01B5C6A2F90DE4471A0B3C5D7E9F1022446688AACCEE1133557799BBDDFF02468");
		swiper.startSwiper();
		runUntil(() -> swiped != null);
		// Takes format id, enc tracks and clear track 1. For format 10 the result is "$10" + track
		// 1 + "$" + the Base64 of the hex bytes.
		String packed = SwiperController.packEncTrackData(swiped[0], swiped[2], swiped[3]);
		System.out.println("Card: " + swiped[4] + ", expires " + swiped[5] + ", holder " + swiped[6]);
		System.out.println("Packed track data: " + packed);

		// The gateway stand-in on this machine.
		GatewayServer gateway = GatewayServer.start(0);
		Constants.baseURL = gateway.baseURL();
		MSwiperController sdk = new MSwiperController(context);
		// The masked PAN keeps its first and last digits (for example 476173XXXXXX0119), so the
		// substrings below still give real first-four and last-four digits.
		String pan = swiped[4];

		print("Login", call(h -> sdk.userAuthentication(h, MERCHANT, PASSWORD)));
		String[] sale = call(h -> sdk.processCreditSale(h, MERCHANT, PASSWORD, "SN-0042", "BILL-7", swiped[6],
				pan.substring(pan.length() - 4), swiped[5], "", packed, 125.50, "9800000000", "asha@example.com",
				"two mugs", pan.substring(0, 4)));
		print("Card sale", sale);

		// A 300x60 bitmap with one blue stroke serves as the customer's signature.
		Bitmap signature = Bitmap.createBitmap(300, 60, Bitmap.Config.ARGB_8888);
		Paint ink = new Paint();
		ink.setColor(Color.BLUE);
		ink.setStrokeWidth(3);
		new Canvas(signature).drawLine(10, 40, 290, 20, ink);
		// The signature must name the sale it belongs to, so auth code, RRNO, receipt date and
		// STAN are copied from the sale's XML answer.
		print("Signature", call(h -> sdk.processSignature(h, MERCHANT, PASSWORD, tag(sale[1], "AuthCode"),
				tag(sale[1], "RRNO"), tag(sale[1], "ReceiptDate"), "125.5", pan.substring(pan.length() - 4),
				tag(sale[1], "stanId"), signature)));
		print("Last transaction", call(h -> sdk.getLastTrxStatus(h, MERCHANT, PASSWORD)));
		// After this call only "shop9876" logs in; a fresh gateway is started on each run, so the
		// constant still works next time.
		print("Change password", call(h -> sdk.changeUserPassword(h, MERCHANT, PASSWORD, "shop9876")));
		gateway.stop();
		swiper.deleteSwiper();
	}

	/** Starts a gateway call and runs the main looper until its answer reaches the handler. */
	private String[] call(Function<Handler, String[]> request) throws InterruptedException {
		// A one-element array, because the anonymous Handler can only write into an effectively
		// final local.
		String[][] answer = new String[1][];
		// Bound to the main looper, so handleMessage runs only while runUntil idles that looper.
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				answer[0] = msg.getData().getStringArray("HttpResponse");
			}
		};
		String[] started = request.apply(handler);
		// A refused call returns its error pair straight away and sends no message, so waiting
		// would only end in "no answer".
		if (!"success".equals(started[0])) {
			return started;
		}
		runUntil(() -> answer[0] != null);
		return answer[0];
	}

	private static void runUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
		// Up to 3000 rounds of 10 ms, about 30 seconds plus the time spent idling.
		for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// Checked once more after the loop, so an answer that arrived in the last round still
		// counts.
		if (!done.getAsBoolean()) {
			throw new IllegalStateException("no answer");
		}
	}

	private static void print(String step, String[] result) {
		// Prints only the status and the first payload; login errors carry two more empty elements
		// that are not shown.
		System.out.println(step + ": " + result[0] + " " + result[1]);
	}

	private static String tag(String xml, String tag) {
		// The non-greedy group takes the first element of that name only; a missing element gives
		// "" rather than an error.
		Matcher m = Pattern.compile("<" + tag + ">(.*?)</" + tag + ">").matcher(xml);
		return m.find() ? m.group(1) : "";
	}

	/**
	 * Only the KSN and decode callbacks set `swiped`. Errors, timeouts and a missing device are
	 * just printed, so the waiting runUntil ends in "no answer".
	 */
	private class SwipeListener implements SwiperController.SwiperStateChangedListener {
		public void onGetKsnCompleted(String ksn) { swiped = new String[] { ksn }; }
		public void onDecodeCompleted(String formatID, String ksn, String encTracks, String clearTrack1, String maskedPAN,
				String expiryDate, String cardHolderName) {
			swiped = new String[] { formatID, ksn, encTracks, clearTrack1, maskedPAN, expiryDate, cardHolderName };
		}
		public void onDecodeError(DecodeResult decodeResult) { System.out.println("Swipe failed: " + decodeResult); }
		public void onError(String errorMessage) { System.out.println("Swiper error: " + errorMessage); }
		public void onTimeout() { System.out.println("No card swiped"); }
		public void onNoDeviceDetected() { System.out.println("No swiper in the jack"); }
		public void onWaitingForCardSwipe() { System.out.println("Swipe the card now"); }
		public void onWaitingForDevice() { }
		public void onDevicePlugged() { }
		public void onDeviceUnplugged() { }
		public void onInterrupted() { }
		public void onCardSwipeDetected() { }
		public void onDecodingStart() { }
		public void onSwiperHere(boolean result) { }
	}
}
