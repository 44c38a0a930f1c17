/*
 * Runs a card sale or a receipt-signature upload against a server as a small state machine driven
 * by network replies. postCreditSale or postCreditSaleSignature stores the credentials and
 * handler, then starts an HttpLoader whose replies arrive at creditSalenNetworkHandler and go on
 * to parse. parse branches on mSaleState: 0 handles the sale reply, 3 the signature-upload reply,
 * and 1 or 4 the reply to the follow-up UpdateMobileDispFlg request that parse sends itself.
 * Replies are XML whose first string element holds '~'-separated fields, some of them triple-DES
 * encrypted. The outcome reaches the app as a status and message pair through
 * sendMessageToHandler.
 */
package org.dravator.sdk.Controller;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Xml;

import java.io.StringReader;
import java.util.Hashtable;
import java.util.Vector;

import org.dravator.sdk.Util.Base64;
import org.dravator.sdk.network.HttpLoader;
import org.xmlpull.v1.XmlPullParser;

public class CreditSaleController {
	private String mMerchantId = null;
	private String mPassword = null;
	public String mTempPassword="";
	private String mImei = null;
	/**
	 * Server message from the last reply; parse also compares it with "success" to decide the
	 * outcome in state 4.
	 */
	public String displayMsg = "";
	public String mDateTime = "";
	/**
	 * Stan id returned by the sale reply; a failed sale with a non-empty value here triggers the
	 * UpdateMobileDispFlg follow-up request.
	 */
	public String mStandId = "";
	public String mRRNO = "";
	/**
	 * Starts as a single space rather than empty, and only a successful reply with five or more
	 * fields replaces it.
	 */
	public String mAuthCode = " ";
	public String mDate = "";

	private Handler mHandler = null;

	private HttpLoader mLoader = null;
	/**
	 * Selects how parse reads the next reply: 0 is the sale reply and the initial value, 3 the
	 * signature upload, 1 the flag update after a failed sale, and 4 the flag update after a
	 * successful signature upload.
	 */
	private int mSaleState = 0;

	/**
	 * Initiate card sale
    *
	 * @param merchantId
    *            Merchant Id
	 * @param password
    *            Merchant password
	 * @param imei
    *            IMEI of the device
    * @param handler
    *            Handler to notify the app on response from the MSwipe Server
    * @param mQueryUrl
    *            MSwipe server query address
    * @param postData
    *            Data to be sent to MSwipe server
    */
	public void postCreditSale(String merchantId, String password, String imei,
			Handler handler, String mQueryUrl, String postData) {
		// Handler and credentials are kept because parse reuses them later to build the follow-up
		// request and to report the result, so mHandler must be set before any reply arrives.
		mHandler = handler;
		mMerchantId = merchantId;
		this.mPassword = password;
		mImei = imei;
		
		// mSaleState is not changed here, so the reply is read as a sale reply only while the
		// state is still 0.
		mLoader = new HttpLoader ("");
   	 	mLoader.mQueryUrl = mQueryUrl;
   	 	mLoader.isPost = true;
   	 	mLoader.mPostData = postData;		
   	 	// Replies come back through creditSalenNetworkHandler, so parse runs on the thread whose
   	 	// looper that handler is bound to.
   	 	mLoader.setNetworkHandler(creditSalenNetworkHandler);
		mLoader.start();
	}

	/**
	 * Upload the receipt image as a multipart request
    *
	 * @param merchantId
    *            Merchant Id
	 * @param password
    *            Merchant password
	 * @param imei
    *            IMEI of the device
    * @param handler
    *            Handler to notify the app on response from the MSwipe Server
    * @param mQueryUrl
    *            MSwipe server query address
    * @param postData
    *            Data to be sent to MSwipe server
    * @param data
    *            Byte array of the captured receipt image file.
	 * @param params
    *            The hashtable of parameters to be sent to MSwipe server.
    */
	public void postCreditSaleSignature(String merchantId, String password,
			String imei, Handler handler, String mQueryUrl, String postData, byte[] data,
			Hashtable params) {
		mHandler = handler;
		mMerchantId = merchantId;
		this.mPassword = password;
		mImei = imei;
		
		mLoader = new HttpLoader ("");
   	 	mLoader.mQueryUrl = mQueryUrl;
   	 	mLoader.isMultipart = true;
   	 	mLoader.isUpload = true;
   	 	mLoader.isPost = true;
   	 	mLoader.imgBytes = data;
   	 	mLoader.params = params;
   	 	// State 3 routes the upload reply through processSignature inside parse.
   	 	mSaleState = 3;
   	 	mLoader.mPostData = postData;
   	 	
   	 	mLoader.setNetworkHandler(creditSalenNetworkHandler);
		mLoader.start();
	}

	/**
	 * Process the response from the MSwipe server
	 * 
	 * @param data
    *            String of the response from the MSwipe server
	 * @param httpError
    *            Network error message, empty when the request succeeded
	 */
	public void parse(String data, String httpError) {
		// httpError must be non-null, since each branch calls length() on it; an empty value means
		// the request itself succeeded.
		if (mSaleState == 0) {
			if (httpError.length() == 0) {
				// From here httpError also carries any server-side error text from
				// processCreditSales, so one check covers both network and sale failures.
				httpError = processCreditSales(data);
			}
			if (httpError.length() == 0) {
				// Success reply: the fields stored by processCreditSales are wrapped in a
				// CreditSale element with each value escaped, e.g. displayMsg "Approved" becomes
				// <displayMsg>Approved</displayMsg>.
				String[] tags = { "displayMsg", "stanId", "RRNO", "AuthCode", "ReceiptDate" };
            String[] tagsTxt = { displayMsg, mStandId, mRRNO, mAuthCode, mDate };
            String msg = "<CreditSale xmlns=\"MSWIPEGATEWAY\">";
            for (int i=0; i<tags.length; i++) {
            	msg += "<"+tags[i]+">";
            	msg += Constants.escapeXml(tagsTxt[i]);
            	msg += "</"+tags[i]+">";
            }
            msg += "</CreditSale>";
				sendMessageToHandler("success", msg);
				return;
			} else {
				displayMsg = httpError;
				System.out.println("Setting up to call card sale stan id web service");
			}
			// Without a stan id there is nothing to flag on the server, so the failure is reported
			// straight away.
			if (mStandId.length() <= 0) {
				sendMessageToHandler("error", displayMsg);
				return;
			}
			if (httpError.length() > 0) {
				// State 1 makes the flag-update reply end in an error that carries the sale's
				// failure text, after processStanID has read that reply.
				mSaleState = 1;
				System.out.println("Calling card sale stan id web service");
				
            try {
            	// The DESede key is 20 random alphanumeric characters plus the first four password
            	// characters, 24 bytes in all. The 20-character part is also sent Base64-encoded
            	// as strEncKey. A password shorter than four characters makes substring throw,
            	// which lands in the catch below.
            	String temppass = DESede_BC.randomKey();
            	String tempPassword = temppass + mPassword.substring(0,4);
            	System.out.println("The Random key with appended password length " + tempPassword.length());
            	DESede_BC deTempPass = new DESede_BC(tempPassword.getBytes("UTF-8"));
            	byte[] bytesEncKey = temppass.getBytes("UTF-8");
					mLoader = new HttpLoader("");
					mLoader.mQueryUrl = "UpdateMobileDispFlg";
					mLoader.setNetworkHandler(creditSalenNetworkHandler);
					mLoader.isPost = true;
					// Each value is encrypted and URL-encoded by encryptToBase64. encodeUrlChars
					// then escapes the whole body but leaves '=', '&' and '%' alone, so the
					// separators and the earlier escapes survive.
					mLoader.mPostData =
						encodeUrlChars("strMerchantId=" + mMerchantId
							+ "&strPassword=" + deTempPass.encryptToBase64(mPassword)
							+ "&strIMEINo=" + deTempPass.encryptToBase64(mImei)
							+ "&strStanSale=" + deTempPass.encryptToBase64(mStandId)
							+ "&strFlag=" + deTempPass.encryptToBase64("True")
							+ "&strEncKey=" + Base64.encode(bytesEncKey, 0, bytesEncKey.length)
							+ "&strAppVer=" + "VER2.0.0");
					mLoader.start ();
					Log.v ("CreditSale", mLoader.mQueryUrl);
				} catch (Exception e) {
					sendMessageToHandler("error", "Data encryption error.");
				}
			}

		} else if (mSaleState == 1 || mSaleState == 4) {
			// Both flag-update states read the reply only for its date and time, which
			// processStanID stores in mDateTime.
			if (httpError.length() == 0) {
				processStanID(data);
				// After a failed sale the flag update never turns the result into success, because
				// displayMsg still holds the sale's error text.
				if (mSaleState == 1) {
					sendMessageToHandler("error", displayMsg);
					return;
				}
				// In state 4, displayMsg was set to "success" by the state 3 branch, so this
				// reports the signature as processed.
				if (displayMsg.equalsIgnoreCase("success")) {
					httpError = "The Signature successfully processed";
					sendMessageToHandler("success", httpError);
				} else {
					sendMessageToHandler("error", displayMsg);
				}
				return;
			} else {
				sendMessageToHandler("error", httpError);
			}

		} else if (mSaleState == 3) {
			// A network error skips parsing; otherwise an empty result from processSignature means
			// the upload was accepted and becomes "success".
			String processret = httpError;
			if (httpError.length() == 0) {
				processret = processSignature(data);
				if (processret.length() == 0) {
					processret = "success";
				}
			}
			System.out.println("Setting up to call stand id after signature");
			displayMsg = processret;
			if (displayMsg.equalsIgnoreCase("success")) {

				// Same flag-update request as after a failed sale, but state 4 lets a successful
				// reply report the signature as processed. It reuses mStandId from an earlier sale
				// reply held in this instance.
				mSaleState = 4;
				System.out
						.println("Calling up the stand id after signature");

				try {
					String temppass = DESede_BC.randomKey();
					String tempPassword = temppass + mPassword.substring(0, 4);
					System.out.println("The Random key with appended password length "
									+ tempPassword.length());
					DESede_BC deTempPass = new DESede_BC(tempPassword.getBytes("UTF-8"));
					byte[] bytesEncKey = temppass.getBytes("UTF-8");
					mLoader = new HttpLoader("");
					mLoader.mQueryUrl = "UpdateMobileDispFlg";
					mLoader.setNetworkHandler(creditSalenNetworkHandler);
					mLoader.isPost = true;
					mLoader.mPostData =
						encodeUrlChars("strMerchantId=" + mMerchantId
							+ "&strPassword=" + deTempPass.encryptToBase64(mPassword)
							+ "&strIMEINo=" + deTempPass.encryptToBase64(mImei)
							+ "&strStanSale=" + deTempPass.encryptToBase64(mStandId)
							+ "&strFlag=" + deTempPass.encryptToBase64("True")
							+ "&strEncKey=" + Base64.encode(bytesEncKey, 0, bytesEncKey.length)
							+ "&strAppVer=" + "VER2.0.0");
					mLoader.start ();
					Log.v ("CreditSale", mLoader.mQueryUrl);
				} catch (Exception e) {
					sendMessageToHandler("error", "Data encryption error.");
				}
				return;
			} else {
				sendMessageToHandler("error", displayMsg);
				return;
			}
		}
	}

	/**
	 * Sends a status and message pair to the app's handler.
	 */
	public void sendMessageToHandler(String status, String msg) {
		// The app receives what 0 and a two-element array under "HttpResponse": index 0 is
		// "success" or "error", and index 1 is the message or the CreditSale XML.
		String[] sArrmsg = { "", "" };
		Message mes = new Message();
		Bundle bun = new Bundle();
		mes.what = 0;
		sArrmsg[0] = status;
		sArrmsg[1] = msg;
		bun.putStringArray("HttpResponse", sArrmsg);
		mes.setData(bun);
		// mHandler is null until a post method has run, so calling this first throws.
		mHandler.sendMessage(mes);
	}

	/**
	 * Parses and decrypts the card sale response; returns an error message or an empty string.
	 */
	public String processCreditSales(String xmlData) {
		// This local displayMsg shadows the field: failure text goes into the return value, while
		// the success branches write the fields through this.
		String displayMsg = "";
		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(new StringReader(xmlData));
			boolean flag = false;
			boolean done = false;
			int eventType = parser.getEventType();
			// The loop walks parser events until the first string element is handled or the
			// document ends; reaching the end without one yields the invalid-response text.
			while (!done) {
				switch (eventType) {
				case XmlPullParser.END_DOCUMENT:
					if (!flag) {
						displayMsg = "Invalid response from the MSwipe Server, please try again.";
					}
					done = true;
					break;

				case XmlPullParser.START_TAG:
					String name = parser.getName();
					if ("string".equalsIgnoreCase(name)) {
						String text = parser.nextText();
						if (text == null) {
							text = "";
						}
						// The raw text must split into exactly two '~' fields: the encrypted
						// payload and a Base64 key.
						Vector vector = Constants.extractString(text, '~');
						if (vector.size() != 2) {
							displayMsg = "Invalid response from the MSwipe Server, please try again.";
							done = true;
							break;
						}
						String key = (String) vector.elementAt(1);
						if (key.length() > 0) {
							try {
								byte[] bytesRetKey = Base64.decode(key, 0, key.length());
								String actRetKey = new String(bytesRetKey);
								// The returned key plus the first four password characters
								// rebuilds the decryption key, the same way requests are keyed.
								String tempReadKey = actRetKey + mPassword.substring(0, 4);
								System.out.println("The password random key length is " + tempReadKey.length());
								DESede_BC deTempPass = new DESede_BC(tempReadKey.getBytes("UTF-8"));
								String textStr = deTempPass.decryptBase64((String) vector.elementAt(0));
								System.out.println("The original string is " + textStr);
								// Decrypted fields: the first is true or false, then the message,
								// the stan id and, on approval, RRNO, auth code and an optional
								// date.
								vector = Constants.extractString(textStr, '~');
								String successOrFail = (String) vector.elementAt(0);
								if (successOrFail.length() == 0) {
									displayMsg = "Invalid response from the MSwipe Server, please try again.";
								} else {
									// false with two fields clears the stan id, so parse reports
									// at once; with three or more fields the stan id triggers the
									// flag update.
									if (successOrFail.trim().equalsIgnoreCase("false")) {
										if (vector.size() == 2) {
											displayMsg = (String) vector.elementAt(1);
											mStandId = "";
										} else if (vector.size() >= 3) {
											displayMsg = (String) vector.elementAt(1);
											mStandId = (String) vector.elementAt(2);
										} else {
											displayMsg = "Invalid response from the MSwipe Server, please try again.";
										}
									} else if (successOrFail.trim()
											.equalsIgnoreCase("true")
											&& vector.size() == 3) {
										// true with exactly three fields stores only the message
										// and stan id; true with four fields falls through to the
										// invalid-response branch.
										this.displayMsg = (String) vector
												.elementAt(1);
										this.mStandId = (String) vector
												.elementAt(2);
									} else if (successOrFail.trim()
											.equalsIgnoreCase("true")
											&& vector.size() >= 5) {
										// Example: true~Approved~S1~R1~A1~D1 gives six fields,
										// which fill the message, stan id, RRNO and auth code,
										// plus the date since the size exceeds 5.
										this.displayMsg = (String) vector.elementAt(1);
										this.mStandId = (String) vector.elementAt(2);
										this.mRRNO = (String) vector.elementAt(3);
										this.mAuthCode = (String) vector.elementAt(4);
										if (vector.size() > 5) {
											this.mDate = (String) vector.elementAt(5);
										}
										System.out
												.println("Credit Sale Controller RRNO "
														+ this.mRRNO
														+ " mAuthCode "
														+ this.mAuthCode
														+ " date " + this.mDate);
									} else {
										displayMsg = "Invalid response from the MSwipe Server, please try again.";
									}
								}
							} catch (Exception e) {
								// Any decode or decrypt failure, including a password under four
								// characters, is reported as an invalid response.
								displayMsg = "Invalid response from the MSwipe Server, please try again.";
							}
						} else {
							displayMsg = "Invalid response from the MSwipe Server, please try again.";
						}
						// Only the first string element is read; any later ones are ignored.
						done = true;
						flag = true;
					}

					break;
				}
				// Prevents calling next() past the end of the document.
				if (eventType != XmlPullParser.END_DOCUMENT) {
					eventType = parser.next();
				}
			}
		} catch (Exception e) {
			// Parser setup or read errors replace any earlier message.
			displayMsg = "Error in processing Card Sale.";
		}
		return displayMsg;
	}

	/**
	 * Parses the stan id update response and stores the returned date and time.
	 */
	public String processStanID(String xmlData) {
		// Always returns an empty string; this local displayMsg shadows the field, which this
		// method leaves unchanged.
		String displayMsg = "";
		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(new StringReader(xmlData));
			boolean flag = false;
			boolean done = false;
			int eventType = parser.getEventType();
			while (!done) {
				switch (eventType) {
				case XmlPullParser.END_DOCUMENT:
					if (!flag) {
						displayMsg = "";
					}
					done = true;
					break;

				case XmlPullParser.START_TAG:
					String name = parser.getName();

					if ("string".equalsIgnoreCase(name)) {
						String text = parser.nextText();
						if (text == null) {
							text = "";
						}
						Vector vector = Constants.extractString(text, '~');

						// The second '~' field is taken as the date and time; fewer than two
						// fields leave mDateTime as it was.
						if (vector.size() >= 2) {
							this.mDateTime = (String) vector.elementAt(1);
						}
						done = true;
						flag = true;
					}

					break;
				}
				if (eventType != XmlPullParser.END_DOCUMENT) {
					eventType = parser.next();
				}
			}
		} catch (Exception e) {
			// Parse errors are swallowed, so parse carries on as if the reply had been read.
			displayMsg = "";
			e.printStackTrace();
		}
		return displayMsg;
	}

	/**
	 * Parses the signature upload response; returns an error message or an empty string.
	 */
	public String processSignature(String xmlData) {
		// Returns the server's failure text or the invalid-response text; an empty string means
		// the first field was true.
		String displayMsg = "";
		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(new StringReader(xmlData));
			boolean flag = false;
			boolean done = false;
			int eventType = parser.getEventType();
			while (!done) {
				switch (eventType) {
				case XmlPullParser.END_DOCUMENT:
					if (!flag) {
						displayMsg = "Invalid response from the MSwipe Server, please try again.";
					}
					done = true;
					break;

				case XmlPullParser.START_TAG:
					String name = parser.getName();

					if ("string".equalsIgnoreCase(name)) {
						String text = parser.nextText();
						if (text == null) {
							text = "";
						}
						Vector vector = Constants.extractString(text, '~');

						// Cases: an empty first field is invalid, false with a message returns
						// that message, false alone or any value other than true is invalid, and
						// true returns empty.
						if (vector.elementAt(0).toString().length() == 0) {
							displayMsg = "Invalid response from the MSwipe Server, please try again.";
						} else if (vector.elementAt(0).toString()
								.equalsIgnoreCase("false") && vector.size() >= 2) {
							displayMsg = vector.elementAt(1).toString();

						} else if (!vector.elementAt(0).toString()
								.equalsIgnoreCase("true")) {
							displayMsg = "Invalid response from the MSwipe Server, please try again.";
						}
						done = true;
						flag = true;
					}

					break;
				}
				if (eventType != XmlPullParser.END_DOCUMENT) {
					eventType = parser.next();
				}
			}
		} catch (Exception e) {
			displayMsg = "Error in uploading the receipt to Mswipe’s server.";
		}
		return displayMsg;
	}

    /**
     * Percent-encodes / : - + > < and space one character at a time, e.g. "a b+c" becomes
     * "a%20b%2Bc". Unlike DESede_BC.urlEncode it keeps '=', so name=value pairs stay intact.
     */
    private static String encodeUrlChars(String inputStr)
    {
        StringBuffer strBuff = new StringBuffer();
        for (int ix = 0; ix < inputStr.length(); ix++)
        {
            char c = inputStr.charAt(ix);
            switch (c)
            {
            case '/':
                strBuff.append("%2F");
                break;
            case ':':
                strBuff.append("%3A");
                break;
            case '-':
                strBuff.append("%2D");
                break;
            case '+':
                strBuff.append("%2B");
                break;
            case '>':
                strBuff.append("%3E");
                break;
            case '<':
                strBuff.append("%3C");
                break;
            case ' ':
                strBuff.append("%20");
                break;
            default:
                strBuff.append(c);
                break;
            }
        }
        return strBuff.toString();
     }

	/**
    * This is to handle the response from network loader.
    */
	public Handler creditSalenNetworkHandler = new Handler() {
		@Override
		public final void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			String data = bundle.getString("responsedata");
			String httpError = bundle.getString("httperror");
			parse(data, httpError);   			
		}     
	};


}
