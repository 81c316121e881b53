/*
 * Keeps the push token current: refreshToken asks the push client for the token and stores a
 * changed one in the REG_ID setting, where the app keeps its push token. terminate forgets the
 * token that was last stored, so the next refresh writes it again.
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
    private String mToken;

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
        mToken = null;
    }

    public void refreshToken() {
        if (mContext == null) {
            WfcLog.e("not initialized");
            return;
        }
        try {
            String token = GoogleCloudMessaging.getInstance(mContext).register(SENDER_ID);
            if (!TextUtils.isEmpty(token) && !token.equals(mToken)) {
                WfcDBSetting.updateString(mContext, "REG_ID", token, 2);
                mToken = token;
            }
        } catch (IOException e) {
            WfcLog.e("push token refresh failed : " + e);
        }
    }
}
