/*
 * Static helpers around HttpURLConnection that catch every exception and return a sentinel
 * instead. A length or status comes back as 0, a connection as null, a failed read as -1 and a
 * failed write as false. A caller opens a connection, writes its body if it declared a length,
 * then reads the status and data; the body must be sent before the response is read.
 */
package com.velvaro.Borderlands2;

import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class GBXHTTP {

	private static final String TAG = "BL2";
    
	public static int getContentLength(HttpURLConnection connection) {
		int len;
		try {
			len = connection.getContentLength();
			}
		catch (Exception e) {
			Log.d(TAG, "getContentLength: " + e);
			len = 0;
		}
		return len;
	}

	public static long getDate(HttpURLConnection connection) {
		return connection.getDate();
	}
	
	public static int getStatusCode(HttpURLConnection connection) {
		int status;
		try {
			status = connection.getResponseCode();
			// Negative codes, such as -1 when the response is not valid HTTP, are clamped to 0 so
			// callers see a single failure value.
			if (status < 0)
				status = 0;
			}
		catch (Exception e) {
			Log.d(TAG, "getStatusCode: " + e);
			status = 0;
		}
		return status;
	}

	public static HttpURLConnection openConnection(String urlString,
			String method, String mimeType, String[] headers, int timeout,
			int writeContentLength) {
		HttpURLConnection connection;
		try {
			URL url = new URL(urlString);
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod(method);
			if (mimeType != null)
				if (method.equals("POST") || method.equals("PUT"))
					connection.setRequestProperty("Content-Type", mimeType);
				else
					connection.setRequestProperty("Accept", mimeType);
			if (headers != null) {
				// Headers arrive as a flat name,value array, and pairs are read from index 1 in
				// steps of 2. A trailing unpaired name is therefore dropped, e.g. {A,1,B} sets
				// only A.
				for (int i = 1; i < headers.length; i += 2) {
					connection.setRequestProperty(headers[i - 1], headers[i]);
				}
			}
			// The timeout is given in seconds; connect and read both use it in milliseconds.
			connection.setConnectTimeout(timeout * 1000);
			connection.setReadTimeout(timeout * 1000);
			connection.setDoInput(true);
			// Fixed-length mode must be set before connecting, and it requires writeData to send
			// exactly this many bytes.
			if (writeContentLength > 0) {
				connection.setDoOutput(true);
				connection.setFixedLengthStreamingMode(writeContentLength);
			}
		} catch (Exception e) {
			Log.d(TAG, "openConnection: " + e);
			connection = null;
		}
		return connection;
	}

	public static int readData(HttpURLConnection connection, byte[] data) {
		int len = 0;
		try {
			len = connection.getInputStream().read(data, 0, data.length);
			// End of stream (-1 from read) becomes 0, so 0 means no bytes on this call and only an
			// exception yields -1.
			if (len < 0)
				len = 0;
		} catch (Exception e) {
			Log.d(TAG, "readData: " + e);
			len = -1;
		}
		return len;
	}

	public static boolean writeData(HttpURLConnection connection, byte[] data) {
		boolean success = true;
		try {
			try (OutputStream out = connection.getOutputStream()) {
				out.write(data);
			}
		} catch (Exception e) {
			Log.d(TAG, "writeData: " + e);
			success = false;
		}
		return success;
	}

}
