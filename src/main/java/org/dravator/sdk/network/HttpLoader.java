/*
 * Runs one HTTPS request on its own thread and hands back the response text and an error string.
 * Callers set the public fields (post data, upload bytes, multipart params and image) before
 * start(). run() calls httpRequest(), which builds the URL from Constants.baseURL, sends a GET, a
 * POST or a multipart POST, and reads the body only on status 200. The result goes as a message to
 * the Handler given to setNetworkHandler or, when there is none, to the parse hook that subclasses
 * override. The connection field is shared with cancel(), which may be called from another thread.
 */
package org.dravator.sdk.network;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.dravator.sdk.Controller.Constants;

public class HttpLoader extends Thread {
	public String mQueryUrl = null;
	public boolean isPost = false;
	public String mPostData = "";
	public boolean isUpload = false;
	/**
	 * Holds the body to send when isUpload is set; otherwise it is filled from mPostData. It is
	 * set to null when a request ends, so a reused loader needs it set again.
	 */
	public byte[] responseBytes = null;
	public byte[] imgBytes = null;
	public boolean isMultipart = false;
	private StringBuffer errorMessage;
	/**
	 * Volatile so that cancel(), running on another thread, sees the connection stored by
	 * httpRequest and can disconnect it.
	 */
	private volatile HttpURLConnection connection;
	private volatile boolean cancelled = false;

	/** The params used for sending the upload image process. */
	public Hashtable params = null;

	/**
	 * When this is null, results go to parse() instead of a message.
	 */
	private Handler networkHandler = null;

	public HttpLoader(String queryUrl) {
		this.mQueryUrl = queryUrl;

	}

	public void setNetworkHandler(Handler nh) {
		this.networkHandler = nh;
	}

	public void run() {
		httpRequest();

	}

	// Wakes a thread waiting on this loader's monitor.
	public synchronized void go() {
		notify();
	}

	// Stops the request: its open connection is closed, so a blocked connect, write or read
	// fails at once, and no result is delivered.
	public void cancel() {
		try {
			cancelled = true;
			if (connection != null) {
				connection.disconnect();
			}
		} catch (Exception e) {
		}
	}

	public void httpRequest() {

		InputStreamReader br = null;
		URL url = null;
		URLConnection urlConn = null;
		StringBuffer sb = new StringBuffer();
		char[] buffer = new char[2000];
		OutputStream stream = null;
		errorMessage = new StringBuffer();
		try {
			String requestURL = "";

			// Multipart requests use a shorter base. The loop joins all but the last two elements
			// of the base URL's split on '/', each with a trailing slash: elements a, b, c, d give
			// "a/b/". Fewer than three elements give an empty prefix.
			if (isMultipart) {
				Vector post_parts = Constants.extractString(
						Constants.baseURL, '/');
				String parts = "";
				int i = 0;
				for (int j = post_parts.size() - 2; j > 0; j--) {
					parts = parts + post_parts.elementAt(i) + "/";
					i++;
				}
				requestURL = "https://" + parts + mQueryUrl;
			} else {
				requestURL = "https://" + Constants.baseURL + mQueryUrl;
			}
			System.out.println("The request url is  " + requestURL);
			url = new URL(requestURL);

			urlConn = url.openConnection();
			if (!(urlConn instanceof HttpURLConnection)) {
				errorMessage.append("Incorrect HTTP URL.");
			} else {
				connection = (HttpURLConnection) urlConn;
				// Catches a cancel that arrived before the connection was stored, so no bytes are
				// sent; the finally block still runs and nothing is delivered.
				if (cancelled) {
					return;
				}
				// Both timeouts are 20 seconds. Expiry raises an IOException, which is reported as
				// a connection error.
				connection.setConnectTimeout(20 * 1000);
				connection.setReadTimeout(20 * 1000);
				if (isMultipart) {
					connection.setDoOutput(true);
					connection.setDoInput(true);
					connection.setRequestMethod("POST");
					String boundary = "----------V2ymHFg03ehbqgZCaKO6jy";

					connection.setRequestProperty(
							"Content-Type",
							"multipart/form-data; boundary="
									+ boundary);

					stream = connection.getOutputStream();
					String newLine = "\r\n";
					String twoHyphens = "--";
					// The preamble holds one part per params entry and, when imgBytes is set, the
					// file part's headers. The image bytes and the closing boundary follow it on
					// the same stream.
					String boundryMessage = buildMultipartBody(boundary);

					System.out.println("The boundry message is " + boundryMessage);
					stream.write(boundryMessage.getBytes());

					if (imgBytes != null) {
						System.out
								.println("The Image to be uploaded length is "
										+ imgBytes.length);
						int totalRequestLength = imgBytes.length;
						int packetSize = 1024;
						int bytesWritten = 0;
						// Write the image in chunks of at most packetSize bytes
						do {
							// min is the size of this chunk: 2500 image bytes are written as 1024,
							// 1024, then 452. A zero-length image writes nothing and leaves the
							// loop after one pass.
							int min = Math.min(bytesWritten + packetSize, imgBytes.length) - bytesWritten;

							stream.write(imgBytes, bytesWritten,
									min);
							bytesWritten += min;
						} while (bytesWritten < totalRequestLength);
					}
					stream.write((newLine + twoHyphens + boundary + twoHyphens + newLine)
							.getBytes());

				}

				else if (!isPost) {
					connection.setAllowUserInteraction(false);
					connection.setRequestMethod("GET");
					connection.setInstanceFollowRedirects(true);
					connection.connect();

				} else {
					System.out.println("Its a post method");

					connection.setDoOutput(true);

					// Without isUpload the body is mPostData encoded in UTF-8. With isUpload,
					// responseBytes must already hold the body.
					if (!isUpload)
						responseBytes = mPostData.getBytes("UTF-8");
					Log.v("HttpLoader", "" + responseBytes.length);
					stream = connection.getOutputStream();

					if (!isUpload) {
						for (int i = 0; i < responseBytes.length; i++) {
							stream.write(responseBytes[i]);
						}
					} else {
						stream.write(responseBytes);
					}

				}

				// A GET request has no output stream to flush
				if (stream != null) {
					stream.flush();
					stream.close();
				}
				// getResponseCode sends the request if it has not gone yet and waits for the
				// status.
				int responseCode = connection.getResponseCode();
				System.out.println("The Response code is " + responseCode);
				if (responseCode == 200) {
					br = new InputStreamReader(connection.getInputStream());
					// responseCode is reused here as the count of chars read. A count of zero or
					// -1 ends the loop.
					while ((responseCode = br.read(buffer)) > 0) {
						sb.append(String.copyValueOf(buffer, 0, responseCode));
						buffer = new char[2000];
					}
					br.close();
					connection.disconnect();
					responseBytes = null;
				} else {
					// Any status other than 200 leaves the body empty and records the code and
					// message.
					errorMessage.append("Unable to connect to mSwiper server, "
							+ connection.getResponseCode() + " "
							+ connection.getResponseMessage());
				}
			}
		} catch (MalformedURLException mal) {
			mal.printStackTrace();
			errorMessage.append("Error connecting to the internet, please try again");
		} catch (IOException e) {
			errorMessage.append("Error connecting to the internet, please try again");
			e.printStackTrace();
		} catch (Exception e) {
			errorMessage.append("Error connecting to the internet, please try again");
			e.printStackTrace();
		} finally {
			// The stream may be null here. The first exception skips the remaining steps without
			// any report, so the connection is closed first.
			try {
				if (connection != null)
					connection.disconnect();
				if (br != null)
					br.close();
				responseBytes = null;
				stream.flush();
				stream.close();
			} catch (Exception e) {
			}
		}

		System.out.println("Network Manager : The http resposnse is " + sb.toString());
		System.out.println("Network Manager : The network error is " + errorMessage.toString());
		// A cancelled request delivers nothing, even if it completed.
		if (cancelled) {
			return;
		}

		if (networkHandler == null) {
			parse(sb.toString(), errorMessage.toString());
		} else {
			// The message has what set to 0. The error string is empty when the status was 200 and
			// no exception was thrown.
			Message msg = new Message();
			Bundle messageBundle = new Bundle();
			msg.what = 0;
			messageBundle.putString("httperror", errorMessage.toString());
			messageBundle.putString("responsedata", sb.toString());
			msg.setData(messageBundle);
			networkHandler.sendMessage(msg);
		}
	}

	/**
	 * Empty hook for subclasses. It is called on the loader thread when no Handler is set.
	 */
	protected void parse(String responseData, String responseError) {

	}

	/**
	 * Each params key and value is cast to String, so params must be set and hold only strings.
	 * Every part, the last included, is followed by a boundary line, so the file part or the
	 * closing boundary comes next.
	 */
	private String buildMultipartBody(String boundary) {

		String attachmentName = "filename";

		// The file name is the current time in milliseconds with a .jpg suffix.
		String fileName = String.format("%d.jpg", System.currentTimeMillis());
		String contentType = "image/jpg";

		StringBuffer result = new StringBuffer();

		result.append("--").append(boundary).append("\r\n");

		for (Enumeration p = params.keys(); p.hasMoreElements();) {

			String key = (String) p.nextElement();
			String value = (String) params.get(key);

			result.append(
					"Content-Disposition: form-data; name=\"" + key + "\"")
					.append("\r\n").append("\r\n").append(value).append("\r\n")
					.append("--").append(boundary).append("\r\n");
		}
		if (imgBytes != null) {
			result.append(
					"Content-Disposition: form-data; name=\"" + attachmentName
							+ "\"; filename=\"" + fileName + "\"").append(
					"\r\n");
			result.append("Content-Type: " + contentType).append("\r\n\r\n");
		}
		return result.toString();
	}

}
