/*
 * Chooses and runs an operator-specific connectivity handler, based on the operator value stored
 * in the settings database. The constructor publishes the instance for getInstance. onCreate sets
 * up logging, creates the handler that matches the current operator, and watches the WFC_OPERATOR
 * setting so that a change re-runs that choice. At most one WfcConnectivityGlobal and one
 * WfcConnectivityTLS are held, and each public process method forwards to whichever of them
 * exists, so calls made before onCreate, or while no matching operator is set, do nothing.
 */
package com.lge.wfcconnectivity;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.lge.wfcconnectivity.att.WfcConnectivityGlobal;
import com.lge.wfcconnectivity.telus.WfcConnectivityTLS;
import com.lge.wfcsupport.WfcDBSetting;
import com.lge.wfcsupport.WfcFeatureUtil;

public class WfcConnectivityManager extends ContextWrapper {
	/**
	 * Set by the constructor rather than by onCreate, so getInstance can return an instance whose
	 * mContext is still null; a later construction replaces it.
	 */
	private static WfcConnectivityManager mInstance = null;

	private WfcConnectivityGlobal mWfcConnATT = null;
	private WfcConnectivityTLS mWfcConnTLS = null;

	private Context mContext;

	public WfcConnectivityManager(Context base) {
		super(base);
		mInstance = this;
	}

	public void onCreate() {
		// Must come before updateActivatedOperator, which reads the settings database and builds
		// the handlers through mContext.
		mContext = this;

		WfcLog.init();
		WfcLog.i("");

		updateActivatedOperator();

		// Because notifyForDescendants is false, only changes to this exact URI trigger the
		// observer.
		mContext.getContentResolver().registerContentObserver(Uri.withAppendedPath(WfcDBSetting.CONTENT_URI, "WFC_OPERATOR"),
				false, mContentObserv_wfcOperator);
	}

	public static WfcConnectivityManager getInstance() {
		if (mInstance == null)
			WfcLog.e("No WfcConnectivityManager here!");
		return mInstance;
	}

	/**
	 * The Handler is created while the instance is constructed, so onChange runs on the looper of
	 * the constructing thread; constructing on a thread that has no Looper fails.
	 */
	final ContentObserver mContentObserv_wfcOperator = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			updateActivatedOperator();
		}
	};

	// operator 2 is served by the ATT connectivity, operator 7 by the TELUS one
	protected void updateActivatedOperator() {
		// Repeated calls with an unchanged value do nothing, because each branch first checks
		// whether its handler already exists. Example: the value moves from 2 to 7, so the first
		// block stops and drops mWfcConnATT and the second block creates mWfcConnTLS and calls its
		// onCreate; moving to any other value stops whichever handler is held.
		int operator = WfcDBSetting.getWfcOperatorFromDB(mContext);

		if (operator == 2 && mWfcConnATT == null) {
			WfcLog.d("operator : " + WfcFeatureUtil.getOperatorString(operator));
			mWfcConnATT = new WfcConnectivityGlobal(mContext);
			if (mWfcConnATT != null) mWfcConnATT.onCreate();

		} else if (operator != 2 && mWfcConnATT != null) {
			WfcLog.d("operator : " + WfcFeatureUtil.getOperatorString(operator));
			mWfcConnATT.onStop();
			mWfcConnATT = null;
		}

		if (operator == 7 && mWfcConnTLS == null) {
			WfcLog.d("operator : " + WfcFeatureUtil.getOperatorString(operator));
			mWfcConnTLS = new WfcConnectivityTLS(mContext);
			if (mWfcConnTLS != null) mWfcConnTLS.onCreate();

		} else if (operator != 7 && mWfcConnTLS != null) {
			WfcLog.d("operator : " + WfcFeatureUtil.getOperatorString(operator));
			mWfcConnTLS.onStop();
			mWfcConnTLS = null;
		}
	}

	public void OnActivationProcess() {
		if (mWfcConnATT != null) mWfcConnATT.OnActivationProcess();
		if (mWfcConnTLS != null) mWfcConnTLS.OnActivationProcess();
	}

	public void OnEntitlementProcess() {
		if (mWfcConnATT != null) mWfcConnATT.OnEntitlementProcess();
		if (mWfcConnTLS != null) mWfcConnTLS.OnEntitlementProcess();
	}

	public void onLocationUpdateProcess() {
		if (mWfcConnATT != null) mWfcConnATT.onLocationUpdateProcess();
		if (mWfcConnTLS != null) mWfcConnTLS.onLocationUpdateProcess();
	}

	public void OnDisableProcess() {
		if (mWfcConnATT != null) mWfcConnATT.OnDisableProcess();
		if (mWfcConnTLS != null) mWfcConnTLS.OnDisableProcess();
	}

	public void backGroundEntitlement(int method, int status) {
		if (mWfcConnATT != null) mWfcConnATT.backGroundEntitlement(method, status);
		if (mWfcConnTLS != null) mWfcConnTLS.backGroundEntitlement(method, status);
	}

	/**
	 * Only mWfcConnATT is asked; when it is absent the answer is false, even if mWfcConnTLS is
	 * active.
	 */
	public boolean isProvisioningPending() {
		return (mWfcConnATT != null)? mWfcConnATT.isProvisioningPending() : false;
	}

	/**
	 * This request and the next two exist only for mWfcConnTLS and are dropped when it is absent.
	 */
	public void OnGetEntitlementsStateProcess() {
		if (mWfcConnTLS != null) mWfcConnTLS.OnGetEntitlementsStateProcess();
	}

	public void onTNCReviewProcess() {
		if (mWfcConnTLS != null) mWfcConnTLS.onTNCReviewProcess();
	}

	public void onE911AddressUpdateProcess() {
		if (mWfcConnTLS != null) mWfcConnTLS.onE911AddressUpdateProcess();
	}

	public void ProcessGcmReceived(String msg) {
		if (mWfcConnATT != null) mWfcConnATT.ProcessGcmReceived(msg);
		if (mWfcConnTLS != null) mWfcConnTLS.ProcessGcmReceived(msg);
	}

	public void handleMessage(Message msg) {
		WfcLog.d("");

		if (mWfcConnATT != null) mWfcConnATT.handleMessage(msg);
		if (mWfcConnTLS != null) mWfcConnTLS.handleMessage(msg);
	}
}
