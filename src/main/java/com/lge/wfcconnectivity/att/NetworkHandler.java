/*
 * Runs a chain of service entitlement requests. Each step is a Handler message whose what is a
 * method number and whose arg1 is a status. handleMessage sends each step to a builder that posts
 * a JSON array to CommonConfig.URL_SES, and parsingRspMessage reads the reply and either queues
 * the next method/status message or ends the chain. The steps share state through fields:
 * mProcessState and mTestMode are mirrored from settings by content observers, and
 * mRetryCount/mRetryMessage track delayed retries. A wake lock is held from a process start until
 * a result or error releases it, and two alarms cover the provision recheck and the web sheet
 * timeout. Outcomes leave this class only as WFC_RESULT and LAST_ERROR values written through
 * WfcDBSetting.
 */
package com.lge.wfcconnectivity.att;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.UserHandle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.lge.wfcconnectivity.AppContext;
import com.lge.wfcconnectivity.Event;
import com.lge.wfcconnectivity.WfcConnectivityHandler;
import com.lge.wfcconnectivity.att.ses.Authentication3gpp;
import com.lge.wfcconnectivity.att.ses.DeviceId;
import com.lge.wfcconnectivity.att.ses.GetMSISDN;
import com.lge.wfcconnectivity.att.ses.ManageConnectivity;
import com.lge.wfcconnectivity.att.ses.ManageLocationAndTC;
import com.lge.wfcconnectivity.att.ses.ManagePushToken;
import com.lge.wfcconnectivity.att.ses.ServiceEntitlementStatus;
import com.lge.wfcsupport.CommonConfig;
import com.lge.wfcsupport.WfcDBSetting;
import com.lge.wfcsupport.WfcFeatureUtil;

import java.io.IOException;
import java.text.ParseException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs the AT&T service entitlement flows and handles their responses.
 */
public class NetworkHandler {
    private Context mContext;
    private WfcConnectivityHandler mHandler;
    private AlarmManager mAlarmManager;
    /**
     * Non-null while a provision alarm is armed; isProvisioningPending reads it and
     * cancelProvisionAlarm clears it.
     */
    private PendingIntent mProvisionIntent;
    /**
     * Non-null while the 10 second web sheet alarm is armed, so cancelWebSheetTimer can tell
     * whether there is anything to cancel.
     */
    private PendingIntent mWebsheetTimerIntent;

    private PostConnectionClient mPostClient;
    /**
     * These request helpers are static, so every constructor call replaces them for all instances;
     * parsingRspMessage also copies the fingerprint and MSISDN from mGetMSISDN into the location
     * and push token helpers.
     */
    private static Authentication3gpp mAuthentication3gpp;
    private static ManageConnectivity mManageConnectivity;
    private static ManagePushToken mManagePushToken;
    private static ServiceEntitlementStatus mServiceEntitlementStatus;
    private static ManageLocationAndTC mManageLocationAndTC;
    private static GetMSISDN mGetMSISDN;
    private static DeviceId mDeviceId;

    /**
     * Created once in the constructor; entry points acquire it, and sendResultToListener,
     * sendErrorToListener or setProvisionAlarm release it when the chain stops or waits.
     */
    private PowerManager.WakeLock mWakeLock;
    /**
     * Set whenever method 9 or 10 is dispatched and cleared only by releaseProcessing, so
     * isProvisioningPending stays true from that point until a result that releases processing is
     * reported.
     */
    private boolean mIsProvisioningTriggeredByGcm = false;

    /**
     * When false, the test mode is forced to 0 and logs print raw method and status numbers
     * instead of Event names.
     */
    private static boolean sDEBUG = CommonConfig.sDEBUG;
    /**
     * Only the most recently scheduled retry is kept; the same counter limits both the
     * network-not-ready retries (up to 2) and the server RETRY retries (up to 3), and it is zeroed
     * on success.
     */
    private Message mRetryMessage = null;
    private int mRetryCount = 0;
    /**
     * Mirror of the WFC_ENT_STATUS setting kept current by mContentObserv_wfcProcessState; values
     * 2 and 3 change which error codes are reported and whether retries are allowed.
     */
    private int mProcessState = 0;
    /**
     * Set when an E911_ADDR_UPDATE push arrives; a successful web sheet response then skips the
     * follow-up method 7 check and clears it.
     */
    private boolean isGcmProcess;
    /**
     * Test mode values 2 to 8 force specific branches in the flow, such as a forced parse error
     * (2) or the one minute provision alarm (4 to 6).
     */
    private int mTestMode = 0;

    public NetworkHandler(Context context) {
        WfcLog.init();
        mHandler = AppContext.getMainHandler();
        mContext = context;
        mPostClient = new PostConnectionClient(context);
        // The DeviceId must exist before the helpers below, because each one is built with it.
        mDeviceId = new DeviceId(context);
        mAuthentication3gpp = new Authentication3gpp(context, mDeviceId);
        mManageConnectivity = new ManageConnectivity(context, mDeviceId);
        mManagePushToken = new ManagePushToken(context, mDeviceId);
        mServiceEntitlementStatus = new ServiceEntitlementStatus(context, mDeviceId);
        mManageLocationAndTC = new ManageLocationAndTC(context, mDeviceId);
        mGetMSISDN = new GetMSISDN(context, mDeviceId);

        mRetryCount = 0;
        mRetryMessage = null;
        mProcessState = 0;
        // Read from settings only in debug builds; in release builds the test mode is always 0.
        mTestMode = sDEBUG ? WfcDBSetting.getInt(mContext, "TESTMODE", 0, 2) : 0;
        WfcLog.d("TESTMODE is changed : " + mTestMode);

        // The two observers keep mProcessState and mTestMode current whenever those settings
        // change, so each step reads the latest value without querying again.
        mContext.getContentResolver().registerContentObserver(
                Uri.withAppendedPath(WfcDBSetting.CONTENT_URI_ATT, "WFC_ENT_STATUS"),
                false, mContentObserv_wfcProcessState);
        mContext.getContentResolver().registerContentObserver(
                Uri.withAppendedPath(WfcDBSetting.CONTENT_URI_ATT, "TESTMODE"), false,
                mContentObserv_testMode);

        createWakeLock();
    }

    /**
     * new Handler() binds to the Looper of the thread that builds this object, so onChange runs on
     * that thread and the constructor must run on a thread that has a Looper.
     */
    private ContentObserver mContentObserv_wfcProcessState = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            mProcessState = WfcDBSetting.getInt(mContext, "WFC_ENT_STATUS", 0, 2);
            WfcLog.d("WFC_ENT_STATUS is changed : " + mProcessState);
        }
    };

    private ContentObserver mContentObserv_testMode = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            mTestMode = sDEBUG ? WfcDBSetting.getInt(mContext, "TESTMODE", 0, 2) : 0;
            WfcLog.d("TESTMODE is changed : " + mTestMode);
        }
    };

    /**
     * Does nothing while no retry has been counted. Otherwise it removes every queued message
     * whose what equals the pending retry's method number, then zeroes the counter.
     */
    private void resetRetryCounter() {
        if (mRetryCount > 0) {
            if (mRetryMessage != null) {
                WfcLog.w("cancel pending msg : " + mRetryMessage.what);
                mHandler.removeMessages(mRetryMessage.what);
                mRetryMessage = null;
            }
            mRetryCount = 0;
        }
    }

    /**
     * Stops pending retries and both alarms and lets each helper and the post client clean up.
     */
    public void cleanup() {
        WfcLog.i("");
        resetRetryCounter();
        mPostClient.cleanup();
        mAuthentication3gpp.cleanup();
        mManageConnectivity.cleanup();
        mManagePushToken.cleanup();
        mServiceEntitlementStatus.cleanup();
        mManageLocationAndTC.cleanup();
        mGetMSISDN.cleanup();
        cancelProvisionAlarm();
        cancelWebSheetTimer();
    }

    /**
     * Creates the partial wake lock only once, so it keeps the CPU running while a request chain
     * is in progress even with the screen off.
     */
    private void createWakeLock() {
        if (mWakeLock == null) {
            PowerManager powerManager = (PowerManager) mContext
                    .getSystemService(Context.POWER_SERVICE);
            mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "NetworkHandler");
            WfcLog.i("");
        }
    }

    /**
     * The isHeld check keeps the hold count at one, so several entry points can each call this and
     * a single release still frees the lock.
     */
    private void acquireWakeLock() {
        synchronized (mWakeLock) {
            if (!mWakeLock.isHeld()) {
                WfcLog.i("");
                mWakeLock.acquire();
            }
        }
    }

    /**
     * Safe to call when the lock is not held; many end paths call it without knowing whether a
     * chain took the lock.
     */
    private void releaseWakeLock() {
        synchronized (mWakeLock) {
            if (mWakeLock.isHeld()) {
                WfcLog.i("");
                mWakeLock.release();
            }
        }
    }

    /**
     * Arms the provision recheck alarm and passes isfirst in the "state" extra. Request code 0
     * with FLAG_UPDATE_CURRENT reuses the same PendingIntent and refreshes its extras, so a new
     * call replaces the pending alarm. The wake lock is released at the end because nothing more
     * runs until the alarm fires.
     */
    private void setProvisionAlarm(boolean isfirst) {
        WfcLog.i("");

        if (mContext == null) {
            return;
        }

        if (mAlarmManager == null) {
            mAlarmManager = (AlarmManager) mContext.getSystemService(mContext.ALARM_SERVICE);
        }

        Intent intent = new Intent("com.lge.wfcservice.action.WFC_PROVISION_TIMER");
        intent.putExtra("state", isfirst);
        intent.addFlags(Intent.FLAG_RECEIVER_INCLUDE_BACKGROUND);
        mProvisionIntent = PendingIntent.getBroadcast(mContext, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        // 30min alarm, 1min alarm in test mode
        long nInterval = (30 * 60 * 1000);

        if (mTestMode == 4 || mTestMode == 5 || mTestMode == 6) {
            WfcLog.e("[TESTMODE] setProvisioinAlarm - for test (1 min timer)");
            nInterval = (60 * 1000);
            mAlarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock
                    .elapsedRealtime() + nInterval, mProvisionIntent);
        } else {
            mAlarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock
                    .elapsedRealtime() + nInterval, mProvisionIntent);
        }
        releaseWakeLock();
    }

    /**
     * Clearing mProvisionIntent makes isProvisioningPending return false, unless the GCM flag is
     * still set.
     */
    public void cancelProvisionAlarm() {
        WfcLog.i("");
        if (mContext == null) {
            return;
        }

        if (mAlarmManager == null) {
            mAlarmManager = (AlarmManager) mContext.getSystemService(mContext.ALARM_SERVICE);
        }

        if (mProvisionIntent != null) {
            mAlarmManager.cancel(mProvisionIntent);
            mProvisionIntent = null;
        }
    }

    public boolean isProvisioningPending() {
        return mProvisionIntent != null || mIsProvisioningTriggeredByGcm;
    }

    /**
     * Cancels any running timer first, so only one web sheet timeout is armed at a time. Its
     * action differs from the provision alarm's, so the two PendingIntents stay separate even
     * though both use request code 0.
     */
    private void startWebSheetTimer() {
        cancelWebSheetTimer();
        WfcLog.i("");
        if (mContext == null) {
            return;
        }

        if (mAlarmManager == null) {
            mAlarmManager = (AlarmManager) mContext.getSystemService(mContext.ALARM_SERVICE);
        }

        Intent intent = new Intent("com.lge.wfcconnectivity.action.WFC_WEBSHEET_TIMER");
        intent.addFlags(Intent.FLAG_RECEIVER_INCLUDE_BACKGROUND);
        mWebsheetTimerIntent = PendingIntent.getBroadcast(mContext, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        // set 10sec alarm
        mAlarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()
                + (10 * 1000), mWebsheetTimerIntent);
    }

    public void cancelWebSheetTimer() {
        if (mContext == null) {
            return;
        }

        if (mAlarmManager == null) {
            mAlarmManager = (AlarmManager) mContext.getSystemService(mContext.ALARM_SERVICE);
        }

        if (mWebsheetTimerIntent != null) {
            WfcLog.i("");
            mAlarmManager.cancel(mWebsheetTimerIntent);
            mWebsheetTimerIntent = null;
        }
    }

    /**
     * A timeout is reported as error 101, which also releases the wake lock.
     */
    public void webSheetTimerExpired() {
        WfcLog.i("");
        cancelWebSheetTimer();
        sendErrorToListener(101);
    }

    /**
     * what carries the method number and arg1 the status. Methods 9 and 10 mark the run as a
     * provisioning check before dispatch. Unknown method numbers are ignored.
     */
    public void handleMessage(Message msg) {
        int method = msg.what;
        int status = msg.arg1;

        if (sDEBUG) {
            WfcLog.i(Event.methodToString(method) + " / " + Event.statusToString(status));
        } else {
            WfcLog.i("method : " + method + ", status : " + status);
        }

        if (method == 9 || method == 10) {
            mIsProvisioningTriggeredByGcm = true;
        }

        switch (method) {
            case 3:
            case 7:
            case 11:
            case 9:
            case 13:
            case 15:
                entitlementCheck(method, status);
                break;
            case 4:
            case 8:
            case 10:
            case 12:
                locregiTCcheck(method, status);
                break;
            case 5:
                locTCaccept(status);
                break;
            case 6:
            case 14:
                pushNotiRegi(method, status);
                break;
            case 1:
                configurationRetrieval(status);
                break;
            case 2:
                deviceActivationPush(status);
                break;
            default:
                break;
        }
    }

    private boolean getIsGcmProcess() {
        return isGcmProcess;
    }

    private void setIsGcmProcess(boolean status) {
        this.isGcmProcess = status;
    }

    /**
     * Counts only the mobile and Wi-Fi network types; a null NetworkInfo for a type counts as not
     * connected.
     */
    public boolean isNetworkavailable() {
        ConnectivityManager cm = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean isMobileConnected;
        boolean isWifiConnected;
        NetworkInfo mMobileDataInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo mWifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        isMobileConnected = !(mMobileDataInfo == null) && mMobileDataInfo.isConnected();
        isWifiConnected = !(mWifiInfo == null) && mWifiInfo.isConnected();

        if (isMobileConnected || isWifiConnected) {
            WfcLog.i("true");
            return true;
        } else {
            WfcLog.w("false");
            return false;
        }
    }

    /**
     * Verifies that network access, the SIM and the IMSI are available. Returns 0 if they are,
     * otherwise the error cause.
     */
    private int checkPreConditions() {
        // Network is checked first, so a device with no network and no SIM reports 100, not 104.
        if (!isNetworkavailable()) {
            return 100;
        }

        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm.getSimState() == TelephonyManager.SIM_STATE_ABSENT) {
            return 104;
        }

        if (tm.getSubscriberId() == null) {
            return 103;
        }

        return 0;
    }

    /**
     * Resolves a GCM registration id on a background thread and then posts methodNum with status 0
     * to mHandler. A freshly fetched id is used when it is not empty, and the stored REG_ID is
     * used when fetching fails. Any status the caller had is dropped on this path. If neither id
     * is available, no step is posted and onPostExecute reports an error instead.
     */
    private void GetgcmRegistrationID(final int methodNum) {
        if (sDEBUG) {
            WfcLog.i(Event.methodToString(methodNum));
        } else {
            WfcLog.i("method : " + methodNum);
        }

        // Without network the task is not started and error 100 is reported at once; no delayed
        // retry is made on this path.
        if (!isNetworkavailable()) {
            sendErrorToListener(100);
            return;
        }

        new AsyncTask<Integer, Void, String>() {
            private GoogleCloudMessaging gcm;
            private String SENDER_ID = "YOUR_GCM_SENDER_ID";
            private String regid = null;

            @Override
            protected String doInBackground(Integer... params) {
                int methodNum = params[0];
                // An empty string is the default, so the equals comparison below cannot fail on a
                // null stored value.
                String dbregid = WfcDBSetting.getString(mContext, "REG_ID", "", 2);
                try {
                    gcm = GoogleCloudMessaging.getInstance(mContext);
                    // register performs a blocking network call, which is why it runs inside
                    // doInBackground.
                    regid = gcm.register(SENDER_ID);
                } catch (IOException ex) {
                    WfcLog.e("exception", ex);
                    regid = null;
                } finally {
                    if (!TextUtils.isEmpty(regid)) {
                        if (sDEBUG) {
                            WfcLog.i("GCM ID : " + regid);
                        }
                        // Both branches post the same step; a changed id is simply written to
                        // REG_ID first.
                        if (!dbregid.equals(regid)) {
                            // store the new registration id
                            WfcDBSetting.updateString(mContext, "REG_ID", regid, 2);
                            Message handlemsg = mHandler.obtainMessage(methodNum, 0, 0);
                            mHandler.sendMessage(handlemsg);
                        } else { // no update
                            Message handlemsg = mHandler.obtainMessage(methodNum, 0, 0);
                            mHandler.sendMessage(handlemsg);
                        }
                    } else {
                        WfcLog.e("GcmRegistration ID fetchfail");
                        // fall back to the stored registration id
                        if (!TextUtils.isEmpty(dbregid)) {
                            WfcLog.d("Gcm Regi already");
                            Message handlemsg = mHandler.obtainMessage(methodNum, 0, 0);
                            mHandler.sendMessage(handlemsg);
                            regid = dbregid;
                        } else { // both failed
                            regid = null;
                        }
                    }
                }
                // The return value is unused; onPostExecute checks the regid field instead.
                return "";
            }

            @Override
            protected void onPostExecute(String result) {
                // An empty regid here means both the live fetch and the stored value failed. The
                // error is 102 when mProcessState is 2, otherwise 101.
                if (TextUtils.isEmpty(regid)) {
                    if (mProcessState == 2) {
                        sendErrorToListener(102);
                    } else {
                        sendErrorToListener(101);
                    }
                }
            }
        }.execute(methodNum);
    }

    /*
     * Device Activation Process
     */
    public void OnActivationProcess() {
        // Starts method 2 after GCM registration; the wake lock taken here is released by
        // whichever result or error ends the chain.
        WfcLog.i("");
        acquireWakeLock();
        GetgcmRegistrationID(2);
        resetRetryCounter();
    }

    /*
     * Service Entitlement Process
     */
    public void OnEntitlementProcess() {
        // Starts method 3 after GCM registration. On success, parsingRspMessage moves from 3/0 to
        // 6/0, which adds the push token, then to 4/0 for the location and terms check.
        WfcLog.i("");
        acquireWakeLock();
        GetgcmRegistrationID(3);
        resetRetryCounter();
    }

    /*
     * Location Update Process
     */
    public void onLocationUpdateProcess() {
        // Runs with status 2. Without a service fingerprint, which only an MSISDN reply sets, the
        // flow starts at method 3. Trace: 3/2 succeeds and goes to 4/2, then 4/2 goes to 5/2,
        // which opens the web sheet with state true.
        WfcLog.i("");
        acquireWakeLock();
        int mMethod = 4;
        resetRetryCounter();
        if (TextUtils.isEmpty(mManageLocationAndTC.getService_fingerprint())) {
            mMethod = 3; // no fingerprint yet, check entitlement first
        }
        Message msg = mHandler.obtainMessage(mMethod, 2, 0);
        msg.sendToTarget();
    }

    /*
     * Disable Process
     */
    public void OnDisableProcess() {
        // If a push token was registered, method 14 with status 2 sends a token removal (operation
        // 1). Otherwise result 1 is reported at once. No wake lock is acquired here.
        WfcLog.i("");
        resetRetryCounter();
        if (WfcDBSetting.getBoolean(mContext, "PUSHTOKEN_REGI", false, 2)) {
            Message msg = mHandler.obtainMessage(14, 2, 0);
            msg.sendToTarget();
        } else {
            sendResultToListener(1);
        }
    }

    /**
     * result 1 reports 8 and, unless a GCM push started the run, continues with method 7 status 0.
     * Result 8 does not release the wake lock, so the lock stays held for that step; a push-started
     * run ends here and releases it. result 0 informs settings, arms the first provision alarm and
     * reports 3. Any other value reports 5.
     */
    public void onWebSheetResponse(int result) {
        WfcLog.i("result : " + result);
        acquireWakeLock();
        // Without a context the activation value falls back to 0, which is treated as not
        // activated below.
        int isActivation = mContext == null ? 0 : WfcDBSetting.getInt(mContext,
                "WFC_ACTIVATION", 0, 2);

        if (result == 1) {
            WfcLog.d("onWebSheet process success");
            sendResultToListener(8);
            if (getIsGcmProcess()) {
                WfcLog.d("skip push token regi, received gcm push");
                setIsGcmProcess(false);
                releaseWakeLock();
            } else {
                Message msg = mHandler.obtainMessage(7, 0, 0);
                msg.sendToTarget();
            }
        } else if (result == 0) {
            WfcLog.d("onWebSheet Fail Response");
            WfcLog.i("Wi-Fi Calling Provisioning is In Progress.");
            // While SNT_STATUS is above 0 the outcome is broadcast instead of opening the settings
            // screen.
            boolean isSntRunning = (WfcDBSetting.getInt(mContext, "SNT_STATUS", 0, 2) > 0);
            if (isSntRunning) {
                sendResponseWfcSettings(0);
            } else {
                // When WFC_ACTIVATION is already 2 the settings screen is not opened.
                if (isActivation != 2) {
                    startActivityWfcSettings(0);
                }
            }
            // isfirst true means the alarm's eventual onProvisionCheck runs method 15 and re-arms
            // the alarm once more with isfirst false.
            setProvisionAlarm(true);
            sendResultToListener(3);
        } else {
            WfcLog.d("onWebSheet force finish");
            sendResultToListener(5);
        }
    }

    /**
     * Method 1. The status chooses the authentication variant and the connectivity operation: 0
     * gives auth 0 with operation 3, but only when an AKA token exists; 1 gives auth 1 with
     * operation 3; 2 gives auth 0 with operation 1; 3 gives auth 1 with operation 1. Any other
     * status is error 101.
     */
    public void configurationRetrieval(int status) {
        String response = null;

        if (sDEBUG) {
            WfcLog.i("status :" + Event.statusToString(status));
        } else {
            WfcLog.i("status : " + status);
        }

        int error = checkPreConditions();
        // Only error 100 with mProcessState 2 is retried, 30,000 ms later and at most twice. With
        // mRetryCount at 0 or 1 the step is requeued; at 2 error 100 is reported.
        if (error == 100 && mProcessState == 2 && mRetryCount < 2) {
            WfcLog.d("network is not ready - RETRY backGroundEntitlement after 30sec");
            mRetryMessage = mHandler.obtainMessage(1, status, 0);
            mHandler.sendMessageDelayed(mRetryMessage, 1000 * 30);
            mRetryCount++;
            return;
        }

        if (error != 0) {
            sendErrorToListener(error);
            return;
        }
        JSONArray mJSONmsg = null;
        JSONObject mManageConn = null;
        try {
            mJSONmsg = new JSONArray();
            JSONObject m3gppJsonobj = null;
            if (status == 0) {
                m3gppJsonobj = mAuthentication3gpp.makeJsonObject(0);
                // On the first status-0 attempt the connectivity object is added only when an AKA
                // token is already known; otherwise only authentication is sent.
                if (!TextUtils.isEmpty(mAuthentication3gpp.getAka_token())) {
                    mManageConn = mManageConnectivity.makeJsonObject(3);
                }
            } else if (status == 1) {
                m3gppJsonobj = mAuthentication3gpp.makeJsonObject(1);
                mManageConn = mManageConnectivity.makeJsonObject(3);
            } else if (status == 2) {
                m3gppJsonobj = mAuthentication3gpp.makeJsonObject(0);
                mManageConn = mManageConnectivity.makeJsonObject(1);
            } else if (status == 3) {
                m3gppJsonobj = mAuthentication3gpp.makeJsonObject(1);
                mManageConn = mManageConnectivity.makeJsonObject(1);
            } else {
                WfcLog.e("INVALID Configuration STATUS");
                sendErrorToListener(101);
                return;
            }

            // A null authentication object is reported as 103, the same code checkPreConditions
            // uses for a missing subscriber id.
            if (m3gppJsonobj == null) {
                WfcLog.e("3gppauth imsi eap fail");
                sendErrorToListener(103);
                return;
            }

            // Authentication always takes index 0; the step-specific object follows at index 1
            // when present.
            mJSONmsg.put(0, m3gppJsonobj);
            if (mManageConn != null)
                mJSONmsg.put(1, mManageConn);
        } catch (Exception e) {
            e.printStackTrace();
            WfcLog.e("configurationRetrieval internal error");
            sendErrorToListener(101);
            return;
        }

        // The response is read only when the post succeeds. Both a failed post and an empty reply
        // end with 101 when mProcessState is 3, otherwise 102.
        if (mPostClient.sendPostJsonArrMsg(CommonConfig.URL_SES, mJSONmsg)) {
            response = mPostClient.getRespJsonArrMsg(CommonConfig.URL_SES);
        }

        if (TextUtils.isEmpty(response)) {
            WfcLog.e("cannot get response");
            if (mProcessState == 3) {
                sendErrorToListener(101);
            } else {
                sendErrorToListener(102);
            }
            return;
        }

        try {
            // Method 1 is passed so that, on success, the parser continues with method 2.
            parsingRspMessage(response, 1, status);
        } catch (Exception e) {
            e.printStackTrace();
            WfcLog.e("parsingRspMessage JSONException");
            sendErrorToListener(101);
        }
    }

    /**
     * Method 2 follows the same pattern as configurationRetrieval but uses connectivity operation
     * 0 and accepts only statuses 0 and 1.
     */
    public void deviceActivationPush(int status) {
        String response = null;

        if (sDEBUG) {
            WfcLog.i("status :" + Event.statusToString(status));
        } else {
            WfcLog.i("status : " + status);
        }

        int error = checkPreConditions();
        if (error == 100 && mProcessState == 2 && mRetryCount < 2) {
            WfcLog.d("network is not ready - RETRY backGroundEntitlement after 30sec");
            mRetryMessage = mHandler.obtainMessage(2, status, 0);
            mHandler.sendMessageDelayed(mRetryMessage, 1000 * 30);
            mRetryCount++;
            return;
        }

        if (error != 0) {
            sendErrorToListener(error);
            return;
        }

        JSONArray mJSONmsg = null;
        JSONObject jManageConn = null;
        try {
            mJSONmsg = new JSONArray();
            JSONObject j3gppJsonobj = null;
            if (status == 0) {
                j3gppJsonobj = mAuthentication3gpp.makeJsonObject(0);
                if (!TextUtils.isEmpty(mAuthentication3gpp.getAka_token())) {
                    jManageConn = mManageConnectivity.makeJsonObject(0);
                }
            } else if (status == 1) {
                j3gppJsonobj = mAuthentication3gpp.makeJsonObject(1);
                jManageConn = mManageConnectivity.makeJsonObject(0);
            } else {
                WfcLog.e("INVALID ACTIVATION STATUS");
                sendErrorToListener(101);
                return;
            }

            mJSONmsg.put(0, j3gppJsonobj);
            if (jManageConn != null) {
                mJSONmsg.put(1, jManageConn);
            }
        } catch (Exception e) {
            e.printStackTrace();
            WfcLog.d("configurationRetrieval internal error");
            sendErrorToListener(101);
            return;
        }

        if (mPostClient.sendPostJsonArrMsg(CommonConfig.URL_SES, mJSONmsg)) {
            response = mPostClient.getRespJsonArrMsg(CommonConfig.URL_SES);
        }

        if (TextUtils.isEmpty(response)) {
            WfcLog.e("cannot get response");
            if (mProcessState == 3) {
                sendErrorToListener(101);
            } else {
                sendErrorToListener(102);
            }
            return;
        }

        try {
            // When the connectivity reply succeeds for method 2, the parser writes WFC_ACTIVATION
            // 1.
            parsingRspMessage(response, 2, status);
        } catch (Exception e) {
            e.printStackTrace();
            WfcLog.d("parsingRspMessage JSONException");
            sendErrorToListener(101);
        }
    }

    /*
     * ENTITLEMENT CHECK SES
     */
    public void backGroundEntitlement(int method, int status) {
        // Goes through GCM registration unless WFC_ACTIVATION is 2 and a REG_ID is stored. On the
        // GCM path the step is posted with status 0, not with the caller's status.
        if (sDEBUG) {
            WfcLog.i(Event.methodToString(method) + " / " + Event.statusToString(status));
        } else {
            WfcLog.i("method : " + method + ", status : " + status);
        }
        acquireWakeLock();

        int activation_state = WfcDBSetting.getInt(mContext, "WFC_ACTIVATION", 0, 2);
        boolean isActivation = (activation_state == 2) ? true : false;
        String regid = WfcDBSetting.getString(mContext, "REG_ID", "", 2);
        if (!isActivation || regid.isEmpty()) {
            GetgcmRegistrationID(method);
        } else {
            Message msg = mHandler.obtainMessage(method, status, 0);
            msg.sendToTarget();
        }
    }

    /**
     * Used for methods 3, 7, 9, 11, 13 and 15. Statuses 0 and 2 use auth variant 0, and statuses 1
     * and 3 use variant 1. The request holds authentication, entitlement status and MSISDN at
     * indexes 0, 1 and 2, and the method number is passed through so the parser can pick its next
     * step.
     */
    public void entitlementCheck(int method, int status) {
        String response = null;

        if (sDEBUG) {
            WfcLog.i(Event.methodToString(method) + " / " + Event.statusToString(status));
        } else {
            WfcLog.i("method : " + method + ", status : " + status);
        }

        int error = checkPreConditions();
        if (error == 100 && mProcessState == 2 && mRetryCount < 2) {
            WfcLog.d("network is not ready - RETRY backGroundEntitlement after 30sec");
            mRetryMessage = mHandler.obtainMessage(method, status, 0);
            mHandler.sendMessageDelayed(mRetryMessage, 1000 * 30);
            mRetryCount++;
            return;
        }

        if (error != 0) {
            sendErrorToListener(error);
            return;
        }

        JSONArray mJSONmsg = null;
        JSONObject jEntitlement = null;
        JSONObject jGetmsisdn = null;
        try {
            mJSONmsg = new JSONArray();
            JSONObject j3gppJsonobj = null;
            if (status == 0 || status == 2) {
                j3gppJsonobj = mAuthentication3gpp.makeJsonObject(0);
            } else if (status == 1 || status == 3) {
                j3gppJsonobj = mAuthentication3gpp.makeJsonObject(1);
            } else {
                WfcLog.e("INVALID ACTIVATION STATUS");
                sendErrorToListener(101);
                return;
            }

            if (j3gppJsonobj == null) {
                WfcLog.e("Error making JSON 3gppAuthentiaction");
                sendErrorToListener(101);
                return;
            }

            // The MSISDN reply provides the service fingerprint that later location and push token
            // requests rely on.
            jEntitlement = mServiceEntitlementStatus.makeJsonObject();
            jGetmsisdn = mGetMSISDN.makeJsonObject();
            mJSONmsg.put(0, j3gppJsonobj);
            mJSONmsg.put(1, jEntitlement);
            mJSONmsg.put(2, jGetmsisdn);
        } catch (Exception e) {
            e.printStackTrace();
            WfcLog.d("configurationRetrieval internal error");
            sendErrorToListener(101);
            return;
        }

        if (mPostClient.sendPostJsonArrMsg(CommonConfig.URL_SES, mJSONmsg)) {
            response = mPostClient.getRespJsonArrMsg(CommonConfig.URL_SES);
        }

        if (TextUtils.isEmpty(response)) {
            WfcLog.e("cannot get response");
            if (mProcessState == 3) {
                sendErrorToListener(101);
            } else {
                sendErrorToListener(102);
            }
            return;
        }

        try {
            parsingRspMessage(response, method, status);
        } catch (Exception e) {
            e.printStackTrace();
            WfcLog.d("parsingRspMessage JSONException");
            sendErrorToListener(101);
        }
    }

    /*
     * mLAC CHECK SES LAC TC
     */
    public void locregiTCcheck(int method, int status) {
        // Used for methods 4, 8, 10 and 12. Unlike the other steps, a missing network is never
        // retried here; any precondition error is reported at once.
        String response = null;

        if (sDEBUG) {
            WfcLog.i(Event.methodToString(method) + " / " + Event.statusToString(status));
        } else {
            WfcLog.i("method : " + method + ", status : " + status);
        }

        int error = checkPreConditions();
        if (error != 0) {
            sendErrorToListener(error);
            return;
        }

        JSONArray mJSONmsg = null;
        try {
            mJSONmsg = new JSONArray();
            JSONObject j3gppJsonobj = null;
            if (status == 0 || status == 2) {
                j3gppJsonobj = mAuthentication3gpp.makeJsonObject(0);
            } else if (status == 1 || status == 3) {
                j3gppJsonobj = mAuthentication3gpp.makeJsonObject(1);
            } else {
                WfcLog.e("INVALID ACTIVATION STATUS");
                sendErrorToListener(101);
                return;
            }

            JSONObject jmanageLocation = mManageLocationAndTC.makeJsonObject();
            mJSONmsg.put(0, j3gppJsonobj);
            mJSONmsg.put(1, jmanageLocation);
        } catch (Exception e) {
            e.printStackTrace();
            WfcLog.d("configurationRetrieval internal error");
            sendErrorToListener(101);
            return;
        }

        if (mPostClient.sendPostJsonArrMsg(CommonConfig.URL_SES, mJSONmsg)) {
            response = mPostClient.getRespJsonArrMsg(CommonConfig.URL_SES);
        }

        if (TextUtils.isEmpty(response)) {
            WfcLog.e("cannot get response");
            if (mProcessState == 3) {
                sendErrorToListener(101);
            } else {
                sendErrorToListener(102);
            }
            return;
        }

        try {
            parsingRspMessage(response, method, status);
        } catch (Exception e) {
            e.printStackTrace();
            WfcLog.d("parsingRspMessage JSONException");
            sendErrorToListener(101);
        }
    }

    /*
     * LAC TC USER CONSENT Process WebSheet
     */
    public void locTCaccept(int status) {
        // Method 5. It opens the web sheet with the server URL and data from the last location
        // reply. state is false for status 0 and true otherwise.
        if (sDEBUG) {
            WfcLog.i("status :" + Event.statusToString(status));
        } else {
            WfcLog.i("status : " + status);
        }

        int error = checkPreConditions();
        if (error != 0) {
            sendErrorToListener(error);
            return;
        }

        // start web sheet timer
        startWebSheetTimer();

        Intent startIntent = new Intent("com.lge.wfcconnectivity.att.WebSheetActivity");
        startIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startIntent.putExtra("server-url", mManageLocationAndTC.getServer_url());
        startIntent.putExtra("server-data", mManageLocationAndTC.getServer_data());
        if (status == 0) {
            startIntent.putExtra("state", false);
        } else {
            startIntent.putExtra("state", true);
        }
        WfcLog.i("startActivityAsUser");
        mContext.startActivityAsUser(startIntent, UserHandle.CURRENT);

        // Result 7 is the one value sendResultToListener does not cancel the web sheet timer for,
        // and it keeps the wake lock held.
        sendResultToListener(7);
    }

    /*
     * push token add, update, remove
     */
    public void pushNotiRegi(int method, int status) {
        // Used for methods 6 and 14. The operation is 0 for method 6 and for method 14 with status
        // 0 or 1, and 1 for method 14 with status 2 or 3, the removal sent by OnDisableProcess.
        String response = null;
        int mOperation = 0;

        if (sDEBUG) {
            WfcLog.i(Event.methodToString(method) + " / " + Event.statusToString(status));
        } else {
            WfcLog.i("method : " + method + ", status : " + status);
        }

        int error = checkPreConditions();
        if (error == 100 && mProcessState == 2 && mRetryCount < 2) {
            WfcLog.d("network is not ready - RETRY backGroundEntitlement after 30sec");
            mRetryMessage = mHandler.obtainMessage(method, status, 0);
            mHandler.sendMessageDelayed(mRetryMessage, 1000 * 30);
            mRetryCount++;
            return;
        }

        if (error != 0) {
            sendErrorToListener(error);
            return;
        }

        JSONArray mJSONmsg = null;
        try {
            mJSONmsg = new JSONArray();
            JSONObject j3gppJsonobj = null;
            if (status == 0 || status == 2) {
                j3gppJsonobj = mAuthentication3gpp.makeJsonObject(0);
            } else if (status == 1 || status == 3) {
                j3gppJsonobj = mAuthentication3gpp.makeJsonObject(1);
            } else {
                WfcLog.e("INVALID PUSHNOTI STATUS");
                sendErrorToListener(101);
                return;
            }

            if (method == 6) {
                mOperation = 0;
            } else if (method == 14) {
                if (status == 0 || status == 1) {
                    mOperation = 0;
                } else {
                    mOperation = 1;
                }
            }

            JSONObject jmanagepushtoken = mManagePushToken.makeJsonObject(1, mOperation);
            mJSONmsg.put(0, j3gppJsonobj);
            mJSONmsg.put(1, jmanagepushtoken);
        } catch (Exception e) {
            e.printStackTrace();
            WfcLog.d("configurationRetrieval internal error");
            sendErrorToListener(101);
            return;
        }

        if (mPostClient.sendPostJsonArrMsg(CommonConfig.URL_SES, mJSONmsg)) {
            // For a removal, result 1 is reported as soon as the post succeeds, before the reply
            // is read; the parser later ignores a RETRY for this case.
            if (method == 14 && (status == 2 || status == 3)) {
                sendResultToListener(1);
            }
            response = mPostClient.getRespJsonArrMsg(CommonConfig.URL_SES);
        }

        if (TextUtils.isEmpty(response)) {
            WfcLog.e("cannot get response");
            if (mProcessState == 3) {
                sendErrorToListener(101);
            } else {
                sendErrorToListener(102);
            }
            return;
        }

        try {
            parsingRspMessage(response, method, status);
        } catch (Exception e) {
            e.printStackTrace();
            WfcLog.d("parsingRspMessage JSONException");
            sendErrorToListener(101);
        }
    }

    /*
     * Parsing Function
     */
    public void parsingRspMessage(String msg, int methodNum, int nStatus) throws JSONException,
            ParseException {
        int i, merr = 0;
        int nextMethodNum = methodNum;
        int nextStatus = nStatus;
        int messageid = -1;

        if (sDEBUG) {
            WfcLog.i("[curr] " + Event.methodToString(methodNum) + " / "
                    + Event.statusToString(nStatus));
        } else {
            WfcLog.i("[curr] method : " + methodNum + ", status : " + nStatus);
        }

        if (TextUtils.isEmpty(msg)) {
            WfcLog.d("Response Msg is empty");
            sendErrorToListener(101);
            return;
        }

        int error = checkPreConditions();
        if (error != 0) {
            sendErrorToListener(error);
            return;
        }

        if (mTestMode == 2) {
            WfcLog.e("Making Error!!");
            sendErrorToListener(101);
            return;
        }

        JSONArray mRspJson = new JSONArray(msg);
        int jsonLen = mRspJson.length();

        for (i = 0; i < jsonLen; i++) {
            JSONObject mBuffer = mRspJson.getJSONObject(i);
            // An element without message-id keeps the previous element's id, and the first element
            // falls back to -1.
            if (!mBuffer.isNull("message-id"))
                messageid = mBuffer.getInt("message-id");

            // An unknown id, including the initial -1, returns without writing any result or
            // error.
            switch (messageid) {
                case 1:
                    merr = mAuthentication3gpp.parseJsonObject(mBuffer);
                    break;
                case 2:
                    merr = mManageConnectivity.parseJsonObject(mBuffer);
                    // For method 2 a successful connectivity reply sets WFC_ACTIVATION to 1.
                    if (methodNum == 2 && merr == 1) {
                        WfcDBSetting.updateInt(mContext, "WFC_ACTIVATION", 1, 2);
                    }
                    break;
                case 3:
                    merr = mManagePushToken.parseJsonObject(mBuffer);
                    break;
                case 4:
                    merr = mServiceEntitlementStatus.parseJsonObject(mBuffer);
                    break;
                case 5:
                    merr = mGetMSISDN.parseJsonObject(mBuffer);
                    // This is how entitlementCheck feeds later steps: the fingerprint goes to the
                    // location helper and the MSISDN to the push token helper.
                    mManageLocationAndTC.setService_fingerprint(mGetMSISDN
                            .getService_fingerprint());
                    mManagePushToken.setMsisdn(mGetMSISDN.getMsisdn());
                    break;
                case 6:
                    merr = mManageLocationAndTC.parseJsonObject(mBuffer);
                    break;
                default:
                    return;
            }

            // merr ends up as the code of the first element that is not a success, or 1 if all
            // succeed. An empty array leaves it at 0 and takes the error path.
            if (merr != 1) {
                break;
            }
        }

        if (merr == 0) {
            WfcLog.d("error status, error method");
            // In process states 2 and 3, entitlement status 1048 or 1063, or test modes 7 and 8,
            // report result 9 instead of an error.
            if ((mProcessState == 2) || (mProcessState == 3)) {
                int entStatus = mServiceEntitlementStatus.getVoWiFi_Service_Entitle_status();
                if (entStatus == 1048 || entStatus == 1063
                        || mTestMode == 7 || mTestMode == 8) {
                    WfcLog.e("error code for Autonomous Entitlement Check");
                    sendResultToListener(9);
                    return;
                }
            }
            if (mProcessState == 3) {
                sendErrorToListener(101);
            } else {
                sendErrorToListener(102);
            }
            return;
        } else if (merr == 1) { // SUCCESS
            // On success the HTTP client is closed and the retry counter reset before the
            // per-method switch picks the next step.
            mPostClient.httpClientClose();
            resetRetryCounter();
        } else if (merr == 3) { // RETRY
            // A RETRY reply to a push token removal (method 14, status 2 or 3) is dropped, because
            // result 1 was already reported when the post went out.
            if (methodNum == 14 && (nStatus == 2 || nStatus == 3)) { // push token removal
                WfcLog.d("RETRY CASE but ignore PUSHNOTI REMOVE case");
                mPostClient.httpClientClose();
                resetRetryCounter();
                return;
            }

            if (mProcessState == 2) {
                sendErrorToListener(102);
            } else if (mProcessState == 3) {
                sendErrorToListener(101);
            } else {
                // Outside process states 2 and 3 the same method/status is requeued 30,000 ms
                // later. With mRetryCount at 0, 1 or 2 it retries; at 3 it reports 102.
                if (mRetryCount < 3) { // 30sec delay and retry, max 3 times
                    mRetryMessage = mHandler.obtainMessage(nextMethodNum, nextStatus, 0);
                    mHandler.sendMessageDelayed(mRetryMessage, 1000 * 30);
                    WfcLog.d("RETRY CASE : " + mRetryCount);
                    mRetryCount++;
                } else {
                    sendErrorToListener(102);
                }

            }
            return;
        } else if (merr == 5) {
            sendErrorToListener(1046);
            return;
        }

        // Only merr values other than 0, 1, 3 and 5, such as 2, arrive here together with 1. In
        // each case below, 2 reruns the step and every other value takes the success branch.
        switch (methodNum) {
            case 2:
            case 3:
            case 1: {
                if (merr == 2) { // TRYAGAIN
                    // TRYAGAIN moves status 0 to 1 or 2 to 3 and reruns the same method; statuses
                    // 1 and 3 are rerun unchanged.
                    if (nStatus == 0 || nStatus == 2) {
                        nextStatus += 1;
                    }
                } else { // SUCCESS or NOTHING TO DO
                    // Success moves to the next method: 1 to 2 and 2 to 3. Statuses 2 and 3
                    // continue with status 2, and others with 0. Method 3 with status 0 or 1 jumps
                    // to 6 instead and cancels the provision alarm.
                    nextMethodNum += 1;
                    if (nStatus == 2 || nStatus == 3) {
                        WfcLog.d("Process end");
                        nextStatus = 2;
                    } else {
                        nextStatus = 0;

                        if (methodNum == 3) {
                            nextMethodNum = 6;
                            cancelProvisionAlarm();
                        }
                    }
                }
                WfcLog.i("[next] Methodnum : " + nextMethodNum + ", Status : " + nextStatus);
                Message m = mHandler.obtainMessage(nextMethodNum, nextStatus, 0);
                m.sendToTarget();
                break;
            }

            case 4: {
                if (merr == 2) { // TRYAGAIN
                    if (nStatus == 0 || nStatus == 2) {
                        nextStatus += 1;
                    }
                } else if (nStatus != 0 && nStatus != 1) {
                    nextStatus = 2;
                    nextMethodNum = 5;
                } else { // SUCCESS
                    // If location and terms are accepted, the entitlement status is 1000 and test
                    // modes 3 to 6 are off, the address id and its expiry are stored and the chain
                    // ends with result 2, or with 5 when the user turned the service off during
                    // process state 2 or 3.
                    if (mManageLocationAndTC.getLocation_status()
                            && mManageLocationAndTC.getTc_status()
                            && (mServiceEntitlementStatus.getVoWiFi_Service_Entitle_status() == 1000)
                            && (mTestMode != 3 && mTestMode != 4 && mTestMode != 5 && mTestMode != 6)) {
                        String aid_expire = mManageLocationAndTC.getAid_expiration();
                        WfcDBSetting.updateString(mContext, "AID_EXP", aid_expire, 2);
                        String aid = mManageLocationAndTC.getAddress_id();
                        WfcDBSetting.updateString(mContext, "AID", aid, 2);
                        WfcLog.d("already ses, e911 address on file");

                        boolean isWfcOffByUser = (WfcDBSetting.getInt(mContext,
                                "WFC_OFF_BY_USER", -1, 2) > 0);
                        if (isWfcOffByUser && (mProcessState == 2 || mProcessState == 3)) {
                            WfcLog.w("Do not turn on (User has turned off)");
                            sendResultToListener(5);
                            return;
                        }

                        sendResultToListener(2);
                        return;
                    }

                    // In process states 2 and 3 the web sheet is never opened. State 2 with
                    // location or terms missing reports 102; otherwise the result is 1.
                    if (mProcessState == 2 || mProcessState == 3) {
                        if ((mProcessState == 2)
                                && (!mManageLocationAndTC.getLocation_status() || !mManageLocationAndTC
                                        .getTc_status())) {
                            WfcLog.e("LocTc failed - retry once 5min later");
                            sendErrorToListener(102);
                            return;
                        }
                        WfcLog.d("Do not continue Websheet for background entitlement");
                        sendResultToListener(1);
                        return;
                    } else {
                        // When the user already enabled the service the chain ends with result 1;
                        // otherwise it continues to the web sheet as 5/0.
                        if (WfcFeatureUtil.isWfcEnabledByUser(mContext)) {
                            sendResultToListener(1);
                            return;
                        }
                    }

                    nextMethodNum = 5;
                    nextStatus = 0;
                }
                WfcLog.i("[next] Methodnum : " + nextMethodNum + ", Status : " + nextStatus);
                Message m = mHandler.obtainMessage(nextMethodNum, nextStatus, 0);
                m.sendToTarget();
                break;
            }

            case 6:
            case 14: {
                if (merr == 2) { // TRYAGAIN
                    if (nStatus == 0 || nStatus == 2) {
                        nextStatus += 1;
                    }
                } else { // SUCCESS
                    WfcLog.d("PUSHTOKEN SUCCESS");
                    if (methodNum == 14) {
                        WfcLog.d("UPDATE SUCCESS");
                        // For method 14, result 5 is reported only for an add (status 0 or 1); a
                        // removal returns silently because result 1 was already sent.
                        if (nStatus == 0 || nStatus == 1) {
                            sendResultToListener(5);
                        }
                        return;
                    } else if (methodNum == 6) {
                        WfcLog.d("PUSH_TOKEN_START_mLAC");
                        // After a push token add, statuses 0 and 1 go to the location check 4/0,
                        // and statuses 2 and 3 go to 12/0. For example, 11 success leads to 6/2,
                        // then to 12/0.
                        if (nStatus == 0 || nStatus == 1) { // LAC CHECK
                            nextStatus = 0;
                            nextMethodNum = 4;
                        } else {
                            nextStatus = 0;
                            nextMethodNum = 12;
                        }
                    }
                }
                WfcLog.i("[next] Methodnum : " + nextMethodNum + ", Status : " + nextStatus);
                Message m = mHandler.obtainMessage(nextMethodNum, nextStatus, 0);
                m.sendToTarget();
                break;
            }

            case 7:
            case 9:
            case 11:
            case 13:
            case 15: {
                if (merr == 2) { // TRYAGAIN
                    if (nStatus == 0 || nStatus == 2) {
                        nextStatus += 1;
                    }
                } else { // SUCCESS or Internal success
                    // A success with status 2 or 3 keeps status 2 for the next step; otherwise the
                    // next status is 0.
                    if (nStatus == 2 || nStatus == 3) {
                        WfcLog.d("AID TIMER OUT OR AFTER_WEBSHEET_SES_CHECK_SUCCESS_FOR_GCM_911_UPDATE_CASE");
                        nextStatus = 2;
                    } else {
                        nextStatus = 0;
                    }

                    if (methodNum == 13) {
                        WfcLog.d("device boot, daily 24hours SES Only case methodNum : "
                                + methodNum);
                        // Method 13 with entitlement status 1000 moves to push token add 14/0; any
                        // other status ends with result 1.
                        if (mServiceEntitlementStatus.getVoWiFi_Service_Entitle_status() == 1000) {
                            nextStatus = 0;
                            nextMethodNum = 14;
                        } else {
                            sendResultToListener(1);
                            return;
                        }
                    } else if (methodNum == 11) {
                        WfcLog.d("24hours PROVISION is SES SUCCESS check Location TC");
                        // Method 11 with entitlement status 1000 moves to 6/2; any other status
                        // ends with result 1.
                        if (mServiceEntitlementStatus.getVoWiFi_Service_Entitle_status() == 1000) {
                            nextMethodNum = 6;
                            nextStatus = 2;
                        } else {
                            sendResultToListener(1);
                            return;
                        }
                    } else if (methodNum == 15) {
                        // Method 15 with entitlement status other than 1000, or test mode 4,
                        // returns without a result and leaves the alarm re-armed by
                        // onProvisionCheck to fire again. Otherwise it continues with method 10.
                        if (mServiceEntitlementStatus.getVoWiFi_Service_Entitle_status() != 1000
                                || (mTestMode == 4)) {
                            WfcLog.d("provisioning check failed this time, retry wait 30min");
                            return;
                        }
                        WfcLog.d("First 30min PROVISION is SES SUCCESS check Location TC");
                        nextMethodNum = 10;
                    } else if (methodNum == 9) {
                        // Method 9 with entitlement status other than 1000, or test modes 4 or 6,
                        // broadcasts state 3 and reports result 4; otherwise it continues with
                        // method 10.
                        if (mServiceEntitlementStatus.getVoWiFi_Service_Entitle_status() != 1000
                                || (mTestMode == 4) || (mTestMode == 6)) {
                            WfcLog.i("Wi-Fi Calling is not Provisioned");
                            sendResponseWfcSettings(3);
                            sendResultToListener(4);
                            return;
                        }
                        nextMethodNum = 10;
                    } else {
                        // This branch is method 7. Entitlement status 1000, unless test mode 6 is
                        // set, moves it to method 8; otherwise the chain ends with result 1.
                        if (mServiceEntitlementStatus.getVoWiFi_Service_Entitle_status() != 1000
                                || (mTestMode == 6)) {
                            sendResultToListener(1);
                            return;
                        }
                        nextMethodNum++;
                    }
                }
                WfcLog.i("[next] Methodnum : " + nextMethodNum + ", Status : " + nextStatus);
                Message m = mHandler.obtainMessage(nextMethodNum, nextStatus, 0);
                m.sendToTarget();
                break;
            }

            case 8:
            case 10:
            case 12: {
                // TRYAGAIN reruns the same step and skips all of the success handling below.
                if (merr == 2) { // TRYAGAIN
                    if (nStatus == 0 || nStatus == 2) {
                        nextStatus += 1;
                    }
                    WfcLog.i("[next] Methodnum : " + nextMethodNum + ", Status : " + nextStatus);
                    Message m = mHandler.obtainMessage(nextMethodNum, nextStatus, 0);
                    m.sendToTarget();
                    break;
                }

                // SUCCESS or Internal Success
                boolean isAddressCheck = (nStatus == 2 || nStatus == 3);
                if (isAddressCheck) {
                    WfcLog.d("AID TIMER OUT Or AFTER_GCM_UPDATE_ADDRESS_LAC_CHECK");
                }
                if (mManageLocationAndTC.getLocation_status()
                        && mManageLocationAndTC.getTc_status()) {
                    if (isAddressCheck) {
                        if (methodNum == 10) {
                            WfcLog.d("Address is updated");
                        }
                    } else {
                        WfcLog.d("SES OK, mLAC OK Turn On WiFiCalling");
                        if (methodNum == 10) {
                            WfcLog.i("Wi-Fi Calling Provisioning Complete");
                        }
                    }

                    // The address id and its expiry are stored on every accepted location and
                    // terms reply, whichever status led here.
                    String aid_expire = mManageLocationAndTC.getAid_expiration();
                    WfcDBSetting.updateString(mContext, "AID_EXP", aid_expire, 2);
                    String aid = mManageLocationAndTC.getAddress_id();
                    WfcDBSetting.updateString(mContext, "AID", aid, 2);

                    // check once more requested provisioning
                    int isActivation = WfcDBSetting.getInt(mContext, "WFC_ACTIVATION", 0, 2);
                    boolean isSntProgress = (WfcDBSetting.getInt(mContext, "SNT_STATUS", 0, 2) > 0);
                    // While SNT_STATUS is above 0 the outcome is broadcast. Otherwise, if
                    // activation is not 2 or test mode 3 is set, method 8 opens the settings
                    // screen and methods 10 and 12 broadcast instead.
                    if (isSntProgress) {
                        sendResponseWfcSettings(2);
                    } else {
                        if (isActivation != 2 || mTestMode == 3) { // Not completed yet
                            if (methodNum == 8) {
                                startActivityWfcSettings(2);
                            } else {
                                sendResponseWfcSettings(2);
                            }
                        }
                    }
                    sendResultToListener(2);
                } else {
                    // Process state 2 reports 102 instead of result 1 when location or terms are
                    // not accepted.
                    if (mProcessState == 2) {
                        WfcLog.e("LocTc failed - retry once 5min later");
                        sendErrorToListener(102);
                        return;
                    }
                    WfcLog.d("SES OK, mLAC Fail Turn Off WiFiCalling");
                    sendResultToListener(1);
                }
                break;
            }

            default:
                break;
        }
    }

    /*
     * Parsing GCM MSG
     */
    public void parsingGcmMsg(String msg) {
        // Reads only the type of the first entry in eventList.events. ENTMT_UPDATE starts a method
        // 9 check with status 0, E911_ADDR_UPDATE posts 9/2 and marks the run as push-started, and
        // VVM_MBOXUPDATE is forwarded as a broadcast. Malformed JSON is only logged.
        WfcLog.i("");

        if (TextUtils.isEmpty(msg)) {
            WfcLog.e("GsmMsg is empty");
            return;
        }

        try {
            JSONObject jsonObj = new JSONObject(msg);
            JSONObject eveList = null;
            if (jsonObj.has("eventList")) {
                eveList = jsonObj.getJSONObject("eventList");
            }

            if (eveList != null) {
                JSONArray typearr = null;
                if (eveList.has("events")) {
                    typearr = eveList.getJSONArray("events");
                }
                if (typearr != null) {
                    JSONObject type = typearr.optJSONObject(0);
                    if (type != null) {
                        String typeString = type.optString("type");
                        if ("ENTMT_UPDATE".equalsIgnoreCase(typeString)) {
                            WfcLog.i("GCM ENTMT_UPDATE Support");
                            onProvisionCheck(false);
                        } else if ("E911_ADDR_UPDATE".equalsIgnoreCase(typeString)) {
                            WfcLog.i("GCM E911_ADDR_UPDATE Support");
                            acquireWakeLock();
                            if (!getIsGcmProcess()) {
                                WfcLog.d("received gcm push noti ");
                                setIsGcmProcess(true);
                            }
                            Message sendmsg = mHandler.obtainMessage(9, 2, 0);
                            mHandler.sendMessage(sendmsg);
                        } else if ("VVM_MBOXUPDATE".equalsIgnoreCase(typeString)) {
                            WfcLog.i("GCM VVM_MBOXUPDATE");

                            Intent intent = new Intent();
                            intent.setAction("com.lge.wfcservice.action.VVM_MBOXUPDATE");
                            intent.addFlags(Intent.FLAG_RECEIVER_INCLUDE_BACKGROUND);
                            mContext.sendBroadcast(intent);
                        } else {
                            WfcLog.d("not support GCM Msg : " + typeString);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /*
     * Provisioning check after the 30min timer or a GCM message
     */
    public void onProvisionCheck(boolean isFirst) {
        // The timer path (isFirst) runs method 15 and re-arms the alarm with isfirst false; the
        // GCM path runs method 9. Both start with status 0.
        WfcLog.i("websheet callback false after 30min Or Gcm Received");

        cancelProvisionAlarm();
        acquireWakeLock();

        int methodNum = 9; // provision check
        if (isFirst) { // 30min timer after websheet close case
            methodNum = 15;
            // setProvisionAlarm releases the wake lock taken just above, so the method 15 step
            // runs without it held.
            setProvisionAlarm(false);
        }
        WfcLog.d("is First : " + isFirst + "  methodNum : " + methodNum);
        Message sendmsg = mHandler.obtainMessage(methodNum, 0, 0);
        mHandler.sendMessage(sendmsg);
    }

    /**
     * Returns an empty string when the authentication helper has not been created.
     */
    public String getImsi() {
        if (mAuthentication3gpp != null) {
            return mAuthentication3gpp.getImsi();
        }
        return "";
    }

    public void setDeviceGroup(String dev_group) {
        if (mManageConnectivity != null) {
            mManageConnectivity.setdevice_group(dev_group);
        }
    }

    /**
     * Opens the settings screen by explicit component; CLEAR_TOP and SINGLE_TOP bring an existing
     * instance forward instead of stacking a new one.
     */
    private void startActivityWfcSettings(int state) {
        WfcLog.d("state : " + state);
        if (mContext != null) {
            Intent startIntent = new Intent().setClassName("com.lge.wfcsettings",
                    "com.lge.wfcsettings.att.Settings");
            startIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startIntent.putExtra("state", state);

            mContext.startActivity(startIntent);
        }
    }

    private void sendResponseWfcSettings(int state) {
        WfcLog.d("state : " + state);
        if (mContext != null) {
            Intent intent = new Intent("com.lge.wfcservice.action.WEB_SHEET_RSP");
            intent.putExtra("state", state);
            mContext.sendBroadcast(intent);
        }
    }

    /**
     * Every result except 7 cancels the web sheet timer. Results 1, 2, 4 and 9 also cancel the
     * provision alarm and release processing, and 3, 5 and 6 release processing but keep the
     * alarm. Any other result, such as 7 or 8, keeps the wake lock because the chain continues.
     */
    private void sendResultToListener(int result) {
        if (result != 7)
            cancelWebSheetTimer();

        switch (result) {
            case 1:
            case 4:
            case 9:
                cancelProvisionAlarm();
                releaseProcessing();
                break;
            case 2:
                cancelProvisionAlarm();
                releaseProcessing();
                break;
            case 3:
            case 5:
            case 6:
                releaseProcessing();
                break;
            default:
                break;
        }
        WfcDBSetting.putInt(mContext, "WFC_RESULT", result, 2);
    }

    public void sendErrorToListener(int cause) {
        // Only cause 102 closes the HTTP client. Errors never cancel the provision alarm or clear
        // the GCM flags.
        if (cause == 102) {
            mPostClient.httpClientClose();
        }

        if (cause != 200) {
            releaseWakeLock();
        }

        // LAST_ERROR is written before WFC_RESULT becomes 6, so the cause is already stored when
        // the result value changes.
        WfcDBSetting.putInt(mContext, "LAST_ERROR", cause, 2);
        WfcDBSetting.putInt(mContext, "WFC_RESULT", 6, 2);
    }

    /**
     * Ends a run: it releases the wake lock and clears both GCM markers, so isProvisioningPending
     * then depends only on the provision alarm.
     */
    private void releaseProcessing() {
        releaseWakeLock();

        if (getIsGcmProcess())
            setIsGcmProcess(false);

        mIsProvisioningTriggeredByGcm = false;
    }
}
