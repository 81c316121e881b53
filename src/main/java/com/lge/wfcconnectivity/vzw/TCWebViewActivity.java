/*
 * Shows a gzip-compressed HTML page passed in the launching intent's "VZW_TC_PAGE" byte extra.
 * onCreate first builds a title-less WebView with JavaScript and DOM storage enabled. It then
 * inflates the extra into a string and loads it into that view, logging an error when the extra is
 * absent.
 */
package com.lge.wfcconnectivity.vzw;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lge.wfcconnectivity.R;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

public class TCWebViewActivity extends Activity {

    /**
     * Set in initWebview, which must run before showTCpageFromIntentData uses it.
     */
    WebView mWeb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TCWebViewActivity.class.getSimpleName(), "onCreate");
        initWebview();
        showTCpageFromIntentData();
    }

    private void initWebview(){
        // requestWindowFeature has to come before setContentView, so it is the first step.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.webview_container);
        mWeb = (WebView) findViewById(R.id.webview);
        WebSettings set = mWeb.getSettings();
        set.setCacheMode(android.webkit.WebSettings.LOAD_DEFAULT);
        set.setDomStorageEnabled(true);
        set.setJavaScriptEnabled(true);
        set.setJavaScriptCanOpenWindowsAutomatically(true);

        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        mWeb.setWebViewClient(new WebViewClient());
    }

    private void showTCpageFromIntentData() {
        byte[] byteArray = getIntent().getByteArrayExtra("VZW_TC_PAGE");
        String strTCpageHtml = unzipStringFromBytes(byteArray);
        if (strTCpageHtml != null) {
            mWeb.loadDataWithBaseURL(null, strTCpageHtml, "text/html", "UTF-8", null);
        } else {
            Log.e(TCWebViewActivity.class.getSimpleName(),
                    "Fail to load terms and condition page. strTCpageHtml is null.");
        }
    }

    /**
     * Inflates the gzip bytes in 100-byte chunks into memory, then converts them with the platform
     * default charset; returns null only when the extra is missing.
     */
    private String unzipStringFromBytes(byte[] bytes)  {
        // No page data in the intent
        if (bytes == null) {
            return null;
        }
        ByteArrayOutputStream baos = null;
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
            baos = new ByteArrayOutputStream();
            GZIPInputStream gzipIn = new GZIPInputStream(bais);
            BufferedInputStream in = new BufferedInputStream(gzipIn);
            byte[] buffer = new byte[100];
            int read;
            // read returns -1 at end of stream, which ends the loop.
            while ((read = in.read(buffer)) > 0) {
                baos.write(buffer, 0, read);
            }
            in.close();
            gzipIn.close();
            bais.close();
            baos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // After an IOException, whatever was inflated before it is still returned.
        return baos.toString();
    }
}
