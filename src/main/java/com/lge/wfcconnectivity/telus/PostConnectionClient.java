/*
 * Sends HTTP or HTTPS POST requests, either as a form-encoded string or as JSON with an optional
 * Cookie header, and reads the reply in a separate call. Both steps share the single field
 * myConnection. A sendPost method opens a fresh connection through getMyConnection(url, true) and
 * writes the body. The caller must then call getResponse, which reads the status, headers and body
 * from that same connection and always disconnects it afterwards. If getResponse runs with no
 * pending connection, it returns a response with status -1. A stored TESTSERVER_USE flag redirects
 * every request to a test URL.
 */
package com.lge.wfcconnectivity.telus;

import android.content.Context;
import android.text.TextUtils;

import com.lge.wfcconnectivity.telus.ses.HttpConnectionResp;
import com.lge.wfcsupport.CommonConfig;
import com.lge.wfcsupport.WfcDBSetting;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class PostConnectionClient {

	/**
	 * Read from CommonConfig once, when the class loads; it decides whether URLs, headers and
	 * bodies are logged in full or only as short markers.
	 */
	private static boolean sDEBUG = CommonConfig.sDEBUG;

    private Context mContext = null;

    /**
     * Set by getMyConnection and cleared by httpClientClose; it carries the request from a
     * sendPost call to the following getResponse call.
     */
    private HttpURLConnection myConnection = null;

	public PostConnectionClient(Context service) {
		mContext = service;
	}

	private URL myUrl = null;

	public void cleanup() {
		httpClientClose();
		myConnection = null;
        myUrl = null;
	}


	/**
	 * An empty url returns null before any other check, even when the test server is enabled. With
	 * newObj false, the current connection is returned as is, possibly null. A URL whose protocol
	 * is neither http nor https leaves myConnection null, because httpClientClose has just cleared
	 * it, so null is returned.
	 */
	private HttpURLConnection getMyConnection(String url, boolean newObj) {

		if (TextUtils.isEmpty(url)) {
		    WfcLog.e("url is null");
		    return null;
		}

		if (!newObj) {
			return myConnection;
		}

		// Closing first means a new request never reuses an earlier connection or its headers.
		httpClientClose();

		try {
			boolean isUseTest = WfcDBSetting.getBoolean(mContext, "TESTSERVER_USE", false);

			if (isUseTest)
			{
				// When no test URL is stored, the default is CommonConfig.sURL_SES_TLS, not the
				// url argument.
				String testurl = WfcDBSetting.getString(mContext, "TESTSERVER_URL",
						CommonConfig.sURL_SES_TLS);
				if (sDEBUG) {
					WfcLog.d("URL_SES (testurl) : " + testurl);
				} else {
					WfcLog.d("URL_SES : using Test URL");
				}
				myUrl = new URL(testurl);
			} else {
				myUrl = new URL(url);
			}

			String type = myUrl.getProtocol();

			if ("http".equalsIgnoreCase(type))
			{
				myConnection = (HttpURLConnection) myUrl.openConnection();
			}
			else if ("https".equalsIgnoreCase(type))
			{
				myConnection = (HttpsURLConnection) myUrl.openConnection();
			}

			// Both timeouts are 30000 ms, which is 30 seconds.
			if (myConnection != null)
			{
				myConnection.setConnectTimeout(30000);
				myConnection.setReadTimeout(30000);
			}

		} catch (Exception e) {
			e.printStackTrace();
			httpClientClose();
		}

		return myConnection;
	}

	/**
	 * Can be called repeatedly, because a second call finds myConnection null and only resets the
	 * fields.
	 */
	public void httpClientClose() {
		WfcLog.i("");

		if (myConnection != null) {
			WfcLog.d("URLConnection disconnect");
			myConnection.disconnect();
		}
		myConnection = null;
		myUrl = null;
	}

	/**
	 * Must follow a sendPost call. Any exception, such as the IOException that getInputStream
	 * throws for error statuses, makes this return null rather than a response, so callers must
	 * check for null.
	 */
	public HttpConnectionResp getResponse() {

		int statuscode = -1;
		String body = "";
		// A local reference is kept because the finally block clears the field, and the headers
		// are still read from it at the end.
		HttpURLConnection connection = myConnection;

		if (connection == null)	{
		    WfcLog.e("URLConnection is null!!");
			return new HttpConnectionResp(statuscode, new HashMap<String, List<String>>(), "");
		}

		InputStream in = null;
		InputStreamReader inp = null;
		BufferedReader bin = null;

		try {
			statuscode = connection.getResponseCode();

			WfcLog.d("HTTP Client response code : " + statuscode);
			if (sDEBUG == true) {
				Map<String, List<String>> headerFields = connection.getHeaderFields();
				for (Map.Entry<String, List<String>> data : headerFields.entrySet()) {
					WfcLog.d(data.getKey() + " " + data.getValue());
				}
			}

			StringBuilder bodybuilder = new StringBuilder();
			String temp = null;

			in = new BufferedInputStream(connection.getInputStream());
			inp = new InputStreamReader(in);
			bin = new BufferedReader(inp);
			// readLine drops line terminators, so a body of "{\n\"a\":1\n}" is stored as
			// "{\"a\":1}".
			while ((temp = bin.readLine()) != null) {
				bodybuilder.append(temp);
			}

			WfcLog.d("Body : " + bodybuilder.toString());

			body = bodybuilder.toString();

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			closeStream(bin);
			closeStream(inp);
			closeStream(in);
			httpClientClose();
		}

		return new HttpConnectionResp(statuscode, connection.getHeaderFields(), body);
	}

	/**
	 * Only writes the request; the reply is read by a later getResponse call. If writing fails,
	 * the connection is closed, and getResponse then returns status -1.
	 */
	public void sendPostString(String url, String body) {
	    HttpURLConnection connection = getMyConnection(url, true);

        if (connection == null) {
            WfcLog.e("URLConnection did not make!!");
            return;
        }

		DataOutputStream os = null;
		BufferedOutputStream bos = null;

		try {
			connection.setRequestMethod("POST");
			connection.addRequestProperty("Content-type", "application/x-www-form-urlencoded");
			connection.addRequestProperty("Accept", "application/json");

			// This static setter changes the default for every HttpURLConnection created
			// afterwards in the process, not only this one.
			HttpURLConnection.setFollowRedirects(false);

			connection.setDoInput(true);
			// setDoOutput(true) must be set before getOutputStream can be used for the body.
			connection.setDoOutput(true);

			if (sDEBUG) {
				WfcLog.d("Url : " + url);

				Map<String, List<String>> prop = connection.getRequestProperties();
				for (Map.Entry<String, List<String>> entry : prop.entrySet()) {
					WfcLog.d(entry.getKey() + " " + entry.getValue());
				}

				WfcLog.d("request body : " + body);
			} else {
				WfcLog.d("Send POST request");
			}

			bos = new BufferedOutputStream(connection.getOutputStream());
			os = new DataOutputStream(bos);

			// writeBytes keeps only the low 8 bits of each char, so the body is expected to be
			// ASCII, for example already URL-encoded.
			os.writeBytes(body);
			os.flush();
			os.close();
			bos.close();

		} catch (ProtocolException e) {
			e.printStackTrace();
			httpClientClose();
		} catch (IOException e) {
			e.printStackTrace();
			httpClientClose();
		}
	}

    /**
     * The headers list must be null or non-empty, since element 0 is read without a size check.
     * Its entries are joined into one Cookie header, so ["a=1", "b=2"] becomes "a=1; b=2".
     */
    public void sendPostJsonObj(String url, List<String> headers, JSONObject bodyjson) {

		HttpURLConnection connection = getMyConnection(url, true);

        if (connection == null) {
            WfcLog.e("URLConnection did not make!!");
            return;
        }

		DataOutputStream os = null;
		BufferedOutputStream bos = null;

		try {
			connection.setRequestMethod("POST");
			connection.addRequestProperty("Content-type", "application/json");
			connection.addRequestProperty("Accept", "application/json");

			HttpURLConnection.setFollowRedirects(false);

			if (headers != null)
			{
				String headerstr = headers.get(0);
				for (int i = 1; i < headers.size(); i++)
				{
				    headerstr = headerstr + "; " + headers.get(i);
				}
				// This also skips the header when the list holds a single empty string.
				if (!TextUtils.isEmpty(headerstr))
				{
					connection.addRequestProperty("Cookie", headerstr);
				}
			}

			connection.setDoInput(true);
			connection.setDoOutput(true);

			if (sDEBUG) {
				WfcLog.d("Url : " + url);
			} else {
				WfcLog.d("Send POST");
			}

			if (sDEBUG) {
				Map<String, List<String>> prop = connection.getRequestProperties();
				for (Map.Entry<String, List<String>> entry : prop.entrySet()) {
					WfcLog.d(entry.getKey() + " " + entry.getValue());
				}
				WfcLog.d(bodyjson.toString());
			} else {
				// hide credential information
				String printbody = bodyjson.toString().replaceAll("\":\"[a-zA-Z0-9/+=_-]*", ": *");
				WfcLog.d(printbody);
			}

			bos = new BufferedOutputStream(connection.getOutputStream());
			os = new DataOutputStream(bos);
			os.write(bodyjson.toString().getBytes("UTF-8"));
			os.flush();
			os.close();
			bos.close();

		} catch (ProtocolException e) {
			e.printStackTrace();
			httpClientClose();
		} catch (IOException e) {
			e.printStackTrace();
			httpClientClose();
		}
	}

	/**
	 * Null is ignored, and an IOException is logged and swallowed, so getResponse's finally block
	 * goes on to close the remaining streams and the connection.
	 */
	public void closeStream(Closeable closeable) {

		if (closeable == null)
			return;

		try {
			closeable.close();
		}catch (IOException ioe) {
            WfcLog.d("IOException in closeStream");
            WfcLog.d("" + ioe.getLocalizedMessage());
		}
	}
}
