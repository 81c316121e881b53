/*
 * Shows a web page in a WebViewFragment built from the server-url and server-data extras, and
 * reports its outcome to the WfcConnectivityGlobal instance through ProcessWebSheetResponse. The
 * JavaScript-annotated methods and the fragment cancel callback set done, report a code and
 * finish. If the activity stops with the screen on before any of them has run, onStop reports code
 * 4 itself. A home key press recorded in onKeyDown makes onDestroy relaunch the settings screen
 * with mWebSheetCallback as its state, and under CommonConfig.sDEBUG the TESTMODE values 4, 5 and
 * 6 override the reported result.
 */
package com.lge.wfcconnectivity.att;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;

import com.lge.wfcconnectivity.R;
import com.lge.wfcsupport.CommonConfig;
import com.lge.wfcsupport.WfcDBSetting;

public class WebSheetActivity extends Activity implements WebViewFragment.OnWebsheetCancelListener {
	private Fragment mWebViewFrag;
	private boolean done = false;
	private boolean mHomekey = false;
	private boolean mBackkey = false;
	/**
	 * Sent as the state extra on the home-key relaunch and in the WEB_SHEET_RSP broadcast; only a
	 * failed account status change sets it to 0.
	 */
	private int mWebSheetCallback = 4;

	@Override
	@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
	protected void onCreate( Bundle savedInstanceState ) {
		WfcLog.i("");

		super.onCreate( savedInstanceState );
		setTitle(R.string.wificalling_label);

		final WfcConnectivityGlobal service;
		service = WfcConnectivityGlobal.getInstance();
		// Opening the sheet cancels the service's web sheet timer; with no service instance,
		// nothing is cancelled.
		if( null != service ) service.cancelWebSheetTimer();

		ContextThemeWrapper ctw = new ContextThemeWrapper( this, 34210220 );
		LayoutInflater.from( ctw );

		Intent intent = getIntent();
		String url = intent.getStringExtra("server-url");
		String post_data = intent.getStringExtra("server-data");
		WebViewFragment fragment = new WebViewFragment();
		Bundle args = new Bundle();
		// The fragment receives the extras under the keys URL and DATA; either is null if its
		// extra is missing.
		args.putString("URL", url);
		args.putString("DATA", post_data);
		fragment.setArguments(args);
		mWebViewFrag = fragment;

		// commitAllowingStateLoss allows the commit even after state has been saved, at the cost
		// of losing the transaction if that state is restored.
		getFragmentManager().beginTransaction()
		.replace(android.R.id.content, mWebViewFrag)
		.commitAllowingStateLoss();

		ActionBar actionbar = getActionBar();

		if( actionbar != null ) {
			actionbar.setTitle(R.string.wificalling_label);

			actionbar.setDisplayHomeAsUpEnabled(false);
			actionbar.setHomeButtonEnabled(false);
			actionbar.setDisplayShowTitleEnabled(true);
			actionbar.setDisplayOptions( ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM );
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
		// A stop with the screen off leaves the sheet in place; only a stop while interactive and
		// before any result counts as leaving, which reports 4 and finishes.
		boolean isScreenOn = pm.isInteractive();
		WfcLog.i("done : " + done + ", screen on : " + isScreenOn);

		if (!done && isScreenOn ) {
			// While SNT_STATUS is above 0, leaving without the back key records LAST_ERROR 9000.
			boolean isSntRunning = WfcDBSetting.getInt(getApplicationContext(), "SNT_STATUS", 0, 2) > 0;

			if (isSntRunning && !mBackkey && !done) {
				// backkey has not been pressed during S&T. leave error record.
				WfcLog.d("[SnT] WebSheet Aborted on S&T");
				WfcDBSetting.putInt(getApplicationContext(), "LAST_ERROR", 9000, 2);
			}

			final WfcConnectivityGlobal service;
			service = WfcConnectivityGlobal.getInstance();
			if( null != service ) service.ProcessWebSheetResponse( 4 );

			finish();
		}
	}

	@Override
	protected void onDestroy() {
		// mHomekey is set only in onKeyDown; clearing it first limits the settings launch to one
		// per recorded press.
		if ( mHomekey ) {
			mHomekey = false;
			Intent startIntent = new Intent().setClassName("com.lge.wfcsettings", "com.lge.wfcsettings.Settings");
			startIntent.setFlags( (Intent.FLAG_ACTIVITY_SINGLE_TOP) | (Intent.FLAG_ACTIVITY_NEW_TASK) | (Intent.FLAG_ACTIVITY_CLEAR_TOP) );
			startIntent.putExtra( "state", mWebSheetCallback );
			getApplicationContext().startActivity(startIntent);
		}

		super.onDestroy();
		WfcLog.i("");
	}

	@Override
	public void onFragmentInteraction() {
		WfcLog.i("");

		done = true;
		int testmode = 0;
		if (CommonConfig.sDEBUG) {
			testmode = WfcDBSetting.getInt(getApplicationContext(), "TESTMODE", 0, 2);
		}

		if (testmode == 4 || testmode == 5){
			WfcLog.e("[TESTMODE] WebSheetActivity::onClick() - return FALSE");
			phoneServicesAccountStatusChanged(false);
		} else if (testmode == 6) {
			WfcLog.e("[TESTMODE] WebSheetActivity::onClick() - return TRUE");
			phoneServicesAccountStatusChanged(true);
		} else {
			final WfcConnectivityGlobal service;
			service = WfcConnectivityGlobal.getInstance();
			if( null != service ) service.ProcessWebSheetResponse( 4 );

			mWebSheetCallback = 4;
			finish();
		}
	}

	private void sendBroadcastWfcSettings() {
		WfcLog.i("mWebSheetCallback : " + mWebSheetCallback);

		Intent startIntent = new Intent( "com.lge.wfcservice.action.WEB_SHEET_RSP" );
		startIntent.putExtra( "state", mWebSheetCallback );
		getApplicationContext().sendBroadcast(startIntent);
	}

	@JavascriptInterface
	public void phoneServicesAccountStatusChanged(boolean result) {
		WfcLog.d("result : " + result);

		done = true;

		final WfcConnectivityGlobal service;
		service = WfcConnectivityGlobal.getInstance();

		int testmode = 0;

		if (CommonConfig.sDEBUG) {
			testmode = WfcDBSetting.getInt(getApplicationContext(), "TESTMODE", 0, 2);
		}

		if ( result == true && testmode != 4 && testmode != 5 ) {
			if( null != service ) service.ProcessWebSheetResponse( 1 );
		} else {
			if( null != service ) service.ProcessWebSheetResponse( 0 );

			mWebSheetCallback = 0;
			sendBroadcastWfcSettings();
		}
		finish();
	}

	@JavascriptInterface
	public void workflowCompleted() {
		WfcLog.i("");

		done = true;

		final WfcConnectivityGlobal service;
		service = WfcConnectivityGlobal.getInstance();
		if( null != service ) service.ProcessWebSheetResponse( 1 );

		finish();
	}

	@JavascriptInterface
	public void workflowAbandoned() {
		WfcLog.i("");

		done = true;

		final WfcConnectivityGlobal service;
		service = WfcConnectivityGlobal.getInstance();
		if( null != service ) service.ProcessWebSheetResponse( 0 );

		finish();
	}

	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event ) {
		// The default handling result is returned unchanged; the keys are only recorded for onStop
		// and onDestroy.
		boolean result = super.onKeyDown( keyCode, event );

		if (keyCode == KeyEvent.KEYCODE_HOME) {

			mHomekey = true;

		} else if (keyCode == KeyEvent.KEYCODE_BACK) {

			mBackkey = true;
		}

		return result;
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		int itemId = item.getItemId();
		switch( itemId ) {
		case android.R.id.home:
			// This finish does not set done, so the onStop that follows with the screen on still
			// reports code 4.
			finish();

			break;
		}
		return super.onOptionsItemSelected( item );
	}
}
