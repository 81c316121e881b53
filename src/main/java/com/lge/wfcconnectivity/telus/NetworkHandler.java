/*
 * Runs a device entitlement and activation exchange with a remote service over HTTP, driven by
 * integer message codes posted to the shared main handler and dispatched back into handleMessage.
 * Public entry points post a code. handleMessage sends the request for that code and reads its
 * response right away. The response handlers then either post the next code or hand a retry
 * message to EntitlementRefresher. Typical path: 17 fetches entitlements; a redirect leads to 18
 * for the EAP challenge, then 19 posts the answer, whose redirect carries an access token and
 * queues 17 and 21 again; enabled states lead to 20 for service policies and possibly 23 to open a
 * web sheet. Intermediate values (ACCESS_TOKEN, EAP_CHN_RESPONSE, SERVICE_URL, WEB_ACCESS_TOKEN)
 * and outcomes (WFC_RESULT, LAST_ERROR) are persisted through WfcDBSetting, and later steps read
 * them back from there.
 */
package com.lge.wfcconnectivity.telus;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.UserHandle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.android.collect.Lists;
import com.lge.wfcconnectivity.AppContext;
import com.lge.wfcconnectivity.WfcConnectivityHandler;
import com.lge.wfcconnectivity.telus.data.ServicePoliciesCache;
import com.lge.wfcconnectivity.telus.data.ServiceStatesCache;
import com.lge.wfcconnectivity.telus.fcm.FcmTokenManager;
import com.lge.wfcconnectivity.telus.ses.AKAChallenge;
import com.lge.wfcconnectivity.telus.ses.AKAChallengeRsp;
import com.lge.wfcconnectivity.telus.ses.Authentication3gpp;
import com.lge.wfcconnectivity.telus.ses.CommonURL;
import com.lge.wfcconnectivity.telus.ses.DeviceId;
import com.lge.wfcconnectivity.telus.ses.EntitlementServiceUrl;
import com.lge.wfcconnectivity.telus.ses.GetServicePolicies;
import com.lge.wfcconnectivity.telus.ses.HttpConnectionResp;
import com.lge.wfcsupport.CommonConfig;
import com.lge.wfcsupport.WfcDBSetting;

import java.net.HttpURLConnection;
import java.util.List;

import org.json.JSONObject;

public class NetworkHandler {

    /**
     * Copied once when the class loads, so later changes to CommonConfig.sDEBUG are not seen here.
     */
    private static boolean sDEBUG = CommonConfig.sDEBUG;
    private WfcConnectivityHandler mHandler;
    private Context mContext;
    private PostConnectionClient mPostClient;
    private GetConnectionClient mGetClient;
    /**
     * These request builders are static but reassigned by every constructor, so all instances
     * share whatever the most recently constructed handler created.
     */
    private static DeviceId mDeviceId;
    private static Authentication3gpp mAuthentication3gpp;
    private static EntitlementServiceUrl mEntitlementServiceUrl;
    private static AKAChallenge mAKAChallenge;
    private static GetServicePolicies mGetServicePolicies;
    private Message mRetryMessage = null;

    private PowerManager.WakeLock mWakeLock;
    /**
     * Guards OnEAPAKAProcess against starting a second run; set there and on a PENDING VoWiFi
     * state, cleared on a 200 entitlement response, a precondition failure, a failed retry alarm
     * or cleanup.
     */
    private boolean mIsCheckingEntitlements = false;

    private AlarmManager mAlarmManager;
    /**
     * Non-null only while a web sheet timeout is armed; cancelWebSheetTimer relies on it to know
     * whether there is anything to cancel.
     */
    private PendingIntent mWebsheetTimerIntent;
    private boolean isGcmProcess = false;
    private EntitlementRefresher mEntitlementRefresher;
    private FcmTokenManager mFcmTokenManager;

    /**
     * mDeviceId must be built before mAuthentication3gpp, which receives it. createWakeLock runs
     * here because acquireWakeLock and releaseWakeLock synchronize on mWakeLock and would fail on
     * a null lock.
     */
    public NetworkHandler(Context context) {
        WfcLog.init();
        mHandler = AppContext.getMainHandler();
        mContext = context;
        CommonConfig.setURLSES_TLS(mContext);
        mPostClient = new PostConnectionClient(context);
        mGetClient = new GetConnectionClient(context);
        mDeviceId = new DeviceId(context);
        mAuthentication3gpp = new Authentication3gpp(context, mDeviceId);
        mEntitlementServiceUrl = new EntitlementServiceUrl(context);
        mAKAChallenge = new AKAChallenge(mContext);
        mGetServicePolicies = new GetServicePolicies(mContext);
        AKAChallengeRsp.loadLibrary();
        mRetryMessage = null;
        mEntitlementRefresher = new EntitlementRefresher(mContext, mHandler, "entitlement");
        mFcmTokenManager = FcmTokenManager.getInstance();
        mFcmTokenManager.initialize();
        createWakeLock();
    }

    /**
     * Stops pending retries, closes the POST client, ends the push token manager and disarms the
     * web sheet timer; it does not touch the wake lock. handleMessage calls it before restarting
     * the flow at code 17.
     */
    public void cleanup() {
        WfcLog.i("");
        mEntitlementRefresher.reset();
        mEntitlementRefresher.stop();
        mIsCheckingEntitlements = false;
        mPostClient.cleanup();
        mAuthentication3gpp.cleanup();
        mFcmTokenManager.terminate();
        cancelWebSheetTimer();
    }

    /**
     * Creates the partial wake lock only once, keeping the CPU running without keeping the screen
     * on.
     */
    private void createWakeLock() {
        if (mWakeLock == null) {
            PowerManager pm = (PowerManager) mContext
                    .getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    "NetworkHandler");
            WfcLog.i("");
        }
    }

    /**
     * The isHeld check keeps at most one hold on the reference-counted lock, so a single
     * releaseWakeLock always frees it however many times this is called.
     */
    private void acquireWakeLock() {
        synchronized (mWakeLock) {
            if (mWakeLock.isHeld() == false) {
                WfcLog.i("");
                mWakeLock.acquire();
            }
        }
    }

    private void releaseWakeLock() {
        synchronized (mWakeLock) {
            if (mWakeLock.isHeld()) {
                WfcLog.i("");
                mWakeLock.release();
            }
        }
    }

    /**
     * Any earlier retry is cancelled first so only one is pending. If EntitlementRefresher refuses
     * msg, error 107 is recorded and the checking flag cleared; otherwise the wake lock is dropped
     * and further work is left to the message handed to the refresher.
     */
    private boolean setAlarm(Message msg) {
        cancelAlarm();
        if (!mEntitlementRefresher.start(msg)){
            sendErrorToListener(107);
            mIsCheckingEntitlements = false;
            return false;
        }
        releaseWakeLock();
        return true;
    }

    public void cancelAlarm() {
        WfcLog.i("");
        mEntitlementRefresher.stop();
    }

    public void resetAlarm() {
        WfcLog.i("");
        mEntitlementRefresher.reset();
    }

    /**
     * Cancelling first means only one timeout is ever pending. Request code 0 with
     * FLAG_UPDATE_CURRENT reuses the same PendingIntent, and ELAPSED_REALTIME_WAKEUP lets the
     * broadcast fire even while the device sleeps.
     */
    private void startWebSheetTimer(){
        cancelWebSheetTimer();
        WfcLog.i("");
        if (mContext == null) {
            return;
        }

        if (mAlarmManager == null) {
            mAlarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        }
        Intent wfcIntent = new Intent("com.lge.wfcconnectivity.action.WFC_WEBSHEET_TIMER");
        wfcIntent.addFlags(Intent.FLAG_RECEIVER_INCLUDE_BACKGROUND);
        mWebsheetTimerIntent = PendingIntent.getBroadcast(mContext, 0, wfcIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // The web sheet has 10 seconds to respond before it is treated as a timeout
        mAlarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP,SystemClock.elapsedRealtime() + 10000L, mWebsheetTimerIntent);
    }

    /**
     * The AlarmManager is fetched lazily here too, because this can run from cleanup or a result
     * report before any timer was started. Nulling the intent makes a repeated call a no-op.
     */
    public void cancelWebSheetTimer(){
        if (mContext == null) {
            return;
        }

        if (mAlarmManager == null) {
            mAlarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        }
        if (mWebsheetTimerIntent != null){
            WfcLog.i("");
            mAlarmManager.cancel(mWebsheetTimerIntent);
            mWebsheetTimerIntent = null;
        }
    }

    /**
     * Called when the timeout broadcast arrives; records error 101 as the outcome of the web
     * sheet.
     */
    public void webSheetTimerExpired(){
        WfcLog.i("");
        cancelWebSheetTimer();
        sendErrorToListener(101);
    }

    /**
     * msg.arg1 is only logged; dispatch depends on msg.what alone.
     */
    public void handleMessage(Message msg) {
        int status = msg.arg1;
        WfcLog.i("msg : " + msg.what + ", status : " + status);
        if (checkPreConditions() != 0) {
            WfcLog.e("Not ready");
            mIsCheckingEntitlements = false;
            // The message is copied because the Looper recycles msg after dispatch, so the
            // original must not be handed to the refresher; the same code is retried later.
            Message m = mHandler.obtainMessage();
            m.copyFrom(msg);
            setAlarm(m);
            return;
        }
        switch (msg.what) {
            // Fetches entitlements, attaching the stored access token only when one exists. A null
            // response, here or in the two authentication steps, schedules a fresh fetch.
            case 17:
                Bundle bundle = new Bundle();
                String token = WfcDBSetting.getString(mContext, "ACCESS_TOKEN", "");
                if (!TextUtils.isEmpty(token)) {
                    bundle.putString("access_token", token);
                }
                mGetClient.sendGetMsg(mEntitlementServiceUrl.makeURL(true, bundle));
                HttpConnectionResp getResp = mGetClient.getRespMsg();
                if (getResp == null) {
                    WfcLog.d("failed to get entitlements status");
                    setAlarm(mHandler.obtainMessage(17, 0, 0));
                    return;
                }
                handleToGETEntitlement(getResp);
                break;
            // msg.obj is the redirect URL taken from an entitlement response.
            case 18:
                String url = (String) msg.obj;
                mGetClient.sendGetMsg(url);
                HttpConnectionResp getEAPResp = mGetClient.getRespMsg();
                if (getEAPResp == null) {
                    WfcLog.d("failed to get EAP Challenge response");
                    setAlarm(mHandler.obtainMessage(17, 0, 0));
                    return;
                }
                handleToGETEAPChallenge(getEAPResp);
                break;
            // Builds the AKA answer from the challenge stored by the previous step; msg.obj is the
            // cookie list from that step's response and is sent with the POST.
            case 19:
                String resEAPChallenge = WfcDBSetting.getString(mContext, "EAP_CHN_RESPONSE", "");
                JSONObject body = mAKAChallenge.makeBody(resEAPChallenge);
                if (body == null) {
                    WfcLog.d("failed to get access token");
                    return;
                }
                mPostClient.sendPostJsonObj(mAKAChallenge.makeURL(false, null), (List)msg.obj, body);
                HttpConnectionResp postAkaResp = mPostClient.getResponse();
                if (postAkaResp == null) {
                    WfcLog.d("failed to get access token");
                    setAlarm(mHandler.obtainMessage(17, 0, 0));
                    return;
                }
                handleToGetAccessTokenResponse(postAkaResp);
                break;
            case 20:
                // ENABLED and DISABLED both fall through to the service policy request. PENDING
                // records 109, marks checking and schedules a POST (code 22) through the
                // refresher. INVALID records 107 and stops. Any other status resets everything,
                // clears the stored challenge and restarts at code 17.
                switch (ServiceStatesCache.getInstance().isEnabled(ServiceStatesCache.Type.VOWIFI)) {
                    case ENABLED :
                        break;
                    case PENDING :
                        sendErrorToListener(109);
                        mIsCheckingEntitlements = true;
                        Message postEntitlementMsg = mHandler.obtainMessage(22, 2, 0);
                        setAlarm(postEntitlementMsg);
                        return;
                    case DISABLED:
                        WfcLog.d("vowifi=disabled but trigger get /serivePolicies");
                        break;
                    case INVALID:
                        WfcLog.e("Cannot activation");
                        sendErrorToListener(107);
                        return;
                    default:
                        cleanup();
                        WfcDBSetting.updateString(mContext, "EAP_CHN_RESPONSE", "");
                        Message getEntitlementMsg = mHandler.obtainMessage(17, 0, 0);
                        getEntitlementMsg.sendToTarget();
                        return;
                }
                // The policies request uses the same stored ACCESS_TOKEN as the entitlement
                // request, not the WEB_ACCESS_TOKEN saved from a policies response.
                Bundle servicePoliciesBundle = new Bundle();
                String webAccessToken = WfcDBSetting.getString(mContext, "ACCESS_TOKEN", "");
                if (!TextUtils.isEmpty(webAccessToken)) {
                    servicePoliciesBundle.putString("access_token", webAccessToken);
                }
                mGetClient.sendGetMsg(mGetServicePolicies.makeURL(true, servicePoliciesBundle));
                HttpConnectionResp getServicePoliciesResp = mGetClient.getRespMsg();
                if (getServicePoliciesResp == null) {
                    WfcLog.d("failed to switch on");
                    return;
                }
                handleToGETServicePolicies(getServicePoliciesResp);
                return;
            case 21:
                mFcmTokenManager.refreshToken();
                return;
            // Posts the form string to the entitlements path through an empty anonymous CommonURL
            // subclass, and treats the reply exactly like a GET entitlement response.
            case 22:
                String postString = "type=vowifi";
                String postUrl = new CommonURL(mContext, "entitlements/") {
                }.makeURL(true, null);
                mPostClient.sendPostString(postUrl, postString);
                HttpConnectionResp postResp = mPostClient.getResponse();
                if (postResp == null) {
                    WfcLog.d("failed to post vowifi status");
                    setAlarm(mHandler.obtainMessage(22, 2, 0));
                    return;
                }
                handleToGETEntitlement(postResp);
                break;
            // msg.obj holds the complete web sheet URL built by handleToGETServicePolicies or
            // OnWebSheetOpen.
            case 23:
                openWebSheet((String)msg.obj);
                return;
            default:
                WfcLog.e("Invalid msg");
                return;
        }
    }

    /**
     * A non-200 code or a missing management URL both record error 101. Otherwise SERVICE_URL and
     * WEB_ACCESS_TOKEN are saved for OnWebSheetOpen, and each is kept only if non-empty so an
     * older value is never blanked.
     */
    private void handleToGETServicePolicies(HttpConnectionResp servicePoliciesResp) {
        WfcLog.d("");
        if (servicePoliciesResp.getRespCode() != HttpURLConnection.HTTP_OK) {
            WfcLog.e("Get error response");
            sendErrorToListener(101);
        } else if (servicePoliciesResp.getManagementUrl() != null) {
            WfcLog.d("Get Service Policies");
            String serviceUrl = servicePoliciesResp.getManagementUrl().mUrl;
            if (!TextUtils.isEmpty(serviceUrl)) {
                WfcDBSetting.updateString(mContext, "SERVICE_URL", serviceUrl);
            }
            String accessToken = servicePoliciesResp.getManagementUrl().mAccessToken;
            if (!TextUtils.isEmpty(accessToken)) {
                WfcDBSetting.updateString(mContext, "WEB_ACCESS_TOKEN", accessToken);
            }
            // When the response says neither the address nor the terms need user action, the
            // stored policy list is cleared before being rebuilt below.
            if (servicePoliciesResp.getServicePolicies().contains(ServicePoliciesCache.Policy.E911_ADDR_NOT_REQD) &&
                    servicePoliciesResp.getServicePolicies().contains(ServicePoliciesCache.Policy.TNC_USR_ACPT_NOT_REQD)){
                WfcDBSetting.updateString(mContext, "SERVICE_POLICIES", "");
            }
            // Joins the management URL's policies with ", ", for example two policies A and B give
            // "A, B". An empty list leaves SERVICE_POLICIES as it was.
            String servicePolicies = "";
            for (ServicePoliciesCache.Policy policy : servicePoliciesResp.getManagementUrl().mPolicies){
                if (TextUtils.isEmpty(servicePolicies)){
                    servicePolicies = policy.toString();
                } else {
                    servicePolicies += ", " + policy.toString();
                }
            }
            if (!TextUtils.isEmpty(servicePolicies)) {
                WfcDBSetting.updateString(mContext, "SERVICE_POLICIES", servicePolicies);
            }
            // Success means no policies at all, or both "not required" policies present; this
            // hands result 1 straight to WfcConnectivityTLS.
            if (servicePoliciesResp.getServicePolicies() == null || servicePoliciesResp.getServicePolicies().isEmpty() ||
                    servicePoliciesResp.getServicePolicies().containsAll(Lists.newArrayList(ServicePoliciesCache.Policy.E911_ADDR_NOT_REQD, ServicePoliciesCache.Policy.TNC_USR_ACPT_NOT_REQD))){
                WfcLog.i("Success");
                WfcConnectivityTLS service = WfcConnectivityTLS.getInstance();
                service.ProcessWebSheetResponse(1);
            } else {
                // A policy still requires user action, so open the matching web sheet page
                String url = servicePoliciesResp.getManagementUrl().mUrl;
                String messageDetail = "";
                // The terms page takes priority over the address page. With base U, page value V
                // and token T the message becomes "U?page=V&access_token=T".
                if (servicePoliciesResp.getServicePolicies().contains(ServicePoliciesCache.Policy.NO_TNC_USR_ACPT)){
                    messageDetail = url + "?page=" + ServicePoliciesCache.Policy.NO_TNC_USR_ACPT.value;
                } else if (servicePoliciesResp.getServicePolicies().contains(ServicePoliciesCache.Policy.NO_USR_DEF_N911_ADDR)) {
                    messageDetail = url + "?page=" + ServicePoliciesCache.Policy.NO_USR_DEF_N911_ADDR.value;
                } else {
                    WfcLog.e("Impassible case");
                    sendErrorToListener(101);
                    return;
                }
                messageDetail += "&access_token=" + servicePoliciesResp.getManagementUrl().mAccessToken;
                Message m = mHandler.obtainMessage(23, 0, 0, messageDetail);
                m.sendToTarget();
            }
        } else {
            WfcLog.e("Url is not exist");
            sendErrorToListener(101);
        }
    }

    /**
     * A non-200 code records 107 and schedules a fresh entitlement fetch; a reply without a
     * challenge does the same without recording an error. In both cases the stored challenge is
     * cleared so step 19 cannot reuse a stale one.
     */
    private void handleToGETEAPChallenge(HttpConnectionResp getEAPResp) {
        if (getEAPResp.getRespCode() != HttpURLConnection.HTTP_OK) {
            WfcLog.d("Retry to GET /entitlements");
            sendErrorToListener(107);
            WfcDBSetting.updateString(mContext, "EAP_CHN_RESPONSE", "");
            Message m = mHandler.obtainMessage(17, 0, 0);
            setAlarm(m);
        } else if (!TextUtils.isEmpty(getEAPResp.getEapChnResp())) {
            WfcLog.d("EAP CHN RESP");
            WfcDBSetting.updateString(mContext, "EAP_CHN_RESPONSE", getEAPResp.getEapChnResp());
            Message handlemsg = mHandler.obtainMessage(19, 0, 0, getEAPResp.getCookies());
            handlemsg.sendToTarget();
        } else {
            WfcLog.e("Did not exist EAP");
            WfcLog.d("Retry to GET /entitlements");
            WfcDBSetting.updateString(mContext, "EAP_CHN_RESPONSE", "");
            Message m = mHandler.obtainMessage(17, 0, 0);
            setAlarm(m);
        }
    }

    /**
     * Status 200 either carries service states, which update the shared cache, or a challenge,
     * which starts the AKA step.
     */
    private void handleToGETEntitlement(HttpConnectionResp getResp) {
        WfcLog.d("response : " + getResp.getRespCode());
        switch (getResp.getRespCode()) {
            case HttpURLConnection.HTTP_OK :
                mIsCheckingEntitlements = false;
                if (getResp.getServiceStates().size() > 0) {
                    WfcLog.d("Get Service State");
                    for(ServiceStatesCache.ServiceState state : getResp.getServiceStates()) {
                        ServiceStatesCache.getInstance().updateState(state, mContext);
                    }
                    ServiceStatesCache.Status enable = ServiceStatesCache.getInstance().isEnabled(ServiceStatesCache.Type.VOWIFI);
                    WfcLog.d(enable.toString());
                    if (enable == ServiceStatesCache.Status.INVALID) {
                        sendErrorToListener(107);
                    } else if (WfcDBSetting.getInt(mContext, "WFC_SETTINGS_STATUS", 0, 1) == 3) {
                        WfcLog.d("Send SWITCH_ON message");
                        Message handlemsg = mHandler.obtainMessage(20,0, 0);
                        handlemsg.sendToTarget();
                    } else {
                        releaseWakeLock();
                    }
                } else if (!TextUtils.isEmpty(getResp.getEapChnResp())) {
                    WfcDBSetting.updateString(mContext, "EAP_CHN_RESPONSE", getResp.getEapChnResp());
                    Message handlemsg = mHandler.obtainMessage(19, 0, 0, getResp.getCookies());
                    handlemsg.sendToTarget();
                    break;
                } else {
                    WfcLog.e("Did not exist service state");
                    sendErrorToListener(107);
                }
                if (!mIsCheckingEntitlements) {
                    WfcLog.i("Complete to check entitlements state");
                }
                break;
            case HttpURLConnection.HTTP_MOVED_PERM :
            case HttpURLConnection.HTTP_MOVED_TEMP :
                // The redirect string is split on spaces and the second token used when there is
                // one, so "A B" yields B while a single "B" yields B.
                String[] redirect = getResp.getRedirectUrl().split(" ");
                String url;
                if (redirect.length > 1) {
                    url = redirect[1];
                }else {
                    url = redirect[0];
                }
                Message handlemsg = mHandler.obtainMessage(18, 0, 0, url);
                mHandler.sendMessage(handlemsg);
                break;
            // Any other status discards both the token and the challenge so the retry starts
            // authentication from scratch.
            default:
                WfcLog.d("Get error response and retry to check entitlements");
                sendErrorToListener(107);
                WfcDBSetting.updateString(mContext, "ACCESS_TOKEN", "");
                WfcDBSetting.updateString(mContext, "EAP_CHN_RESPONSE", "");
                Message m = mHandler.obtainMessage(17, 0, 0);
                setAlarm(m);
                break;
        }
    }

    /**
     * A 200 carrying another challenge loops back into step 19; a 200 without one does nothing
     * further.
     */
    private void handleToGetAccessTokenResponse(HttpConnectionResp postAkaResp) {
        WfcLog.d("");
        switch (postAkaResp.getRespCode()) {
            case HttpURLConnection.HTTP_OK:
                if (!TextUtils.isEmpty(postAkaResp.getEapChnResp())) {
                    WfcDBSetting.updateString(mContext, "EAP_CHN_RESPONSE", postAkaResp.getEapChnResp());
                    Message handlemsg = mHandler.obtainMessage(19, 0, 0, postAkaResp.getCookies());
                    handlemsg.sendToTarget();
                }
                break;
            // A redirect carries the access token: it is stored first, since case 17 reads it,
            // then an entitlement fetch and a push token refresh are queued in that order. An
            // empty token ends the flow silently.
            case HttpURLConnection.HTTP_MOVED_TEMP:
            case HttpURLConnection.HTTP_MOVED_PERM :
                String mAccessToken = postAkaResp.getAccessToken();
                if (!TextUtils.isEmpty(mAccessToken)) {
                    WfcDBSetting.updateString(mContext, "ACCESS_TOKEN", mAccessToken);
                    Message getEntitlementsMsg = mHandler.obtainMessage(17,0, 0);
                    getEntitlementsMsg.sendToTarget();
                    Message fcmMsg = mHandler.obtainMessage(21, 0, 0);
                    fcmMsg.sendToTarget();
                }
                break;
            // Other codes clear the token but keep the stored challenge, and schedule a fresh
            // entitlement fetch without recording an error.
            default:
                WfcLog.d("Retry");
                WfcDBSetting.updateString(mContext, "ACCESS_TOKEN", "");
                Message m = mHandler.obtainMessage(17, 0, 0);
                setAlarm(m);
                break;
        }
    }

    private boolean getIsGcmProcess() {
        return isGcmProcess;
    }

    private void setIsGcmProcess(boolean isProcess) {
        this.isGcmProcess = isProcess;
    }

    /**
     * True when either mobile data or Wi-Fi is connected. A null NetworkInfo, such as on a device
     * without that radio, counts as not connected.
     */
    public boolean isNetworkavailable() {
        ConnectivityManager cm = (ConnectivityManager)
                mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mMobileDataInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo mWifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        boolean bMobileNw = (mMobileDataInfo == null ? false : mMobileDataInfo.isConnected());
        boolean bWifiNw = (mWifiInfo == null ? false : mWifiInfo.isConnected());

        if (bMobileNw == false && bWifiNw == false) {
            WfcLog.d("false");
            return false;
        }
        WfcLog.d("true");
        return true;
    }

    /**
     * Checks run in order and the first failure wins: no network gives 100 even if the SIM is also
     * missing; a missing SIM gives 104; no subscriber id gives 103; 0 means ready.
     */
    private int checkPreConditions(){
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
     * Pending retries are stopped and reset before posting code 20, so a scheduled retry cannot
     * fire alongside the new activation.
     */
    public void OnActivationProcess(){
        WfcLog.i("");
        if (!isNetworkavailable()) {
            sendErrorToListener(100);
            return;
        }
        cancelAlarm();
        resetAlarm();
        Message postEntitlementMsg = mHandler.obtainMessage(20, 0, 0);
        postEntitlementMsg.sendToTarget();
    }

    public void OnEntitlementProcess(){
        WfcLog.i("");
        if (!isNetworkavailable()) {
            sendErrorToListener(100);
            return;
        }
    }

    /**
     * When PUSHTOKEN_REGI is set, network is required and code 14 is posted with arg1 2; otherwise
     * result 1 is recorded at once.
     */
    public void OnDisableProcess() {
        WfcLog.i("");
        if (WfcDBSetting.getBoolean(mContext, "PUSHTOKEN_REGI", false)) {
            if (!isNetworkavailable()) {
                sendErrorToListener(100);
                return;
            }
            Message m = mHandler.obtainMessage(14, 2, 0);
            m.sendToTarget();
        } else {
            sendResultToListener(1);
        }
    }

    /**
     * A run already in progress is rejected with 201 instead of starting a second chain of
     * requests.
     */
    public void OnEAPAKAProcess(){
        WfcLog.i("");
        if (mIsCheckingEntitlements) {
            WfcLog.d("Already entitlements checking...");
            sendErrorToListener(201);
            return;
        }
        mIsCheckingEntitlements = true;
        Message postEntitlementMsg = mHandler.obtainMessage(17, 2, 0);
        postEntitlementMsg.sendToTarget();
    }

    /**
     * Rebuilds a web sheet URL from values saved by the last service policies response; type is
     * matched case-insensitively against "tnc" and "e911".
     */
    public void OnWebSheetOpen(String type){
        WfcLog.i("Type : " + type);
        String url = WfcDBSetting.getString(mContext, "SERVICE_URL", "");

        if (TextUtils.isEmpty(url)){
            WfcLog.e("url is none");
            return;
        }
        String accessToken = WfcDBSetting.getString(mContext, "WEB_ACCESS_TOKEN", "");
        if (type.equalsIgnoreCase("tnc")){
            url += "?page=" + ServicePoliciesCache.Policy.NO_TNC_USR_ACPT.value;
        } else if (type.equalsIgnoreCase("e911")) {
            url += "?page=" + ServicePoliciesCache.Policy.NO_USR_DEF_N911_ADDR.value;
        }
        url += "&access_token=" + accessToken;
        Message handlemsg = mHandler.obtainMessage(23, 2, 0, url);
        handlemsg.sendToTarget();
    }

    /**
     * The wake lock is taken first; on the SIM-absent path sendErrorToListener releases it again.
     * Only a missing SIM blocks here, not missing network.
     */
    public void onWebSheetResponse(int response) {
        WfcLog.i("result : " + response);
        acquireWakeLock();
        if (104 == checkPreConditions()) {
            sendErrorToListener(104);
            return;
        }

        if (response == 1) {
            WfcLog.d("onWebSheet process success");
            // WFC_RESULT still holds the previous outcome; 7 is what openWebSheet records, so in
            // that case 8 is recorded and entitlements are fetched again, and otherwise 2 is
            // recorded.
            int result = WfcDBSetting.getInt(mContext, "WFC_RESULT", 0);
            if (sDEBUG) {
                WfcLog.d("WFC_RESULT  : " + CommonConfig.convertReasonToString(result));
            } else {
                WfcLog.d("WFC_RESULT  : " + result);
            }
            if (result == 7) {
                sendResultToListener(8);
                Message handlemsg = mHandler.obtainMessage(17, 0, 0);
                handlemsg.sendToTarget();
            } else {
                sendResultToListener(2);
            }
            if (getIsGcmProcess()) {
                WfcLog.d("skip push token regi, received gcm push");
                setIsGcmProcess(false);
            }
        } else {
            WfcLog.d("onWebSheet force finish");
            sendResultToListener(5);
        }
    }

    /**
     * The wake lock is taken before posting so the device stays awake until the handler runs the
     * message; setAlarm or a final result later releases it.
     */
    public void backGroundEntitlement(int what, int arg1){
        WfcLog.i("");
        acquireWakeLock();
        Message m = mHandler.obtainMessage(what, arg1, 0);
        m.sendToTarget();
    }

    /**
     * A precondition failure is recorded as that error code and nothing is opened. The timer
     * starts before the activity launches, and because result 7 skips the timer cancel, the
     * timeout stays armed while the page is shown.
     */
    public void openWebSheet(String url) {
        int error = checkPreConditions();
        if (error != 0) {
            sendErrorToListener(error);
            return;
        }
        startWebSheetTimer();
        Intent i = new Intent("com.lge.wfcconnectivity.telus.WebSheetActivity");
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("server-url", url);
        WfcLog.i("startActivityAsUser");
        mContext.startActivityAsUser(i, UserHandle.CURRENT);
        sendResultToListener(7);
    }

    /**
     * Returns an empty string when no instance has been constructed yet, since the static field is
     * null until then.
     */
    public String getImsi(){
        if (mAuthentication3gpp != null) {
            return mAuthentication3gpp.getImsi();
        } else {
            return "";
        }
    }

    /**
     * Every result except 7 disarms the web sheet timer; results 1 to 6 also release the wake
     * lock. The value always overwrites WFC_RESULT.
     */
    private void sendResultToListener(int result) {
        WfcLog.d("result : " + result);
        if (result != 7) {
            cancelWebSheetTimer();
        }
        switch(result) {
            case 1 :
            case 2 :
            case 3 :
            case 4 :
            case 5 :
            case 6 :
                releaseProcessing();
                break;
            default :
                break;
        }
        WfcDBSetting.putInt(mContext, "WFC_RESULT", result);
    }

    /**
     * Any error other than 200 releases the wake lock, and 102 also closes the POST client.
     * LAST_ERROR keeps the code while WFC_RESULT is forced to 6. Unlike sendResultToListener, this
     * leaves the web sheet timer armed.
     */
    public void sendErrorToListener(int error) {
        if (error == 102) {
            mPostClient.httpClientClose();
        }
        if (error != 200) {
            releaseWakeLock();
        }
        WfcDBSetting.putInt(mContext, "LAST_ERROR", error);
        WfcDBSetting.putInt(mContext, "WFC_RESULT", 6);
    }

    /**
     * Shared end-of-processing step for results 1 to 6: drops the wake lock and clears the
     * push-triggered flag.
     */
    private void releaseProcessing() {
        releaseWakeLock();

        if (getIsGcmProcess()) {
            setIsGcmProcess(false);
        }
    }
}
