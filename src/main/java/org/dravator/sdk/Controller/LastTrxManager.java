/*
 * Fetches the last transaction's details over HTTP and hands the outcome to a caller's Handler.
 * getLastTxtStatus stores the handler, URL and password, fills twelve empty slots and calls
 * start(). The overridden parse then reads the XML reply, builds a triple-DES key from the
 * DocumentElement's first attribute plus the password, and decrypts each expected tag into its
 * slot. The slots are rebuilt into an escaped XML string and sent with a status word in the
 * message bundle. When no key attribute is present, the reply's ErrMsg text or a fixed message is
 * sent as an error instead.
 */
package org.dravator.sdk.Controller;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Xml;

import java.io.StringReader;
import java.util.Vector;

import org.dravator.sdk.Util.Base64;
import org.dravator.sdk.network.HttpLoader;
import org.xmlpull.v1.XmlPullParser;

//This Class requests the status of the last transaction from the server and reports it to a handler
public class LastTrxManager extends HttpLoader {
	/**
	 * Decrypted values indexed by position in parse's tag list: slot i holds the i-th tag's value,
	 * and stays empty when that tag is absent or cannot be decrypted.
	 */
	private Vector trxValues = new Vector();
	/**
	 * Only the first four characters are used, as the tail of the decryption key.
	 */
	private String password = "";
	private Handler replyHandler;

	public LastTrxManager() {
		super("");
	}

	// start the http request to the last transaction datas
	public void getLastTxtStatus(String refId, String password,
			Handler replyHandler, String queryUrl) {
		this.replyHandler = replyHandler;
		mQueryUrl = queryUrl;
		this.password = password;

		// Pre-filling is required because parse writes with setElementAt, which only replaces
		// indices that already exist.
		for (int i = 0; i < 12; i++) {
			trxValues.addElement("");
		}

		start();
	}

	@Override
	public void parse(String responseData, String errMsg) {

		// A non-empty errMsg skips parsing entirely and is passed on as the error payload.
		if (errMsg.length() == 0) {
			XmlPullParser xmlPullParser = Xml.newPullParser();
			boolean resFound = false;
			boolean dataFound = false;
			boolean docFound = false;
			DESede_BC des = null;
			int count = 0;

			try {
				xmlPullParser.setInput(new StringReader(responseData));

				int eventType = xmlPullParser.getEventType();
				for (; resFound == false;) {

					switch (eventType) {
					case XmlPullParser.END_DOCUMENT:

						resFound = true;
						if (dataFound == false) {
							errMsg = "Invalid response from the MSwipe Server, please try again.";
						}
						break;

					case XmlPullParser.START_TAG:

						String XmlTagName = xmlPullParser.getName();
						if ((docFound == false)
								&& ("DocumentElement"
										.equalsIgnoreCase(XmlTagName))) {
							// The key is read from the first attribute whatever its name. A
							// DocumentElement with no attributes leaves docFound false and falls
							// through to the ErrMsg search below.
							if (xmlPullParser.getAttributeCount() > 0) {
								try {
									String hashKey = xmlPullParser
											.getAttributeValue(0);
									docFound = true;
									// the key is the decoded server key followed by the first four password characters
									byte[] pKey = Base64.decode(hashKey, 0,
											hashKey.length());
									String serverKey = new String(pKey);
									String hashKeyFromEncoding = serverKey
											+ password.substring(0, 4);

									des = new DESede_BC(
											hashKeyFromEncoding
													.getBytes("UTF-8"));

								} catch (Exception e) {
									// Any exception while building the key, such as a password
									// shorter than four characters, ends the loop with a
									// decryption error. Setting dataFound keeps the
									// end-of-document check from replacing that error.
									e.printStackTrace();
									resFound = true;
									dataFound = true;
									errMsg = "Data decryption error.";

								}
							}
							// Without a key the reply is treated as an error. The parser jumps
							// ahead to an ErrMsg element and uses its text, or falls back to a
							// fixed no-transaction message.
							if (docFound == false) {
								// traverse here.
								StringBuffer found = new StringBuffer();
								found.append("false");
								xmlPullParser = traveserToStartTag(
										xmlPullParser, "ErrMsg", found);

								if (found.toString().equalsIgnoreCase(
										"true")) {
									errMsg = xmlPullParser.nextText();
									resFound = true;
									dataFound = true;

								} else {
									resFound = true;
									dataFound = true;
									errMsg = "No  transaction found on Mswipe’s server.";
								}
							}

						}
						if (docFound == true) {

							String[] trxTags = { "TrxDate",
									"CardHolderName", "CardLastFourDigits",
									"TrxAmount", "TrxType", "TrxNotes",
									"StanNo", "VoucherNo", "AuthNo",
									"RRNo", "TrxStatus",
									"TerminalMessage" };
							// count only advances on a match with the next expected tag, so tags
							// must arrive in this order. For example, TrxDate followed directly by
							// TrxAmount fills slot 0. TrxAmount is then ignored because slot 1
							// expects CardHolderName, so slots 1 to 11 stay empty.
							if (count < trxTags.length
									&& trxTags[count]
											.equalsIgnoreCase(XmlTagName)) {
								String orginal = "";
								String temp = xmlPullParser.nextText();
								if (temp == null) {
									temp = "";
								}

								try {
									orginal = des.decryptBase64(temp);
									trxValues.setElementAt(orginal, count);
								} catch (Exception e1) {
									// a value that cannot be decrypted stays empty
								}

								// The slot is consumed even when decryption failed, so later tags
								// still map to their own positions.
								count++;
								dataFound = true;
							}
						}
						break;
					}
					// Advancing is skipped at END_DOCUMENT; the flag set in that case ends the
					// loop.
					if (eventType != XmlPullParser.END_DOCUMENT)
						eventType = xmlPullParser.next();
				}

			} catch (Exception e) {
				// Any parser exception replaces earlier error text with this message.
				errMsg = "Error in processing the last transaction request.";

			}
		}

		Message msg = new Message();
		Bundle b = new Bundle();
		msg.what = 0;
		String[] array = { "", "" };

		// On success, slot 0 is "success" and slot 1 is a lastTtxStatus document with one escaped
		// element per tag, in list order.
		if (errMsg.length() == 0) {
			array[0] = "success";

			String[] trxTags = { "TrxDate", "CardHolderName",
					"CardLastFourDigits", "TrxAmount", "TrxType", "TrxNotes",
					"StanNo", "VoucherNo", "AuthNo", "RRNo", "TrxStatus",
					"TerminalMessage" };
			String rootString = "<lastTtxStatus xmlns=\"MSWIPEGATEWAY\">";
			for (int i = 0; i < trxTags.length; i++) {
				rootString += "<" + trxTags[i] + ">";
				rootString += Constants.escapeXml((String) trxValues.elementAt(i));
				rootString += "</" + trxTags[i] + ">";
			}

			rootString += "</lastTtxStatus>";
			array[1] = rootString;
		} else {
			array[0] = "error";

			array[1] = errMsg;
		}

		b.putStringArray("HttpResponse", array);
		msg.setData(b);

		// what is 0 in both outcomes; the receiver tells success from failure by the first array
		// entry.
		replyHandler.sendMessage(msg);
	}

	/**
	 * Advances the parser to the next start tag whose name equals TagName exactly, matched
	 * case-sensitively unlike the checks in parse, or to the end of the document. The return value
	 * is the parser itself, so the result is reported by leaving "true" or nothing in found. The
	 * event current on entry is never tested, because next() runs before each check.
	 */
	public XmlPullParser traveserToStartTag(XmlPullParser xmlPullParser,
			String TagName, StringBuffer found) throws Exception {

		found.delete(0, found.length());
		boolean done = false;
		try {
			for (int eventType = xmlPullParser.getEventType(); done == false;) {
				if (eventType != XmlPullParser.END_DOCUMENT)
					eventType = xmlPullParser.next();

				switch (eventType) {

				case XmlPullParser.END_DOCUMENT:
					done = true;
					break;

				case XmlPullParser.START_TAG:
					String tagName = xmlPullParser.getName();
					if (TagName.equals(tagName)) {
						found.append("true");
						done = true;
					}
					break;
				}

			}
		} catch (Exception e) {
			throw e;
		}
		return xmlPullParser;

	}
}
