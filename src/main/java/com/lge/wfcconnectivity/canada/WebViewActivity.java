/*
 * Shows the page named in the "url" extra in a full-screen WebView and lets that page close itself
 * through a JavaScript bridge named WiFiCallingWebViewController. The JS_PARMS extra turns
 * JavaScript on, while DOM storage and default caching are set either way. Link navigation stays
 * inside this view only when the SIM operator property matches one of three values. A load error
 * or a missing url finishes the activity, and the WebView's history is saved and restored through
 * the instance-state bundle.
 */
package com.lge.wfcconnectivity.canada;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemProperties;
import android.provider.Settings;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lge.wfcconnectivity.R;
import com.lge.wfcconnectivity.WfcLog;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class WebViewActivity extends Activity {
	private WebView mWeb;

	@SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.webview_container);
		mWeb = (WebView) findViewById(R.id.webview);
		WebSettings set = mWeb.getSettings();
		set.setCacheMode(WebSettings.LOAD_DEFAULT);
		Intent intent = getIntent();
		String url = intent.getStringExtra("url");
		boolean javascript = intent.getBooleanExtra("JS_PARMS", false);

		if (javascript) {
			set.setCacheMode(WebSettings.LOAD_DEFAULT);
			set.setDomStorageEnabled(true);
			set.setJavaScriptEnabled(true);
			set.setJavaScriptCanOpenWindowsAutomatically(true);
			mWeb.addJavascriptInterface(this, "WiFiCallingWebViewController");
		} else {
			set.setCacheMode(WebSettings.LOAD_DEFAULT);
			set.setDomStorageEnabled(true);
		}

		// Registered whatever JS_PARMS says, but a page can only call it when JavaScript was
		// enabled above.
		mWeb.addJavascriptInterface(this, "WiFiCallingWebViewController");
		mWeb.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest  request) {

				WfcLog.d("shouldOverrideUrlLoading : URL = " + request.getUrl().toString());

				// For the matched operators every navigation is loaded into this same view and
				// reported as handled; returning false lets the WebView load it on its own.
				if(true == isBellVirgin()){
					String url = request.getUrl().toString();

					if(url == null) {
						WfcLog.d("url is null");
						view.clearView();
						finish();
					}else {
						view.loadUrl(url);
					}
					return true;
				}

				return false;
			}

			@Override
			public void onReceivedError(WebView view, int errCode, String errDescription, String failingUrl) {
				WfcLog.i("no internet connection");
				WfcLog.d("errCode = " + errCode);
				WfcLog.d("errDescription = " + errDescription);
				WfcLog.d("failingUrl = " + failingUrl);

				// Any load error closes the screen, not only a lost connection.
				view.clearView();
				finish();
			}

		});

		if (savedInstanceState == null) {
			if (url == null) {
				WfcLog.i("url == null");
				finish();
			} else {
				// When this system setting is 1, the url is loaded once without headers and then
				// again below; the other branch only logs.
				int fakeURLFlag = Settings.System.getInt(getContentResolver(), "def_vowifi_provisioning_url_on_off", -1);
				if(fakeURLFlag == 1) {
					mWeb.loadUrl(url);
				} else if(true == isBellVirgin()){		//Bell/Virgin
					WfcLog.d("Locale Language = " + Locale.getDefault().getLanguage());
				}

				// Each non-null url ends with a load that carries the default locale's language
				// code, for example "fr", as Accept-Language.
				Map<String, String> headers = new HashMap<String, String>();
				headers.put("Accept-Language", java.util.Locale.getDefault().getLanguage());
				mWeb.loadUrl(url, headers);
			}
		} else {
			// On recreation the url is reloaded without the language header;
			// onRestoreInstanceState runs after onCreate and then restores the saved history.
			mWeb.loadUrl(url);
		}
	}

	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		mWeb.saveState(savedInstanceState);
	}

	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mWeb.restoreState(savedInstanceState);
	}

	@JavascriptInterface
	public void cancelButtonPressed() {
		WfcLog.i("cancelButtonPressed ");
		finish();
	}
	
	@JavascriptInterface
	public void CloseWebView() {
		WfcLog.i("CloseWebView");
		Intent intent = new Intent().setClassName("com.lge.wfcsettings",
				"com.lge.wfcsettings.Settings");
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		
		startActivity(intent);
		finish();
	}

	@Override
	public void onBackPressed() {
		WfcLog.d("onBackPressed");
		if(mWeb == null)
			return;

		// Back steps through the page history first and leaves the activity only when there is
		// none.
		if (mWeb.canGoBack()) {
			mWeb.goBack();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * True only when gsm.sim.operator.numeric equals one of three fixed values; an empty or unset
	 * property gives false.
	 */
	private boolean isBellVirgin() {
		boolean result = false;
		String operator_numeric = SystemProperties.get("gsm.sim.operator.numeric");

		if("302610".equals(operator_numeric)
				|| "302630".equals(operator_numeric)
				|| "302640".equals(operator_numeric)){
			result = true; 
		}

		return result;
	}
}
