/*
 * Sends a JSON array as a gzip-compressed HTTP POST and reads the reply over one connection kept
 * in the instance fields. sendPostJsonArrMsg opens a fresh connection and writes the body;
 * getRespJsonArrMsg then reuses that same connection to read the status and body, and closes it on
 * every path. The two calls must therefore run in that order, once per request. Any failure closes
 * the connection, after which getRespJsonArrMsg returns null until the next send. A test server
 * URL and a test mode from the settings database can override the target and the result.
 */
package com.lge.wfcconnectivity.att;

import android.content.Context;
import android.text.TextUtils;

import com.lge.wfcsupport.CommonConfig;
import com.lge.wfcsupport.WfcDBSetting;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;

public class PostConnectionClient {
	private Context mContext;

	private static boolean sDEBUG = CommonConfig.sDEBUG;

	public PostConnectionClient(Context context) {
		mContext = context;
	}

	/**
	 * Shared between the send and the response read, and cleared by httpClientClose.
	 */
	private HttpURLConnection myConnection = null;
	private URL myUrl = null;

	public void cleanup() {
		httpClientClose();
		myConnection = null;
		myUrl = null;
	}

	/**
	 * With reset false the current connection, possibly null, is returned unchanged; with reset
	 * true the previous one is closed first and a new one is opened with the timeouts below. An
	 * empty url gives null even when the test server override is on.
	 */
	private HttpURLConnection getMyConnection(String url, boolean reset) {
		if ( TextUtils.isEmpty(url)) {
			WfcLog.e("url is null");
			return null;
		}

		if (reset == false) return myConnection;

		httpClientClose();

		try {
			String type = null;

			// When TESTSERVER_USE is set, the stored test URL replaces the passed url, defaulting
			// to CommonConfig.URL_SES.
			if (WfcDBSetting.getBoolean(mContext, "TESTSERVER_USE", false, 2)) {
				String testurl = WfcDBSetting.getString(mContext, "TESTSERVER_URL", CommonConfig.URL_SES, 2);
				if (sDEBUG) WfcLog.d("URL_SES (testurl) : " + testurl);
				else WfcLog.d("URL_SES : using Test URL");
				myUrl = new URL(testurl);
			} else {
				myUrl = new URL(url);
			}

			type = myUrl.getProtocol();

			// Protocols other than http and https leave myConnection null, since the close above
			// cleared it, so for example an ftp URL yields null.
			if ("http".equalsIgnoreCase(type)) {
				myConnection = (HttpURLConnection) myUrl.openConnection();
			} else if ("https".equalsIgnoreCase(type)) {
				myConnection = (HttpsURLConnection) myUrl.openConnection();
			}

			if (myConnection != null) {
				// 30000 ms gives 30 seconds each to connect and to wait for data.
				myConnection.setConnectTimeout(30000);
				myConnection.setReadTimeout(30000);
			}

		} catch(Exception e) {
			// error. we had better check it after making to know what is error
			e.printStackTrace();
			// Malformed URLs and open failures land here and clear the fields, so null is
			// returned.
			httpClientClose();
		}
		return myConnection;
	}

	public void httpClientClose() {
		WfcLog.i("");
		if(myConnection != null) {
			WfcLog.d("URLConnection disconnect");
			myConnection.disconnect();
		}
		myConnection = null;
		myUrl = null;
	}

	/**
	 * Serialises the array, encodes it as UTF-8 and gzips it in memory; gzos must be closed before
	 * toByteArray so that the gzip trailer is in the buffer. Returns null if any step throws.
	 */
	private byte[] compressgzip(JSONArray jsonarr) {
		String bufjson = jsonarr.toString();
		byte[] result = null;

		if (sDEBUG) WfcLog.d("jsonarr : " + bufjson);

		if (bufjson != null) {
			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				GZIPOutputStream gzos = new GZIPOutputStream(baos);

				gzos.write(bufjson.getBytes("UTF-8"));
				gzos.close();

				result = baos.toByteArray();

				baos.close();
			} catch (Exception e) {
				// error. we had better check it after making to know what is error
				e.printStackTrace();
				WfcLog.e("Occured Exception", e);
				return null;
			}
		}
		if (sDEBUG && result != null) WfcLog.d("result : " + result.toString());
		return result;
	}

	/**
	 * Lines are joined without separators, so a body of a, newline, b comes back as ab; the reader
	 * uses the platform default charset. Returns null on IOException.
	 */
	private String decompressgzip(InputStream inputStream) {
		InputStreamReader inputStreamReader = null;
		BufferedReader bufferedReader = null;
		StringBuilder stringBuilder = null;

		try {
			GZIPInputStream gzipInputStream = new GZIPInputStream(inputStream);

			inputStreamReader = new InputStreamReader(gzipInputStream);
			bufferedReader = new BufferedReader(inputStreamReader);
			stringBuilder = new StringBuilder();

			String buffer;
			while ((buffer = bufferedReader.readLine()) != null) {
				stringBuilder.append(buffer);
			}

			gzipInputStream.close();
			inputStreamReader.close();
			bufferedReader.close();
		} catch (IOException e) {
			// error. we had better check it after making to know what is error
			e.printStackTrace();
			WfcLog.e("occured exception", e);
			return null;
		}
		return stringBuilder.toString();
	}

	/**
	 * Only writes the request; getRespJsonArrMsg reads the response later on the connection left
	 * open here. Returns false, with the connection closed, if the connection cannot be opened,
	 * compression fails or writing throws.
	 */
	public boolean sendPostJsonArrMsg(String url, JSONArray jsonArray) {
		HttpURLConnection myConnection = getMyConnection(url, true);

		if (myConnection == null) {
			WfcLog.e("URLConnection did not make!!");
			return false;
		}

		try {
			myConnection.setRequestMethod("POST");
			// Request header
			myConnection.addRequestProperty("Content-type", "application/json");
			// Matches the body that compressgzip produces, while the Accept-Encoding below allows
			// a gzip reply, which getRespJsonArrMsg detects from the response header.
			myConnection.addRequestProperty("Content-Encoding", "gzip");
			// Response header
			myConnection.addRequestProperty("Accept", "application/json");
			myConnection.addRequestProperty("Accept-Encoding", "gzip");

			myConnection.setDoInput(true);
			myConnection.setDoOutput(true);

			byte[] jsonMsg = compressgzip(jsonArray);
			if (jsonMsg == null) {
				WfcLog.e("compressgzip error");
				httpClientClose();
				return false;
			}

			// Getting the output stream connects if the connection is not yet connected, so
			// network errors from here on are caught below.
			BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(myConnection.getOutputStream());

			bufferedOutputStream.write(jsonMsg);
			bufferedOutputStream.flush();

			bufferedOutputStream.close();

			return true;
		} catch (Exception e) {
			// error. we had better check it after making to know what is error
			e.printStackTrace();
			httpClientClose();
			return false;
		}
	}


	/**
	 * Reading the status completes the request written by sendPostJsonArrMsg. A 200 reply with
	 * gzip encoding is decompressed, and a plain 200 reply is read as text; any other status has
	 * its error body logged and yields null. Example: a 403 reply logs its body and returns null.
	 */
	public String getRespJsonArrMsg(String url) {
		int testMode = 0;
		InputStream inputStream = null;
		InputStreamReader inputStreamReader = null;
		BufferedReader bufferedReader = null;

		HttpURLConnection myConnection = getMyConnection(url, false);
		String result_response = null;

		if (myConnection == null) {
			WfcLog.e("URLConnection is null!!");
			return null;
		}

		try {
			int statuscode = myConnection.getResponseCode();

			if (statuscode == HttpURLConnection.HTTP_OK && "gzip".equalsIgnoreCase(myConnection.getContentEncoding())) {
				inputStream = new BufferedInputStream(myConnection.getInputStream());

				result_response = decompressgzip(inputStream);
				if (sDEBUG) WfcLog.d("unzip result : " + result_response);
			} else {
				inputStream = new BufferedInputStream(statuscode == HttpURLConnection.HTTP_OK
						? myConnection.getInputStream() : myConnection.getErrorStream());

				StringBuilder stringBuilder = new StringBuilder();

				inputStreamReader = new InputStreamReader(inputStream);
				bufferedReader = new BufferedReader(inputStreamReader);

				String buffer;
				while ((buffer = bufferedReader.readLine()) != null) {
					stringBuilder.append(buffer);
				}

				WfcLog.d("HTTP Client response code : " + stringBuilder.toString());
				if (statuscode == HttpURLConnection.HTTP_OK) result_response = stringBuilder.toString();

				bufferedReader.close();
				inputStreamReader.close();
			}

			inputStream.close();

			WfcLog.d("URLConnection getRespJsonArrMsg got response code : " + statuscode);
		} catch (Exception e) {
			// error. we had better check it after making to know what is error
			e.printStackTrace();
			// The finally block still closes the connection, and the test mode check below is
			// skipped.
			return null;
		} finally {
			// Closing here on every path means each response read needs a new sendPostJsonArrMsg
			// first.
			httpClientClose();
		}

		// When sDEBUG is false, testMode stays 0 and the real result is returned.
		if (sDEBUG) testMode = WfcDBSetting.getInt(mContext, "TESTMODE", 0, 2);

		// test mode 12 (NO_RESP_ONCE) answers empty once, then switches to 8 (ENTITLEMENT_STATUS_1063)
		if (testMode == 12) {
			WfcDBSetting.updateInt(mContext, "TESTMODE", 8, 2);
			WfcLog.w("[TESTMODE] Change mode : NO_RESP_ONCE -> ENTITLEMENT_STATUS_1063");
			return "";
		} else {
			return result_response;
		}
	}
}
