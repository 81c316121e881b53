/*
 * Web sheet page of the TELUS flow: loads the URL argument with the hosting activity as the page's
 * WiFiCallingWebViewController. The cancel button reports onCancel, and the page closing itself
 * (window.close) reports onSuccess.
 */
package com.lge.wfcconnectivity.telus;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.lge.wfcconnectivity.R;
import com.lge.wfcsupport.CommonConfig;

/**
 * Expects its host activity to implement OnWebsheetListener, and onAttach enforces that before any
 * view exists.
 */
public class WebViewFragment extends Fragment implements View.OnClickListener {
    private WebView mWebview;
    private Button mCancelbtn;

    private String mUrl;

    private OnWebsheetListener mListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // Without arguments or a URL argument, mUrl stays null and onCreateView shows the
            // layout with neither the page nor the cancel button wired.
            mUrl = getArguments().getString("URL", null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WfcLog.i("");

        View v = inflater.inflate(R.layout.websheet_container, container, false);

        if (mUrl != null) {
            if (CommonConfig.sDEBUG) {
                WfcLog.d("websheet url info : " + mUrl);
            }

            mWebview = (WebView) v.findViewById(R.id.webview);
            WebSettings set = mWebview.getSettings();
            set.setCacheMode(WebSettings.LOAD_DEFAULT);
            set.setDomStorageEnabled(true);
            set.setJavaScriptEnabled(true);
            set.setJavaScriptCanOpenWindowsAutomatically(true);
            // Page script reaches the host activity object under this name, and only its methods
            // annotated as JavaScript interfaces are callable on current platforms.
            mWebview.addJavascriptInterface(this.getActivity(), "WiFiCallingWebViewController");

            // A plain WebViewClient keeps the links the page follows inside this view instead of
            // handing them to a browser.
            mWebview.setWebViewClient(new WebViewClient());
            mWebview.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onCloseWindow(WebView window) {
                    if (mListener != null) {
                        mListener.onSuccess();
                    }
                }
            });

            mWebview.loadUrl(mUrl);

            mCancelbtn = (Button) v.findViewById(R.id.cancel_btn);
            mCancelbtn.setOnClickListener(this);
        } else {
            WfcLog.e("fail data");
        }
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // mWebview is null when no URL arrived, because the view was then never set up.
        if (mWebview != null) {
            mWebview.destroy();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The cast is checked once here, and the rethrow only adds the activity's name to the
            // message.
            mListener = (OnWebsheetListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnWebsheetListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener turns a later close or click into a no-op instead of a call into a
        // detached activity.
        mListener = null;
    }

    @Override
    public void onClick(View v) {
        if (mListener != null) {
            mListener.onCancel();
        }
    }

    public interface OnWebsheetListener {
        public void onCancel();

        public void onSuccess();
    }
}
