/*
 * Exercises MSwiperController against a GatewayServer started on a free port for each test, with
 * Constants.baseURL pointed at it. Every SDK call returns at once: {"success", ""} when the
 * request started, or an error pair when input checks refuse it. The gateway's answer then arrives
 * as a Message whose "HttpResponse" string array await collects by idling the main looper. Answers
 * are a status plus an XML body, read with tag. The tests cover login, password change, sales and
 * STAN numbering, signature upload, last-transaction lookup, declines, input checks, gateway
 * errors and cancelling an HttpLoader.
 */
package org.dravator.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.bbpos.swiper.SwiperController;

import gateway.GatewayServer;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dravator.sdk.Controller.Constants;
import org.dravator.sdk.network.HttpLoader;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class MSwiperControllerTest {

	/**
	 * What a call returns when its request has been sent and the real answer is still to come on
	 * the handler.
	 */
	private static final String[] STARTED = { "success", "" };
	/**
	 * A yyMM expiry about 400 days ahead, computed when the class loads, so sales are not declined
	 * as expired.
	 */
	private static final String FUTURE = new SimpleDateFormat("yyMM").format(new Date(System.currentTimeMillis() + 400L * 24 * 3600 * 1000));

	private GatewayServer gateway;
	private MSwiperController sdk;

	/**
	 * A new gateway for each test means first-login flags, STAN numbers, passwords and last
	 * transactions all start over.
	 */
	@Before
	public void startGateway() throws Exception {
		gateway = GatewayServer.start(0);
		// The SDK builds every request URL from this static, so it must point at this test's port
		// before any call.
		Constants.baseURL = gateway.baseURL();
		sdk = new MSwiperController(RuntimeEnvironment.getApplication());
	}

	@After
	public void stopGateway() {
		gateway.stop();
	}

	/** Runs a call as an app does and waits on the main looper for the handler's result. */
	static String[] await(Function<Handler, String[]> call) throws InterruptedException {
		// A one-element array, so the anonymous Handler can store the answer in a local.
		String[][] result = new String[1][];
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				result[0] = msg.getData().getStringArray("HttpResponse");
			}
		};
		// Fails right away on a call refused up front; refused calls are checked directly in
		// inputChecks instead.
		assertArrayEquals(STARTED, call.apply(handler));
		// Up to 3000 rounds of 10 ms while the main looper delivers the handler's message.
		for (int i = 0; i < 3000 && result[0] == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertNotNull("no answer on the handler", result[0]);
		return result[0];
	}

	private String[] sale(String merchant, String password, String name, String expiry, String encTracks, double amount) throws Exception {
		// Packs format 10 data with a track 1 made from the card number, "^" and the name plus two
		// spaces; the sale sends last four "0119" and first four "4761".
		String packed = SwiperController.packEncTrackData("10", encTracks, "4761739001010119^" + name + "  ");
		return await(h -> sdk.processCreditSale(h, merchant, password, "SN-01", "BILL-7", name, "0119",
				expiry, "", packed, amount, "9800000000", "buyer@shop.com", "two mugs", "4761"));
	}

	private static String tag(String xml, String tag) {
		Matcher m = Pattern.compile("<" + tag + ">(.*?)</" + tag + ">").matcher(xml);
		// Unlike the example's helper, a missing element fails the test rather than giving "".
		assertTrue(tag + " in " + xml, m.find());
		return m.group(1);
	}

	@Test
	public void userAuthentication_logsInAndTellsWhetherItIsTheFirstTime() throws Exception {
		// Login also stores the Wi-Fi MAC in Constants.mImei; "02:00:00:00:00:00" is what the
		// Robolectric Wi-Fi manager reports here.
		String[] first = await(h -> sdk.userAuthentication(h, "M1001", "shop4321"));
		assertEquals("success", first[0]);
		assertEquals("false", tag(first[1], "NotFirstTimeLogin"));
		assertEquals("Asha", tag(first[1], "FirstName"));
		assertEquals("REF7781", tag(first[1], "ReferenceId"));
		assertEquals("02:00:00:00:00:00", Constants.mImei);

		String[] other = await(h -> sdk.userAuthentication(h, "M2002", "k9fruit77"));
		assertEquals("Ravi", tag(other[1], "FirstName"));
		assertEquals("REF3394", tag(other[1], "ReferenceId"));
		// Login copies merchant settings into static Constants fields, so each login overwrites
		// the values of the previous one.
		assertEquals("true", Constants.mTipRequired);
		String[] again = await(h -> sdk.userAuthentication(h, "M1001", "shop4321"));
		assertEquals("true", tag(again[1], "NotFirstTimeLogin"));
	}

	@Test
	public void changeUserPassword_newPasswordLogsInAfterwards() throws Exception {
		String[] passwords = { "shop4321", "shop9876", "shopAB12" };
		// Each change starts from the password set by the step before, so the chain ends at
		// "shopAB12".
		for (int i = 1; i < passwords.length; i++) {
			String from = passwords[i - 1], to = passwords[i];
			String[] changed = await(h -> sdk.changeUserPassword(h, "M1001", from, to));
			assertArrayEquals(new String[] { "success", "Your password has been changed." }, changed);
		}
		// The middle password is no longer valid after the second change, for the change call and
		// for login alike.
		String[] wrongOld = await(h -> sdk.changeUserPassword(h, "M1001", "shop9876", "shop1111"));
		assertArrayEquals(new String[] { "error", "Invalid password." }, wrongOld);
		assertEquals("Invalid password.", await(h -> sdk.userAuthentication(h, "M1001", "shop9876"))[1]);
		assertEquals("success", await(h -> sdk.userAuthentication(h, "M1001", "shopAB12"))[0]);
	}

	@Test
	public void processCreditSale_approvesAndEachSaleGetsItsOwnStan() throws Exception {
		String[] first = sale("M1001", "shop4321", "ASHA K", FUTURE, "00112233445566778899AABBCCDDEEFF", 125.5);
		assertEquals("success", first[0]);
		String stan = tag(first[1], "stanId");
		String auth = tag(first[1], "AuthCode");
		assertEquals("Approved, auth code " + auth + ".", tag(first[1], "displayMsg"));
		// RRNO is 12 digits, and the receipt date starts as dd/dd/dddd.
		assertTrue(tag(first[1], "RRNO").matches("\\d{12}"));
		assertTrue(tag(first[1], "ReceiptDate").matches("\\d\\d/\\d\\d/\\d{4} .*"));

		String[] second = sale("M2002", "k9fruit77", "RAVI P", FUTURE, "FFEEDDCCBBAA99887766554433221100", 80);
		assertEquals("success", second[0]);
		// STANs come from one counter in the gateway, so a second merchant's sale gets the next
		// number.
		assertEquals(Integer.parseInt(stan) + 1, Integer.parseInt(tag(second[1], "stanId")));
	}

	@Test
	public void processSignature_uploadsTheReceiptAndSetsTheDisplayFlag() throws Exception {
		Bitmap signature = Bitmap.createBitmap(300, 60, Bitmap.Config.ARGB_8888);
		signature.eraseColor(Color.BLUE);
		for (String[] card : new String[][] { { "M1001", "shop4321" }, { "M2002", "k9fruit77" } }) {
			String[] sold = sale(card[0], card[1], "ASHA K", FUTURE, "0011223344556677", 42);
			String stan = tag(sold[1], "stanId");
			String[] signed = await(h -> sdk.processSignature(h, card[0], card[1], tag(sold[1], "AuthCode"),
					tag(sold[1], "RRNO"), tag(sold[1], "ReceiptDate"), "42.0", "0119", stan, signature));
			assertArrayEquals(new String[] { "success", "The Signature successfully processed" }, signed);
			// The JPEG is stored under the sale's STAN; byte 1 is 0xD8 from the start marker and
			// the last byte is 0xD9 from the end marker.
			byte[] jpeg = gateway.receipt(stan);
			assertEquals((byte) 0xD8, jpeg[1]);
			assertEquals((byte) 0xD9, jpeg[jpeg.length - 1]);
			assertTrue(gateway.displayFlag(stan));
		}
	}

	@Test
	public void getLastTrxStatus_returnsTheLastSaleOrTheGatewaysMessage() throws Exception {
		// A merchant with no sales gets the gateway's message as an error.
		assertArrayEquals(new String[] { "error", "No transaction found for this merchant." },
				await(h -> sdk.getLastTrxStatus(h, "M2002", "k9fruit77")));

		// The lookup is run after each sale, so it must report the newest one: the second pass
		// expects the second holder name.
		for (String name : new String[] { "ASHA K", "A KUMAR" }) {
			String[] sold = sale("M1001", "shop4321", name, FUTURE, "0011223344556677", 99.25);
			String[] last = await(h -> sdk.getLastTrxStatus(h, "M1001", "shop4321"));
			assertEquals("success", last[0]);
			assertEquals(tag(sold[1], "ReceiptDate"), tag(last[1], "TrxDate"));
			assertEquals(name, tag(last[1], "CardHolderName"));
			assertEquals("0119", tag(last[1], "CardLastFourDigits"));
			assertEquals("99.25", tag(last[1], "TrxAmount"));
			assertEquals("two mugs", tag(last[1], "TrxNotes"));
			assertEquals(tag(sold[1], "stanId"), tag(last[1], "StanNo"));
			assertEquals("BILL-7", tag(last[1], "VoucherNo"));
			assertEquals(tag(sold[1], "AuthCode"), tag(last[1], "AuthNo"));
			assertEquals(tag(sold[1], "RRNO"), tag(last[1], "RRNo"));
			assertEquals("Approved", tag(last[1], "TrxStatus"));
		}
	}

	@Test
	public void declinedSale_updatesTheFlagThenReturnsTheDeclineMessage() throws Exception {
		// The expired sale ("2001") still uses up the next STAN and sets its display flag before
		// the decline comes back.
		String stan = tag(sale("M1001", "shop4321", "ASHA K", FUTURE, "0011", 10)[1], "stanId");
		assertArrayEquals(new String[] { "error", "Card expired." }, sale("M1001", "shop4321", "ASHA K", "2001", "0011", 10));
		assertTrue(gateway.displayFlag(Integer.toString(Integer.parseInt(stan) + 1)));
		// Empty packed track data passes the SDK's own checks and is refused by the gateway, so
		// the answer arrives through the handler.
		assertArrayEquals(new String[] { "error", "Card data missing, please swipe the card again." },
				await(h -> sdk.processCreditSale(h, "M1001", "shop4321", "SN", "B", "N", "0119", FUTURE, "", "", 10,
						"", "", "", "4761")));
	}

	@Test
	public void inputChecks_refuseBeforeAnyRequest() {
		// No message is ever sent to this handler, because every call below is refused before a
		// request is made.
		Handler h = new Handler(Looper.getMainLooper());
		assertArrayEquals(new String[] { "error", "Please enter a valid User Id and Password." }, sdk.userAuthentication(h, "", "shop4321"));
		// A 4-char password is too short; the new password must be 6 to 10 chars, and
		// "shop4321shop" has 12.
		assertArrayEquals(new String[] { "error", "Minimum length of the password should be 6 characters." }, sdk.userAuthentication(h, "M1001", "shop"));
		assertArrayEquals(new String[] { "error", "Length of the new password should be between 6 and 10 characters." },
				sdk.changeUserPassword(h, "M1001", "shop4321", "shop4321shop"));
		assertArrayEquals(new String[] { "error", "Invalid reference id." }, sdk.getLastTrxStatus(h, "", "shop4321"));
		// "buyer@shop" has no dot after the "@", so the sale is refused before any request.
		assertArrayEquals(new String[] { "error", "Invalid e-mail address." }, sdk.processCreditSale(h, "M1001", "shop4321", "SN", "B", "N",
				"0119", FUTURE, "", "$01$00", 10, "", "buyer@shop", "", "4761"));
		assertEquals("", sdk.emailcheck("buyer@shop.com"));
		// A dot just before the "@" and a doubled "@" both make the address invalid.
		assertEquals("Invalid e-mail address.", sdk.emailcheck("buyer.@shop.com"));
		assertEquals("Invalid e-mail address.", sdk.emailcheck("buyer@@shop.com"));
		assertArrayEquals(new String[] { "error", "Please provide a valid Singature bitmap." },
				sdk.processSignature(h, "M1001", "shop4321", "1", "2", "d", "1.0", "0119", "100001", null));

		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		// Wi-Fi info with a null MAC makes login fail its device-id check before any request.
		shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance());
		shadowOf(wifi.getConnectionInfo()).setMacAddress(null);
		assertArrayEquals(new String[] { "error", "Please enter valid MAC Id." }, sdk.userAuthentication(h, "M1001", "shop4321"));
	}

	@Test
	public void gatewayRefusals_andGatewayDown_comeBackAsErrors() throws Exception {
		// Login errors carry four elements and other calls' errors two; an unknown merchant and a
		// wrong password get different messages.
		assertArrayEquals(new String[] { "error", "Invalid password.", "", "" }, await(h -> sdk.userAuthentication(h, "M1001", "shop0000")));
		assertArrayEquals(new String[] { "error", "Invalid merchant id.", "", "" }, await(h -> sdk.userAuthentication(h, "M9999", "shop0000")));
		assertArrayEquals(new String[] { "error", "Invalid password." }, await(h -> sdk.getLastTrxStatus(h, "M1001", "shop0000")));
		assertArrayEquals(new String[] { "error", "Invalid password." }, sale("M1001", "shop4322", "ASHA K", FUTURE, "0011", 10));

		// With the gateway stopped, the connection failure comes back on the handler as a
		// login-shaped error.
		gateway.stop();
		assertArrayEquals(new String[] { "error", "Error connecting to the internet, please try again", "", "" },
				await(h -> sdk.userAuthentication(h, "M1001", "shop4321")));
	}

	@Test
	public void cancel_endsARequestToAGatewayThatNeverAnswers() throws Exception {
		// A loopback socket with a backlog of 1 that accepts the connection but never sends an
		// answer.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Constants.baseURL = "localhost:" + silent.getLocalPort() + "/gateway/service/";
			String[] delivered = new String[1];
			HttpLoader loader = new HttpLoader("MerchantLogin") {
				@Override
				protected void parse(String responseData, String responseError) {
					delivered[0] = responseError;
				}
			};
			loader.start();
			try (Socket accepted = silent.accept()) {
				Thread.sleep(200);
				// Cancel is called while the request is waiting on the accepted socket; join
				// allows up to 5 seconds for the loader thread to end.
				loader.cancel();
				loader.join(5000);
				assertFalse(loader.isAlive());
				// The cancelled request ends without any error reaching parse.
				assertEquals(null, delivered[0]);
			}
		}
	}
}
