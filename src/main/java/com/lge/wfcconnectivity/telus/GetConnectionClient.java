/*
 * Performs one GET request and reads its response for the entitlement flow. sendGetMsg closes any
 * previous connection, opens a new one and configures it. getRespMsg then uses that same stored
 * connection to read the status, headers and body, and it always closes the connection, so the two
 * calls must alternate in that order. A stored test-server setting can replace the requested URL.
 * Loading the class installs TLSSocketFactory as the default HTTPS socket factory for the process,
 * and useDefaultTrustManagers replaces it with one built on the platform trust managers.
 */
package com.lge.wfcconnectivity.telus;

import android.content.Context;
import android.text.TextUtils;

import com.lge.wfcconnectivity.telus.ses.HttpConnectionResp;
import com.lge.wfcsupport.CommonConfig;
import com.lge.wfcsupport.WfcDBSetting;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class GetConnectionClient {
	private static boolean sDEBUG = CommonConfig.sDEBUG;
	private HttpURLConnection myConnection = null;
	private URL myUrl = null;
	private Context mContext;	

	public GetConnectionClient(Context ct) {
		mContext = ct;
	}

	/**
	 * With reset false the stored connection is returned as is, possibly null. With reset true the
	 * old connection is closed and a new one is opened with 30 s connect and read timeouts.
	 * Protocols other than http and https leave it null, and any exception closes it and returns
	 * null. An empty url returns null even when the test server is on.
	 */
	private HttpURLConnection getMyConnection(String url, boolean reset) {

		if(TextUtils.isEmpty(url)) {
			WfcLog.e("url is null");
			return null;
		}

		if(!reset)
			return myConnection;

		httpClientClose();

		try {
			// The test-server flag overrides the given url, falling back to
			// CommonConfig.sURL_SES_TLS when no test URL is stored.
			if(WfcDBSetting.getBoolean(mContext, "TESTSERVER_USE", false)) {
				String testurl = WfcDBSetting.getString(mContext, "TESTSERVER_URL", CommonConfig.sURL_SES_TLS);

				if(sDEBUG)
					WfcLog.d("URL_SES (testurl) : "+testurl);
				else
					WfcLog.d("URL_SES : using Test URL");

				myUrl = new URL(testurl);
			} else {
				myUrl = new URL(url);
			}
			String type = myUrl.getProtocol();

			if("http".equalsIgnoreCase(type)){
				myConnection = (HttpURLConnection) myUrl.openConnection();
			} else if ("https".equalsIgnoreCase(type)){
				myConnection = (HttpsURLConnection) myUrl.openConnection();
			}

			if(myConnection != null){
				myConnection.setConnectTimeout(30000);
				myConnection.setReadTimeout(30000);

				if(sDEBUG) {
					Map<String, List<String>> reqHeader = myConnection.getRequestProperties();
					for(Map.Entry<String, List<String>> entry : reqHeader.entrySet()) {
						WfcLog.d(entry.getKey() + " "+entry.getValue());
					}		
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			httpClientClose();
		}

		return myConnection;
	}
	/**
	 * Can be called repeatedly; both fields end up null either way.
	 */
	public void httpClientClose() {
		WfcLog.i("");

		if(myConnection != null){
			WfcLog.d("URLConnection disconnect");
			myConnection.disconnect();
		}
		
		myConnection = null;
		myUrl = null;
	}

	/**
	 * hdr is the URL. Nothing goes over the network here: the request is sent when getRespMsg
	 * calls getResponseCode.
	 */
	public boolean sendGetMsg(String hdr) {
		if(sDEBUG)
			WfcLog.i(hdr);
		else
			WfcLog.i("Send GET request");

		HttpURLConnection httpUrl = getMyConnection(hdr, true);

		if(httpUrl == null) {
			WfcLog.e("URLConnection did not make!!");
			return false;
		}

		try {
			httpUrl.setRequestMethod("GET");
			httpUrl.addRequestProperty("accept", "application/json");
			// This setter is static, so automatic redirects are turned off for every
			// HttpURLConnection created afterward in the process.
			HttpURLConnection.setFollowRedirects(false);
			httpUrl.setDoInput(true);
			httpUrl.setDoOutput(false);

			return true;
		} catch (Exception e) {
			e.printStackTrace();
			httpClientClose();
		}

		return false;
	}

	/**
	 * Returns status -1 with empty headers and body when no connection is stored, and null on any
	 * exception. The body is read only for status 200, with its lines joined without line breaks,
	 * and stays empty for every other status.
	 */
	public HttpConnectionResp getRespMsg() {
		HttpConnectionResp mConnResp;
		int statuscode = -1;
		HttpURLConnection httpUrl;
		String body = "";
		Map<String, List<String>> respHeader;

		httpUrl = myConnection;

		if(httpUrl == null) {
			WfcLog.e("URLConnection is null!!");
			respHeader = new HashMap<String, List<String>>();
			mConnResp = new HttpConnectionResp(statuscode, respHeader, body);
			return mConnResp;
		}

		InputStream inputStream = null;
		InputStreamReader inputStreamReader = null;
		BufferedReader bufferedReader = null;

		try {
			statuscode = httpUrl.getResponseCode();

			respHeader = httpUrl.getHeaderFields();
			if(sDEBUG) {
				for(Map.Entry<String, List<String>> entry : respHeader.entrySet()) {
					WfcLog.d(entry.getKey() + " "+entry.getValue());
				}
			}

			WfcLog.d("URLConnection getRespMsg got response code : "+statuscode);

			if(statuscode == HttpURLConnection.HTTP_OK) {
				StringBuilder respBody = new StringBuilder();

				inputStream = new BufferedInputStream(httpUrl.getInputStream());
				inputStreamReader = new InputStreamReader(inputStream);
				bufferedReader = new BufferedReader(inputStreamReader);

				String line;
				while((line = bufferedReader.readLine()) != null) {
					respBody.append(line);
				}
				if(sDEBUG) {
					WfcLog.d("Resp Body : "+respBody.toString());
				} else {
					String bodyBuf = respBody.toString();
					// mask values of the JSON body in release logs
					bodyBuf = bodyBuf.replaceAll("\":\"[a-zA-Z0-9/+=-]*", ": *");
					WfcLog.d("Resp Body : "+bodyBuf);
				}

				body = respBody.toString();
			}
			mConnResp = new HttpConnectionResp(statuscode, respHeader, body);
		} catch (Exception e){
			WfcLog.e(e.toString());
			return null;
		} finally {
			// Runs on every path, so each response needs a fresh sendGetMsg before the next read.
			closeStream(bufferedReader);
			closeStream(inputStreamReader);
			closeStream(inputStream);
			httpClientClose();
		}
		return mConnResp;    	
	}

	static {
		// If building the factory fails, the earlier default factory stays in place; a
		// KeyManagementException is dropped without logging.
		try {
			SSLSocketFactory sslSocketFactory = new TLSSocketFactory();
			HttpsURLConnection.setDefaultSSLSocketFactory(sslSocketFactory);
		} catch (KeyManagementException e) {
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();	
		}
	}

	public void useDefaultTrustManagers() {
		// Use the platform's default trust managers to validate certificate chains
		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore) null);
			TrustManager[] trustManagers = tmf.getTrustManagers();

			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(null, trustManagers, new java.security.SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * IOExceptions are only logged, so getRespMsg goes on to close the remaining streams.
	 */
	public void closeStream(Closeable stream) {
		if(stream != null){
			try{
				stream.close();
			} catch (IOException ioe) {
				WfcLog.d("IOException in closeStream");
				WfcLog.d(""+ioe.getLocalizedMessage());
			}
		}
	}
}
