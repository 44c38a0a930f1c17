/*
 * Sends merchant login or password-change requests over HTTP and reports the parsed reply to a
 * caller's Handler. Each public method records the handler, URL and a request mode before calling
 * start(), and parse branches on that mode. A login reply carries '~'-separated fields in a string
 * element. Its second field is triple-DES decrypted with a key built from its third field and
 * mTempPassword. The decrypted merchant details are stored in Constants fields before a small
 * escaped XML summary is sent. A password-change reply is read as a status and a message, and both
 * branches send a status word and payload under the HttpResponse key.
 */
package org.dravator.sdk.Controller;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.util.Vector;

import org.dravator.sdk.Util.Base64;
import org.dravator.sdk.network.HttpLoader;
import org.xmlpull.v1.XmlPullParser;

public class MerchantController extends HttpLoader {

	private Handler replyHandler;
	
	/**
	 * Must hold at least four characters before a login reply is parsed, because its first four
	 * characters complete the decryption key. A shorter value makes the login fail as an invalid
	 * response.
	 */
	public String mTempPassword="";
	/**
	 * 0 selects the login branch of parse and 1 the password-change branch. It is a single field,
	 * so the branch taken is whichever mode was set last before parse runs.
	 */
	private int requestMode = 0;

	public MerchantController() {
		super("");		
	}

	/**
	 * Only the handler and URL are recorded here; the decryption key for the reply takes its
	 * password part from mTempPassword instead.
	 */
	public void validateMerchat(String requestId, String password,
			Handler replyHandler, String URL) {
		requestMode = 0;
		this.replyHandler = replyHandler;
		mQueryUrl = URL;
		start();

	}

	// change the merchant password
	public void changeMerchatPassword(String requestId, String oldPassword, String newPassword,
			Handler replyHandler, String URL) {
		requestMode = 1;
		this.replyHandler = replyHandler;
		mQueryUrl = URL;
		start();
	}

	@Override
	public void parse(String responseString, String inErrorMsg) {
		if (requestMode == 0) {

			// Receives the first decrypted field, "true" or "false", which becomes the
			// NotFirstTimeLogin value.
			StringBuffer notFirstTimeLogin = new StringBuffer("");

			if (inErrorMsg.length() == 0) {
				XmlPullParser xmlPullParser = Xml.newPullParser();
				String errMsg = "";
				boolean resFound = false;
				boolean xmlData = false;
				Vector data;
				try {

					xmlPullParser.setInput(new StringReader(responseString));
					// Only the first string element is read: resFound is set after it, whether or
					// not its content was valid.
					for (int eventType = xmlPullParser.getEventType(); !resFound;) {
						switch (eventType) {
						case XmlPullParser.END_DOCUMENT:
							resFound = true;

							if (xmlData == false) {
								errMsg = "Invalid response from the MSwipe Server, please try again.";
							}
							break;
						case XmlPullParser.START_TAG:
							String tagName = xmlPullParser.getName();

							if ("string".equalsIgnoreCase(tagName)) {
								xmlData = true;
								String value = xmlPullParser.nextText();
								if (value == null)
									value = "";
								data = Constants.extractString(value, '~');

								if (data.size() == 0) {
									errMsg = "Invalid response from the MSwipe Server, please try again.";
								} else {

									// Two outer shapes are accepted. "false~message" makes the
									// server's message the error, and "true~cipher~key" supplies a
									// Base64 key and an encrypted payload. Any other first field
									// or field count is an invalid response.
									String errCode = (String) data.elementAt(0);
									if (errCode.trim().equalsIgnoreCase(
											"false")) {
										if (data.size() != 2) {
											errMsg = "Invalid response from the MSwipe Server, please try again.";
										} else {
											errMsg = (String) data.elementAt(1);
										}
									} else if (errCode.trim().equalsIgnoreCase(
											"true")) {
										if (data.size() != 3) {
											errMsg = "Invalid response from the MSwipe Server, please try again.";
										} else {

											String hashKey = (String) data.elementAt(2);
											// An empty key is rejected before any decoding.
											if (hashKey.length() > 0) {

												try {
													// the key is the decoded server key followed by the first four password characters
													byte[] pKey = Base64
															.decode(hashKey,
																	0, hashKey
																			.length());
													String serverKey = new String(
															pKey);
													String hashKeyFromEncoding = serverKey
															+ mTempPassword.substring(0,
																	4);

													DESede_BC des = new DESede_BC(
															hashKeyFromEncoding
																	.getBytes("UTF-8"));
													String orginal = des
															.decryptBase64((String) data
																	.elementAt(1));

													// The decrypted payload is split again on '~', and
													// its first field must read true or false.
													Vector fields = Constants
															.extractString(
																	orginal,
																	'~');

													String tempcheck =  (String) fields
															.elementAt(0);

													if (tempcheck.length() == 0) {
														errMsg = "Invalid response from the MSwipe Server, please try again.";

													} else if (((String) fields
															.elementAt(0))
															.trim()
															.equalsIgnoreCase(
																	"false")
															|| ((String) fields
																	.elementAt(0))
																	.trim()
																	.equalsIgnoreCase(
																			"true")) {

														// Five fields give flag, first name, reference id,
														// tip flag and notes flag, and six fields insert the
														// IMEI after the first name. For example,
														// "false~N1~R7~Y~N" sets mFirstName to N1,
														// mReferenceId to R7, mTipRequired to Y and
														// mNotesRequired to N, and NotFirstTimeLogin becomes
														// false.
														if (fields.size() == 5) {
															notFirstTimeLogin.append((String) fields
																	.elementAt(0));
															
															System.out
																	.println("The imei no is "
																			+ Constants.mImei);
															Constants.mFirstName = (String) fields
																	.elementAt(1);
															Constants.mReferenceId = (String) fields
																	.elementAt(2);
															Constants.mTipRequired = (String) fields
																	.elementAt(3);
															Constants.mNotesRequired = (String) fields
																	.elementAt(4);
														} else if (fields.size() == 6) {
															notFirstTimeLogin.append((String) fields
																	.elementAt(0));
															Constants.mFirstName = (String) fields
																	.elementAt(1);
																	
															Constants.mImei = (String) fields
																	.elementAt(2);
															Constants.mReferenceId = (String) fields
																	.elementAt(3);
															System.out
																	.println("the size is   "
																			+ fields.size());
															Constants.mTipRequired = (String) fields
																	.elementAt(4);
															Constants.mNotesRequired = (String) fields
																	.elementAt(5);
															System.out
																	.println("The imei no is "
																			+ Constants.mImei);
														} else {
															errMsg = "Invalid response from the MSwipe Server, please try again.";
														}
													} else {
														errMsg = "Invalid response from the MSwipe Server, please try again.";
													}

												} catch (Exception e1) {
													// Any failure while decoding, decrypting or indexing
													// the payload is reported as an invalid response,
													// including an empty decrypted field list.
													errMsg = "Invalid response from the MSwipe Server, please try again.";
												}

											} else {
												errMsg = "Invalid response from the MSwipe Server, please try again.";
											}
										}
									} else {
										errMsg = "Invalid response from the MSwipe Server, please try again.";
									}

								}
								resFound = true;
							}
							break;

						}

						if (eventType != XmlPullParser.END_DOCUMENT)
							eventType = xmlPullParser.next();
					}

				} catch (IOException e) {
					// Both exception kinds produce the same login failure message.
					errMsg = "Unable to login, please try again.";
				} catch (Exception e) {
					errMsg = "Unable to login, please try again.";
				}

				// The parse outcome replaces the empty incoming message, so an empty value
				// afterwards means success.
				inErrorMsg = errMsg;
			}

			Message msg = new Message();
			Bundle b = new Bundle();
			msg.what = 0;
			// Only the first two entries are filled: the status word and the payload.
			String[] array = { "", "", "", "" };

			if (inErrorMsg.length() == 0) {
				array[0] = "success";
				

				// The success payload is a MerchantLogin document holding the flag and the name
				// and reference id just stored in Constants, each XML-escaped.
				String[] trxTags = { "NotFirstTimeLogin", "FirstName", "ReferenceId"};
				String[] trxValues = {notFirstTimeLogin.toString(), Constants.mFirstName, Constants.mReferenceId};
				String rootString = "<MerchantLogin xmlns=\"MSWIPEGATEWAY\">";
				for (int i = 0; i < trxTags.length; i++) {
					rootString += "<" + trxTags[i] + ">";
					rootString += Constants.escapeXml(trxValues[i]);
					rootString += "</" + trxTags[i] + ">";
				}

				rootString += "</MerchantLogin>";

				array[1] = rootString;
			} else {
				array[0] = "error";

				array[1] = inErrorMsg;
			}

			b.putStringArray("HttpResponse", array);
			msg.setData(b);

			replyHandler.sendMessage(msg);

		} else {
			// Collects the server's message when a password change succeeds.
			StringBuffer message = new StringBuffer("");

			if (inErrorMsg.length() == 0) {
				XmlPullParser xmlPullParser = Xml.newPullParser();
				String errMsg = "";
				boolean resFound = false;
				boolean xmlData = false;
				Vector data;
				try {

					xmlPullParser.setInput(new StringReader(responseString));
					for (int eventType = xmlPullParser.getEventType(); !resFound;) {
						switch (eventType) {
						case XmlPullParser.END_DOCUMENT:
							resFound = true;

							if (xmlData == false) {
								errMsg = "Invalid response from the MSwipe Server, please try again.";
							}
							break;
						case XmlPullParser.START_TAG:
							String tagName = xmlPullParser.getName();

							if ("string".equalsIgnoreCase(tagName)) {
								xmlData = true;
								String value = xmlPullParser.nextText();
								data = Constants.extractString(value, '~');

								if (data.size() == 0) {
									errMsg = "Invalid response from the MSwipe Server, please try again.";
								} else {

									String errCode = (String) data.elementAt(0);
									// A password-change reply must have exactly two fields with a
									// non-empty first one. "false~reason" makes the reason the
									// error, and any other first value counts as success, so
									// "true~Password updated" sends success with that text.
									if (errCode.length() == 0) {
										errMsg = "Invalid response from the MSwipe Server, please try again.";
									} else {
										if (data.size() != 2) {
											errMsg = "Invalid response from the MSwipe Server, please try again.";
										} else {

											if (errCode.trim().equalsIgnoreCase(
													"false")) {
												errMsg = (String) data
														.elementAt(1);

											} else {
												message.append((String) data
														.elementAt(1));
												
											}
										}
									}

								}
								resFound = true;
							}
							break;

						}

						if (eventType != XmlPullParser.END_DOCUMENT)
							eventType = xmlPullParser.next();
					}

				} catch (Exception e) {
					// Any parser exception replaces earlier error text with this message.
					errMsg = "Error in processing your change password request.";
				}

				inErrorMsg = errMsg;
			}
			Message msg = new Message();
			Bundle b = new Bundle();
			msg.what = 0;
			String[] array = { "", "" };

			if (inErrorMsg.length() == 0) {
				array[0] = "success";

				array[1] = message.toString();
			} else {
				array[0] = "error";

				array[1] = inErrorMsg;
			}

			b.putStringArray("HttpResponse", array);
			msg.setData(b);

			// Sent with what 0 in both branches; the first array entry distinguishes success from
			// error.
			replyHandler.sendMessage(msg);

		}
	}
}
