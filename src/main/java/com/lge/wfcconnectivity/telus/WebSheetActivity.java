/*
 * Shows a web sheet in a WebViewFragment loaded from the "server-url" intent extra, then reports
 * the outcome to WfcConnectivityTLS.ProcessWebSheetResponse. The codes used are 1 for success, 0
 * for failure or abandon, and 4 for cancel. Results arrive either from fragment callbacks
 * (OnWebsheetListener) or from JavaScript interface methods called by the page. The done flag lets
 * onStop report a cancel only when no result has been reported yet. A Home key press makes
 * onDestroy reopen the settings screen with the last state.
 */
package com.lge.wfcconnectivity.telus;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;

public class WebSheetActivity extends Activity implements WebViewFragment.OnWebsheetListener {

    private Fragment mWebViewFrag;

    /**
     * Set to true by onCancel, onSuccess, phoneServicesAccountStatusChanged, workflowCompleted
     * and workflowAbandoned.
     */
    private boolean done = false;
    private boolean mHomekey = false;
    private boolean mBackkey = false;
    /**
     * The state passed to the settings screen and the broadcast. It starts at 4, the same value
     * onCancel reports.
     */
    private int mWebSheetCallback = 4;

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
	@Override
	protected void onCreate(Bundle savedInstanceState) {

        WfcLog.i("");
        super.onCreate(savedInstanceState);

        // Cancel WebSheet expire timer
        WfcConnectivityTLS service = WfcConnectivityTLS.getInstance();
        // The expiry timer is cancelled first, so it cannot fire while the sheet is on screen.
        if (service != null) {
            service.cancelWebSheetTimer();
        }

        // Theme
        ContextThemeWrapper ctw = new ContextThemeWrapper( this, 34210220 );
        LayoutInflater.from( ctw );

		// UI
        String url = getIntent().getStringExtra("server-url");
        mWebViewFrag = new WebViewFragment();
        Bundle args = new Bundle();
        args.putString("URL", url);
        mWebViewFrag.setArguments(args);
        // commitAllowingStateLoss lets the transaction go through even after state has been saved,
        // instead of throwing IllegalStateException.
        getFragmentManager().beginTransaction().replace(android.R.id.content, mWebViewFrag).
            commitAllowingStateLoss();

		// Action bar
        ActionBar actionbar = getActionBar();
        if (actionbar != null) {
            actionbar.setDisplayHomeAsUpEnabled(false);
            actionbar.setHomeButtonEnabled(false);
            actionbar.setDisplayShowTitleEnabled(true);
            // Using DISPLAY_SHOW_CUSTOM as the mask changes only that flag and leaves the title
            // setting from the line above alone.
            actionbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM , ActionBar.DISPLAY_SHOW_CUSTOM );
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        boolean isScreenOn = pm.isInteractive();
        WfcLog.i("done : " + done + ", screen on : " + isScreenOn);

        // Only when the user leaves the WebSheet while the screen is on;
        // turning off the screen does not trigger the cancel callback
        if(!done && isScreenOn) {
            // Leaving the sheet without a result, for example through the Up item, counts as a
            // cancel (4), and the activity is closed.
            WfcConnectivityTLS.getInstance().ProcessWebSheetResponse(4);
            finish();
        }
    }

	@Override
	protected void onDestroy() {

        // Set only when onKeyDown receives KEYCODE_HOME. FLAG_ACTIVITY_NEW_TASK is needed because
        // the settings screen is started from the application context, not from an activity.
        if (mHomekey) {
             mHomekey = false;
             Intent startIntent = new Intent().setClassName("com.lge.wfcsettings",
                     "com.lge.wfcsettings.Settings");
             startIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                     | Intent.FLAG_ACTIVITY_CLEAR_TOP);
             startIntent.putExtra("state", mWebSheetCallback);
             getApplicationContext().startActivity(startIntent);
         }

        super.onDestroy();

        WfcLog.i("");
    }

	@Override
    public void onCancel() {

        WfcLog.i("");

        // Finish. Only done variable is raised to true.
        done = true;
        // The cancel is reported before finish, so onStop sees done as true and does not report it
        // a second time.
        WfcConnectivityTLS.getInstance().ProcessWebSheetResponse(4);
        mWebSheetCallback = 4;
        finish();
	}

	@Override
	public void onSuccess() {

	    WfcLog.i("");

		WfcConnectivityTLS.getInstance().ProcessWebSheetResponse(1);
        mWebSheetCallback = 1;

        // Finish. Only done variable is raised to true.
        done = true;
        finish();
    }

	/**
	 * Sends the current state with the WEB_SHEET_RSP action; only the failure branch of
	 * phoneServicesAccountStatusChanged calls it.
	 */
	private void sendBroadcastWfcSettings() {
		WfcLog.i("mWebSheetCallback : " + mWebSheetCallback);
		Intent startIntent = new Intent("com.lge.wfcservice.action.WEB_SHEET_RSP");
		startIntent.putExtra("state", mWebSheetCallback);
		getApplicationContext().sendBroadcast(startIntent);
	}

	/* WFC JS interface functions */
    @JavascriptInterface
	public void phoneServicesAccountStatusChanged(boolean result) {

        WfcLog.d("result : " + result);

        // Finish. Only done variable is raised to true.
        done = true;

        WfcConnectivityTLS service = WfcConnectivityTLS.getInstance();
		// true reports 1 with no broadcast; false reports 0, stores 0 as the state and broadcasts
		// it.
		if (result) {
		    service.ProcessWebSheetResponse(1);
		} else {
            service.ProcessWebSheetResponse(0);
			mWebSheetCallback = 0;
			sendBroadcastWfcSettings();
		}

        finish();
	}

    @JavascriptInterface
    public void workflowCompleted() {

        WfcLog.i("");

        done = true;
        WfcConnectivityTLS.getInstance().ProcessWebSheetResponse(1);

        finish();
    }

    @JavascriptInterface
    public void workflowAbandoned() {

        WfcLog.i("");

        done = true;
        WfcConnectivityTLS.getInstance().ProcessWebSheetResponse(0);

        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The superclass handles the key first, and its result is returned unchanged; the flags
        // are only recorded.
        boolean key = super.onKeyDown(keyCode, event);

        if (keyCode == KeyEvent.KEYCODE_HOME)
        {
            mHomekey = true;
        }
        else if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            mBackkey = true;
        }

        return key;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
