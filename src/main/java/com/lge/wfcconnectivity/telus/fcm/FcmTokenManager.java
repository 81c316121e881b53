/*
 * Keeps the push token current: refreshToken asks the push client for the token and stores a
 * changed one in the REG_ID setting, where the app keeps its push token. terminate lets go of the
 * context that initialize took; a later refresh takes it again.
 */
package com.lge.wfcconnectivity.telus.fcm;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.lge.wfcconnectivity.AppContext;
import com.lge.wfcconnectivity.telus.WfcLog;
import com.lge.wfcsupport.WfcDBSetting;

import java.io.IOException;

public class FcmTokenManager {
    private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
    private static FcmTokenManager sInstance;

    private Context mContext;

    public static synchronized FcmTokenManager getInstance() {
        if (sInstance == null) {
            sInstance = new FcmTokenManager();
        }
        return sInstance;
    }

    public void initialize() {
        mContext = AppContext.get();
    }

    public void terminate() {
        mContext = null;
    }

    public void refreshToken() {
        if (mContext == null) {
            initialize();
        }
        try {
            String token = GoogleCloudMessaging.getInstance(mContext).register(SENDER_ID);
            if (!TextUtils.isEmpty(token) && !token.equals(WfcDBSetting.getString(mContext, "REG_ID", "", 2))) {
                WfcDBSetting.updateString(mContext, "REG_ID", token, 2);
            }
        } catch (IOException e) {
            WfcLog.e("push token refresh failed : " + e);
        }
    }
}
