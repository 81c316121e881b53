/*
 * Acts as a process-wide entry point that forwards connectivity requests to one NetworkHandler.
 * The constructor publishes the instance through getInstance, and onCreate builds the handler and
 * registers EnablerReceiver for SIM, boot, device-group and timer broadcasts. The activation,
 * entitlement, location, disable, background-entitlement, web-sheet response and provision-check
 * calls record an error through sendErrorInternal if onCreate has not run yet. The remaining
 * forwarding calls do nothing in that case. onStop undoes onCreate and expects it to have run
 * first.
 */
package com.lge.wfcconnectivity.att;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.IntentFilter;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.lge.wfcsupport.WfcDBSetting;

public class WfcConnectivityGlobal extends ContextWrapper {
    private Context mContext = null;

    private NetworkHandler mNetworkHandler;
    private BroadcastReceiver mEnableBR;
    private IntentFilter mIntentFilter;

    /**
     * Set by the constructor to the most recently created instance; null until one exists.
     */
    private static WfcConnectivityGlobal mInstance = null;

    public WfcConnectivityGlobal(Context base) {
        super(base);
        mInstance = this;
        mContext = base;
        return;
    }

    public void onCreate() {
        WfcLog.init();
        WfcLog.i("");

        // Every forwarding method below depends on this field being non-null, so onCreate must run
        // before any of them does real work.
        mNetworkHandler = new NetworkHandler(mContext);
        mEnableBR = new EnablerReceiver();

        // Create the filter and register to receive the intent
        mIntentFilter = new IntentFilter();
        mIntentFilter.addAction("android.intent.action.SIM_STATE_CHANGED");
        mIntentFilter.addAction("android.intent.action.BOOT_COMPLETED");
        mIntentFilter.addAction("com.lge.wfcservice.action.UPDATE_DEVICE_GROUP");
        mIntentFilter.addAction("com.lge.wfcservice.action.WFC_PROVISION_TIMER");
        mIntentFilter.addAction("com.lge.wfcconnectivity.action.WFC_WEBSHEET_TIMER");
        // Raises this receiver's priority so that, for ordered broadcasts, it runs ahead of
        // receivers with lower priority.
        mIntentFilter.setPriority(100);
        mContext.registerReceiver(mEnableBR, mIntentFilter);
    }

    public static WfcConnectivityGlobal getInstance() {
        return mInstance;
    }

    /**
     * Asks the handler to clean up but keeps the reference, so later forwarding calls still reach
     * the same handler.
     */
    public void cleanup() {
        WfcLog.i("");

        if (mNetworkHandler != null) {
            mNetworkHandler.cleanup();
        }
    }

    public void onStop() {
        WfcLog.i("");

        cleanup();
        // Android throws IllegalArgumentException for a receiver that is not registered, as when
        // onCreate never ran or onStop runs twice.
        mContext.unregisterReceiver(mEnableBR);
        mIntentFilter = null;
    }

    public void OnActivationProcess() {
        if (mNetworkHandler != null) {
            mNetworkHandler.OnActivationProcess();
        } else {
            sendErrorInternal(108);
        }
    }

    public void OnEntitlementProcess() {
        if (mNetworkHandler != null) {
            mNetworkHandler.OnEntitlementProcess();
        } else {
            sendErrorInternal(108);
        }
    }

    public void onLocationUpdateProcess() {
        if (mNetworkHandler != null) {
            mNetworkHandler.onLocationUpdateProcess();
        } else {
            sendErrorInternal(108);
        }
    }

    public void OnDisableProcess() {
        if (mNetworkHandler != null) {
            mNetworkHandler.OnDisableProcess();
        } else {
            sendErrorInternal(108);
        }
    }

    public void backGroundEntitlement(int reason, int dereg_reason) {
        if (mNetworkHandler != null) {
            mNetworkHandler.backGroundEntitlement(reason, dereg_reason);
        } else {
            sendErrorInternal(108);
        }
    }

    /**
     * Without a handler nothing can be pending, so this returns false rather than recording an
     * error.
     */
    public boolean isProvisioningPending() {
        if (mNetworkHandler != null) {
            return mNetworkHandler.isProvisioningPending();
        }

        return false;
    }

    public void ProcessWebSheetResponse(int responseCode) {
        if (mNetworkHandler != null) {
            mNetworkHandler.onWebSheetResponse(responseCode);
        } else {
            sendErrorInternal(108);
        }
    }

    public void ProcessProvisionedCheck(boolean sim_changed) {
        if (mNetworkHandler != null) {
            mNetworkHandler.onProvisionCheck(sim_changed);
        } else {
            sendErrorInternal(108);
        }
    }

    public void ProcessGcmReceived(String msg_id) {
        WfcLog.i("");

        if (mNetworkHandler != null) {
            mNetworkHandler.parsingGcmMsg(msg_id);
        }
    }

    public void setDeviceGroup(String dev_group) {
        WfcLog.i("");

        if (mNetworkHandler != null) {
            mNetworkHandler.setDeviceGroup(dev_group);
        }
    }

    /**
     * Compares the SIM's current subscriber id with the one the handler holds and cleans up when
     * they differ. If either id is empty, as when the SIM is absent or the handler has none yet,
     * the check is skipped and nothing is reset.
     */
    public void simSwapCheck() {
        String mNetworkHandler_Imsi = null;
        String mCurr_Imsi = null;

        TelephonyManager tm = (TelephonyManager) mContext
                .getSystemService(Context.TELEPHONY_SERVICE);
        if(tm != null) {
            mCurr_Imsi = tm.getSubscriberId();
        }

        if (mNetworkHandler != null) {
            mNetworkHandler_Imsi = mNetworkHandler.getImsi();
        }

        if (TextUtils.isEmpty(mCurr_Imsi) || TextUtils.isEmpty(mNetworkHandler_Imsi)) {
            return;
        }

        if (mCurr_Imsi.equals(mNetworkHandler_Imsi)) {
            WfcLog.d("SIM did not swap");
        } else {
            WfcLog.d("SIM swap");
            cleanup();
        }
        return;
    }

    public void webSheetTimerExpired() {
        if(mNetworkHandler != null) {
            mNetworkHandler.webSheetTimerExpired();
        }
    }

    public void cancelWebSheetTimer() {
        if(mNetworkHandler != null) {
            mNetworkHandler.cancelWebSheetTimer();
        }
    }

    /**
     * Unlike the process methods, a missing handler here drops the message silently.
     */
    public void handleMessage(Message msg) {
        if (mNetworkHandler != null)
            mNetworkHandler.handleMessage(msg);
    }

    /**
     * Stores the cause under LAST_ERROR and the value 6 under WFC_RESULT, both with the same
     * trailing argument 2; every caller in this class passes 108.
     */
    private void sendErrorInternal(int cause) {
        WfcDBSetting.putInt(mContext, "LAST_ERROR",
                cause, 2);
        WfcDBSetting.putInt(mContext, "WFC_RESULT",
                6, 2);
    }
}
