/*
 * Stand-in for the payment gateway, which can't be had here: a small HTTPS server on this
 * machine that does the gateway's work for the SDK's requests, written from the way the SDK's
 * controllers build them and read the replies. It holds the merchants of merchants.txt and keeps
 * its state in memory. Every encrypted value is Triple DES under 20 random characters (sent
 * Base64-coded as strEncKey) followed by the first four characters of the merchant's password.
 */
package gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class GatewayServer {

	static final String SERVICE = "/gateway/service/";
	static final String UPLOAD = "/gateway/UploadReceipt.ashx";
	private static final String[] TRX_TAGS = { "TrxDate", "CardHolderName", "CardLastFourDigits",
			"TrxAmount", "TrxType", "TrxNotes", "StanNo", "VoucherNo", "AuthNo", "RRNo", "TrxStatus",
			"TerminalMessage" };

	static final class Merchant {
		String id, password, firstName, referenceId, tipRequired, notesRequired;
		boolean loggedInBefore;
		String[] lastTrx;
	}

	static final class Sale {
		String merchantId;
		String[] trx;
		boolean displayFlag;
		byte[] receipt;
	}

	/** A refusal, answered in the form the request's reader expects. */
	static final class Refusal extends Exception {
		Refusal(String message) {
			super(message);
		}
	}

	private final Map<String, Merchant> merchants = new HashMap<>();
	private final Map<String, Sale> sales = new HashMap<>();
	private final SecureRandom random = new SecureRandom();
	private int stan = 100000;
	private HttpsServer server;

	/** Starts the gateway on localhost at the given port (0: a free one). */
	public static GatewayServer start(int port) throws Exception {
		GatewayServer gateway = new GatewayServer();
		gateway.load();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		char[] pass = "changeit".toCharArray();
		try (InputStream in = GatewayServer.class.getResourceAsStream("gateway.p12")) {
			keys.load(in, pass);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, pass);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);
		gateway.server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
		gateway.server.setHttpsConfigurator(new HttpsConfigurator(tls));
		gateway.server.createContext("/", gateway::handle);
		gateway.server.start();
		return gateway;
	}

	/** The value for Constants.baseURL that points the SDK at this gateway. */
	public String baseURL() {
		return "localhost:" + server.getAddress().getPort() + SERVICE;
	}

	public void stop() {
		server.stop(0);
	}

	/** The stored receipt of the sale with this stan, or null. */
	public synchronized byte[] receipt(String stanNo) {
		Sale sale = sales.get(stanNo);
		return sale == null ? null : sale.receipt;
	}

	public synchronized boolean displayFlag(String stanNo) {
		Sale sale = sales.get(stanNo);
		return sale != null && sale.displayFlag;
	}

	private void load() throws Exception {
		try (BufferedReader in = new BufferedReader(new InputStreamReader(
				GatewayServer.class.getResourceAsStream("merchants.txt"), StandardCharsets.UTF_8))) {
			String line;
			while ((line = in.readLine()) != null) {
				if (line.isBlank() || line.startsWith("#")) {
					continue;
				}
				String[] f = line.split("\\|", -1);
				Merchant m = new Merchant();
				m.id = f[0];
				m.password = f[1];
				m.firstName = f[2];
				m.referenceId = f[3];
				m.tipRequired = f[4];
				m.notesRequired = f[5];
				merchants.put(m.id, m);
			}
		}
	}

	private synchronized void handle(HttpExchange exchange) {
		try (exchange) {
			byte[] body = exchange.getRequestBody().readAllBytes();
			String path = exchange.getRequestURI().getPath();
			String reply;
			if (path.equals(UPLOAD)) {
				reply = stringReply(uploadReceipt(multipart(body, exchange.getRequestHeaders().getFirst("Content-Type"))));
			} else if (path.startsWith(SERVICE)) {
				Map<String, String> form = form(new String(body, StandardCharsets.UTF_8));
				switch (path.substring(SERVICE.length())) {
				case "MerchantLogin":
					reply = stringReply(login(form));
					break;
				case "ChangePwd":
					reply = stringReply(changePassword(form));
					break;
				case "CreditSaleTrx":
					reply = stringReply(creditSale(form));
					break;
				case "UpdateMobileDispFlg":
					reply = stringReply(updateDisplayFlag(form));
					break;
				case "QueryLastTrxSts":
					reply = lastTransaction(form);
					break;
				default:
					reply = null;
				}
			} else {
				reply = null;
			}
			if (reply == null) {
				exchange.sendResponseHeaders(404, -1);
				return;
			}
			byte[] out = reply.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
			exchange.sendResponseHeaders(200, out.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(out);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private String login(Map<String, String> form) {
		try {
			Merchant m = authenticate(form, "strPassword");
			String notFirstTime = m.loggedInBefore ? "true" : "false";
			m.loggedInBefore = true;
			String key = randomKey();
			return "true~" + sealed(notFirstTime + "~" + m.firstName + "~" + m.referenceId + "~"
					+ m.tipRequired + "~" + m.notesRequired, key, m);
		} catch (Refusal r) {
			return "false~" + r.getMessage();
		}
	}

	private String changePassword(Map<String, String> form) {
		try {
			Merchant m = authenticate(form, "strOldPassword");
			String newPassword = decrypt(form.get("strNewPassword"), form.get("strEncKey"), m);
			if (newPassword.length() < 6 || newPassword.length() > 10) {
				return "false~The new password must have 6 to 10 characters.";
			}
			m.password = newPassword;
			return "true~Your password has been changed.";
		} catch (Refusal r) {
			return "false~" + r.getMessage();
		}
	}

	private String creditSale(Map<String, String> form) {
		Merchant m = merchants.get(form.get("strMerchantId"));
		if (m == null) {
			// Without the merchant's password no key can be made: this reply can't be read.
			return "false~Invalid merchant id.";
		}
		String key = randomKey();
		try {
			authenticate(form, "strPassword");
			String encKey = form.get("strEncKey");
			String expiry = decrypt(form.get("strCardExpDate"), encKey, m);
			String track = decrypt(form.get("strEncTrckData"), encKey, m);
			Sale sale = new Sale();
			sale.merchantId = m.id;
			String stanNo = Integer.toString(++stan);
			sales.put(stanNo, sale);
			Date now = new Date();
			String currentMonth = new SimpleDateFormat("yyMM").format(now);
			if (track.isEmpty()) {
				return sealed("false~Card data missing, please swipe the card again.~" + stanNo, key, m);
			}
			if (!expiry.matches("\\d{4}") || expiry.compareTo(currentMonth) < 0) {
				return sealed("false~Card expired.~" + stanNo, key, m);
			}
			String rrn = new SimpleDateFormat("yyDDDHH").format(now) + String.format("%05d", stan % 100000);
			String authCode = String.format("%06d", random.nextInt(1000000));
			String date = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(now);
			String message = "Approved, auth code " + authCode + ".";
			sale.trx = new String[] { date, decrypt(form.get("strCardHldrNm"), encKey, m),
					decrypt(form.get("strCardLstFrDgts"), encKey, m), decrypt(form.get("strAmount"), encKey, m),
					"Sale", decrypt(form.get("strNotes"), encKey, m), stanNo,
					decrypt(form.get("strMerchantBillNo"), encKey, m), authCode, rrn, "Approved", message };
			m.lastTrx = sale.trx;
			return sealed("true~" + message + "~" + stanNo + "~" + rrn + "~" + authCode + "~" + date, key, m);
		} catch (Refusal r) {
			return sealed("false~" + r.getMessage(), key, m);
		}
	}

	private String updateDisplayFlag(Map<String, String> form) {
		String now = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date());
		try {
			Merchant m = authenticate(form, "strPassword");
			Sale sale = sales.get(decrypt(form.get("strStanSale"), form.get("strEncKey"), m));
			if (sale == null || !sale.merchantId.equals(m.id)) {
				return "False~" + now;
			}
			sale.displayFlag = Boolean.parseBoolean(decrypt(form.get("strFlag"), form.get("strEncKey"), m));
			return (sale.displayFlag ? "True" : "False") + "~" + now;
		} catch (Refusal r) {
			return "False~" + now;
		}
	}

	private String uploadReceipt(Map<String, byte[]> parts) {
		try {
			Map<String, String> form = new HashMap<>();
			for (Map.Entry<String, byte[]> part : parts.entrySet()) {
				if (!part.getKey().equals("filename"))
					form.put(part.getKey(), percentDecode(new String(part.getValue(), StandardCharsets.UTF_8)));
			}
			Merchant m = authenticate(form, "strPassword");
			Sale sale = sales.get(decrypt(form.get("strStan"), form.get("strEncKey"), m));
			if (sale == null || !sale.merchantId.equals(m.id) || sale.trx == null) {
				return "false~No approved sale found for this receipt.";
			}
			byte[] image = parts.get("filename");
			int n = image == null ? 0 : image.length;
			if (n < 4 || (image[0] & 0xFF) != 0xFF || (image[1] & 0xFF) != 0xD8
					|| (image[n - 2] & 0xFF) != 0xFF || (image[n - 1] & 0xFF) != 0xD9) {
				return "false~The receipt is not a JPEG image.";
			}
			sale.receipt = image;
			return "true";
		} catch (Refusal r) {
			return "false~" + r.getMessage();
		}
	}

	private String lastTransaction(Map<String, String> form) {
		String[] trx;
		Merchant m;
		try {
			m = authenticate(form, "strPassword");
			trx = m.lastTrx;
			if (trx == null) {
				throw new Refusal("No transaction found for this merchant.");
			}
		} catch (Refusal r) {
			return "<DocumentElement><ErrMsg>" + escape(r.getMessage()) + "</ErrMsg></DocumentElement>";
		}
		String key = randomKey();
		StringBuilder xml = new StringBuilder("<DocumentElement KEYATTR=\"" + encodeKey(key) + "\">");
		for (int i = 0; i < TRX_TAGS.length; i++) {
			xml.append('<').append(TRX_TAGS[i]).append('>').append(encrypt(trx[i], key, m))
					.append("</").append(TRX_TAGS[i]).append('>');
		}
		return xml.append("</DocumentElement>").toString();
	}

	/** The merchant of the request, when the password field decrypts to its password. */
	private Merchant authenticate(Map<String, String> form, String passwordField) throws Refusal {
		Merchant m = merchants.get(form.get("strMerchantId"));
		if (m == null) {
			throw new Refusal("Invalid merchant id.");
		}
		if (!m.password.equals(decrypt(form.get(passwordField), form.get("strEncKey"), m))) {
			throw new Refusal("Invalid password.");
		}
		return m;
	}

	private static String decrypt(String value, String encKey, Merchant m) throws Refusal {
		try {
			String key = new String(Base64.getDecoder().decode(encKey), StandardCharsets.UTF_8);
			Cipher des = cipher(Cipher.DECRYPT_MODE, key, m);
			return new String(des.doFinal(Base64.getDecoder().decode(value)), StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new Refusal("Invalid password.");
		}
	}

	private static String encrypt(String value, String key, Merchant m) {
		try {
			Cipher des = cipher(Cipher.ENCRYPT_MODE, key, m);
			return Base64.getEncoder().encodeToString(des.doFinal(value.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static Cipher cipher(int mode, String key, Merchant m) throws Exception {
		byte[] raw = (key + m.password.substring(0, 4)).getBytes(StandardCharsets.UTF_8);
		Cipher des = Cipher.getInstance("DESede/ECB/PKCS5Padding");
		des.init(mode, new SecretKeySpec(raw, "DESede"));
		return des;
	}

	private String randomKey() {
		String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
		StringBuilder key = new StringBuilder();
		for (int i = 0; i < 20; i++) {
			key.append(chars.charAt(random.nextInt(chars.length())));
		}
		return key.toString();
	}

	/** An encrypted reply and, after a '~', the Base64 of its key. */
	private static String sealed(String value, String key, Merchant m) {
		return encrypt(value, key, m) + "~" + encodeKey(key);
	}

	private static String encodeKey(String key) {
		return Base64.getEncoder().encodeToString(key.getBytes(StandardCharsets.UTF_8));
	}

	private static String stringReply(String text) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><string>" + escape(text) + "</string>";
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** Form values are URL-decoded once; a key may hold '=', so only the first one splits. */
	private static Map<String, String> form(String body) {
		Map<String, String> form = new HashMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	/** Multipart values stay as bytes; each part runs to the CRLF before the next delimiter. */
	private static Map<String, byte[]> multipart(byte[] body, String contentType) {
		Map<String, byte[]> parts = new HashMap<>();
		String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
		String text = new String(body, StandardCharsets.ISO_8859_1);
		int start = text.indexOf(boundary);
		while (start >= 0) {
			int headers = start + boundary.length() + 2;
			int end = text.indexOf("\r\n" + boundary, headers);
			int blank = text.indexOf("\r\n\r\n", headers);
			if (end < 0 || blank < 0 || blank > end) {
				break;
			}
			String head = text.substring(headers, blank);
			int name = head.indexOf("name=\"") + 6;
			parts.put(head.substring(name, head.indexOf('"', name)),
					text.substring(blank + 4, end).getBytes(StandardCharsets.ISO_8859_1));
			start = end + 2;
		}
		return parts;
	}

	/** %XX escapes only: a '+' stays a '+'. */
	private static String percentDecode(String value) {
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '%' && i + 2 < value.length()) {
				out.append((char) Integer.parseInt(value.substring(i + 1, i + 3), 16));
				i += 2;
			} else {
				out.append(c);
			}
		}
		return out.toString();
	}
}
