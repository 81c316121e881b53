/*
 * Acts as the app-wide entry point for the Wi-Fi calling connectivity flow. The constructor stores
 * the object in a static field that getInstance returns, and getInstance only logs when that field
 * is still null. onCreate builds the NetworkHandler and registers EnablerReceiver for SIM, boot
 * and WFC actions, while onStop cleans up and unregisters it. Most process methods pass their call
 * to NetworkHandler only when it exists and sServiceActive is true. Otherwise they store error 108
 * and result 6 through WfcDBSetting. The expected order is constructor, onCreate, process calls,
 * then onStop.
 */
package com.lge.wfcconnectivity.telus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.IntentFilter;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.lge.wfcsupport.WfcDBSetting;

public class WfcConnectivityTLS extends ContextWrapper {

    /**
     * Holds the most recently constructed instance; onStop does not clear it.
     */
    private static WfcConnectivityTLS mInstance = null;

    private Context mContext;
    private NetworkHandler mNetworkHandler = null;
    private IntentFilter mIntentFilter;
    private BroadcastReceiver mEnableBR;

    /**
     * Static and already true before onCreate, so until onCreate runs the guards rely on
     * mNetworkHandler being null.
     */
    public static boolean sServiceActive = true;

    public WfcConnectivityTLS(Context context) {
        super(context);
        mInstance = this;
        mContext = context;
    }

    public void onCreate() {
        WfcLog.init();
        WfcLog.i("");

        mNetworkHandler = new NetworkHandler(mContext);

        mEnableBR = new EnablerReceiver();
        mIntentFilter = new IntentFilter();
        mIntentFilter.addAction("android.intent.action.SIM_STATE_CHANGED");
        mIntentFilter.addAction("android.intent.action.BOOT_COMPLETED");
        mIntentFilter.addAction("com.lge.wfcservice.action.UPDATE_DEVICE_GROUP");
        mIntentFilter.addAction("com.lge.wfcconnectivity.action.WFC_WEBSHEET_TIMER");
        mIntentFilter.addAction("com.lge.wfcservice.action.WFC_GET_ENTILEMENTS_STATE");

        // Priority 100 decides where this receiver runs among receivers of ordered broadcasts such
        // as SIM_STATE_CHANGED.
        mIntentFilter.setPriority(100);
        mContext.registerReceiver(mEnableBR, mIntentFilter);

        sServiceActive = true;
    }

    public static WfcConnectivityTLS getInstance()
    {
        if (null == mInstance) {
            WfcLog.e("No WfcConnectivityTLS here!");
        }
        return mInstance;
    }

    /**
     * Cleans up only the NetworkHandler; the receiver stays registered and sServiceActive is
     * unchanged, which lets simSwapCheck call it mid-session.
     */
    public void cleanup() {
        WfcLog.i("");

        if (mNetworkHandler != null) {
            mNetworkHandler.cleanup();
        }
    }

    public void onStop()
    {
        WfcLog.i("");
        cleanup();

        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so onStop requires a prior onCreate and must not run twice.
        mContext.unregisterReceiver(mEnableBR);
        mIntentFilter = null;

        sServiceActive = false;
    }

    public void OnActivationProcess()
    {
        if (mNetworkHandler != null && sServiceActive)
        {
            mNetworkHandler.OnActivationProcess();
        }
        else
        {
            sendErrorInternal(108);
        }
    }

    public void OnEntitlementProcess()
    {
        if (mNetworkHandler != null && sServiceActive)
        {
            mNetworkHandler.OnEntitlementProcess();
        }
        else
        {
            sendErrorInternal(108);
        }
    }

    public void onLocationUpdateProcess()
    {
    }

    public void OnDisableProcess()
    {
        if (mNetworkHandler != null && sServiceActive)
        {
            mNetworkHandler.OnDisableProcess();
        }
        else
        {
            sendErrorInternal(108);
        }
    }

    /**
     * Getting the entitlement state runs NetworkHandler's OnEAPAKAProcess.
     */
    public void OnGetEntitlementsStateProcess()
    {
        if (mNetworkHandler != null && sServiceActive)
        {
            mNetworkHandler.OnEAPAKAProcess();
        }
        else
        {
            sendErrorInternal(108);
        }
    }

    public void backGroundEntitlement(int method, int status)
    {
        if (mNetworkHandler != null && sServiceActive)
        {
            mNetworkHandler.backGroundEntitlement(method, status);
        }
        else
        {
            sendErrorInternal(108);
        }
    }

    /**
     * The TNC review and E911 address update share OnWebSheetOpen and differ only in the key,
     * "tnc" or "e911".
     */
    public void onTNCReviewProcess()
    {
        if (mNetworkHandler != null && sServiceActive)
        {
            mNetworkHandler.OnWebSheetOpen("tnc");
        }
        else
        {
            sendErrorInternal(108);
        }
    }

    public void onE911AddressUpdateProcess()
    {
        if (mNetworkHandler != null && sServiceActive)
        {
            mNetworkHandler.OnWebSheetOpen("e911");
        }
        else
        {
            sendErrorInternal(108);
        }
    }

    /**
     * WebSheetActivity calls this with 1, 0 or 4.
     */
    public void ProcessWebSheetResponse(int state)
    {
        if (mNetworkHandler != null && sServiceActive)
        {
            mNetworkHandler.onWebSheetResponse(state);
        }
        else
        {
            sendErrorInternal(108);
        }
    }

    /**
     * Any push message starts the same entitlement state retrieval; the message text plays no
     * part.
     */
    public void ProcessGcmReceived(String msg)
    {
        WfcLog.i("");

        // Entitlement state retrieve process
        OnGetEntitlementsStateProcess();
    }

    /**
     * Compares the SIM's current subscriber ID with the one NetworkHandler holds. Nothing happens
     * if either one is empty, and cleanup runs only when both are present and differ.
     */
    public void simSwapCheck()
    {
        String mCurr_Imsi = null;
        String mNetworkHandler_Imsi = null;

        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

        if (tm != null) {
            mCurr_Imsi = tm.getSubscriberId();
        }

        if (mNetworkHandler != null) {
            mNetworkHandler_Imsi = mNetworkHandler.getImsi();
        }

        if (!TextUtils.isEmpty(mCurr_Imsi) && !TextUtils.isEmpty(mNetworkHandler_Imsi)) {
            if (mCurr_Imsi.equals(mNetworkHandler_Imsi)) {
            	WfcLog.d("SIM did not swap");
            } else {
                WfcLog.d("SIM swap");
                cleanup();
            }
        }
    }


    /**
     * Unlike the process methods, this and cancelWebSheetTimer skip the sServiceActive check and
     * record no error, so they still reach the handler after onStop.
     */
    public void webSheetTimerExpired()
    {
        if (mNetworkHandler != null) {
            mNetworkHandler.webSheetTimerExpired();
        }
    }

	public void cancelWebSheetTimer() {
		if (mNetworkHandler != null) {
			mNetworkHandler.cancelWebSheetTimer();
		}
	}

	/**
	 * When the service is inactive, the message is dropped without recording an error.
	 */
	public void handleMessage(Message msg) {
		if (mNetworkHandler != null && sServiceActive) {
			mNetworkHandler.handleMessage(msg);
		}
	}

    /**
     * Stores the given error as LAST_ERROR and sets WFC_RESULT to 6.
     */
    private void sendErrorInternal(int error)
    {
        WfcDBSetting.putInt(mContext, "LAST_ERROR", error);
        WfcDBSetting.putInt(mContext, "WFC_RESULT", 6);
    }

}
