/*
 * Static helpers over HttpURLConnection that turn every failure into a logged plain value: null,
 * 0, -1 or false, instead of an exception. A request body has to be sent with writeData before
 * getStatusCode or readData, because HttpURLConnection does not accept output once the response
 * has been read. After that, readData is called repeatedly until it returns 0 for end of stream or
 * -1 for an error.
 */
package com.fenvivik.Borderlands2;

import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class GBXHTTP
{
	private static final String TAG = "BL2";
	
	static public long getDate (HttpURLConnection var_Connection)
 	{
 		return var_Connection.getDate();
 	}
 	
 	/**
 	 * The library itself returns -1 when the length is unknown, and an exception here becomes 0,
 	 * so -1 and 0 mean different things to callers.
 	 */
 	static public int getContentLength (HttpURLConnection var_Connection)
 	{
 		int var_ContentLength;
	
		try
		{
			var_ContentLength = var_Connection.getContentLength();
		}
		catch( Exception e )
		{
			var_ContentLength = 0;
			Log.d(TAG, "getContentLength: " + e);
		}
 		
 		return var_ContentLength;
 	}
 	
 	/**
 	 * The content type is sent as Content-Type for POST and PUT and as Accept for every other
 	 * method. Any exception, such as a malformed URL or an unknown method, yields null.
 	 */
 	static public HttpURLConnection openConnection (String var_URL, String var_Method, String var_ContentType, String [] var_Headers, int var_Timeout, int var_ContentLength)
 	{
 		HttpURLConnection var_Connection;
 	
 		try
 		{
 			var_Connection = (HttpURLConnection)(new URL(var_URL)).openConnection();
	
			// Set the method.
			var_Connection.setRequestMethod(var_Method);
			
			// Set the content-type as requested.
			if (var_ContentType != null)
			{
				if ((var_Method.equals("POST")) || (var_Method.equals("PUT")))
					var_Connection.setRequestProperty("Content-Type", var_ContentType);
				else
					var_Connection.setRequestProperty("Accept", var_ContentType);
			}
	
			// Set the headers as requested.
			if (var_Headers != null)
			{
				// Headers form a flat array of name/value pairs, read two at a time. A trailing
				// name without a value is ignored, so {"A","1","B"} sets only A.
				for (int var_HeaderItr = 1; var_HeaderItr < var_Headers.length; var_HeaderItr += 2)
					var_Connection.setRequestProperty(var_Headers[var_HeaderItr - 1], var_Headers[var_HeaderItr]);
			}
	
			// Set the timeout.		
			var_Connection.setConnectTimeout(var_Timeout * 1000);
			var_Connection.setReadTimeout(var_Timeout * 1000);
	
			// Enable input.
			var_Connection.setDoInput(true);
			
			// Enable streaming output if we have a content length set.
			if (var_ContentLength > 0)
			{
				var_Connection.setDoOutput(true);
				// Fixed-length mode requires the body to be exactly this many bytes, otherwise the
				// write fails.
				var_Connection.setFixedLengthStreamingMode(var_ContentLength);
			}
 		}
 		catch( Exception e )
 		{
 			var_Connection = null;
 			Log.d(TAG, "openConnection: " + e);
 		}
 		
 		return var_Connection;
 	}

	static public int getStatusCode (HttpURLConnection var_Connection)
  	{
  		int var_ResponseCode;
	
		try
		{
			var_ResponseCode = var_Connection.getResponseCode();
			// getResponseCode returns -1 when the reply is not valid HTTP, and that is clamped so
			// 0 is the only "no usable status" value.
			if (var_ResponseCode < 0) var_ResponseCode = 0;
		}
		catch( Exception e )
		{
			var_ResponseCode = 0;
			Log.d(TAG, "getStatusCode: " + e);
		}
		
		return var_ResponseCode;
	}

	// returns: if fail, -1
 	// 			if end of stream, 0
 	//			else return size of result (non-zero and non-negative)
 	static public int readData (HttpURLConnection var_Connection, byte [] var_ResultArray)
 	{
 		int var_ResultSize;
 	
 		try
 		{
 			// The read may return fewer bytes than the array holds. End of stream (-1) becomes 0,
 			// and a zero-length array also yields 0.
 			var_ResultSize = var_Connection.getInputStream().read(var_ResultArray, 0, var_ResultArray.length);
 			if (var_ResultSize < 0) var_ResultSize = 0;
 		}
 		catch( Exception e )
 		{
 			var_ResultSize = -1;
 			Log.d(TAG, "readData: " + e);
 		}
 		
 		return var_ResultSize;
 	}

 	// returns: if fail, false
 	// 			otherwise, true
 	static public boolean writeData (HttpURLConnection var_Connection, byte [] var_DataArray)
 	{
 		try
 		{
 			// Write the data to the payload and close it.
			try (OutputStream var_Stream = var_Connection.getOutputStream())
			{
				var_Stream.write(var_DataArray);
			}
 		}
 		catch( Exception e )
 		{
 			Log.d(TAG, "writeData: " + e);
 			return false;
 		}
 		
 		return true;
 	}
}
