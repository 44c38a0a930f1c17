package org.dravator.sdk.Controller;

import java.util.Vector;

/**
 * Values shared by the controllers: the device id, the merchant's login details and the
 * gateway's address.
 */
public class Constants {

	/** Wi-Fi MAC address of the device, sent as the IMEI. */
	public static String mImei = "";
	public static String mFirstName = "";
	public static String mReferenceId = "";
	public static String mTipRequired = "";
	public static String mNotesRequired = "";

	/**
	 * Gateway host[:port] and path, ending in "/": requests go to "https://" + baseURL + name,
	 * and the receipt upload to the folder one level up. An app sets it to its gateway.
	 */
	public static String baseURL = "localhost:8443/gateway/service/";

	/**
	 * Splits text at every separator and keeps the empty parts, a trailing one included:
	 * "a/b/c/" gives [a, b, c, ""].
	 */
	public static Vector extractString(String text, char separator) {
		Vector parts = new Vector();
		int start = 0;
		int end;
		while ((end = text.indexOf(separator, start)) != -1) {
			parts.addElement(text.substring(start, end));
			start = end + 1;
		}
		parts.addElement(text.substring(start));
		return parts;
	}

	/** Escapes &, < and >, so a value can stand as the text of an XML element. */
	public static String escapeXml(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
