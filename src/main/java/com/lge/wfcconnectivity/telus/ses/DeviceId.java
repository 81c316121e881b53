/*
 * Builds a device identifier as Base64 of the model name, a hyphen and the IMEI, and stores it in
 * the public static mDevice_id when an instance is created. The context and TelephonyManager are
 * static, so the latest instance replaces them. When the model or IMEI is empty, makedeviceid
 * returns early and mDevice_id keeps its old value, null if none was built.
 */
package com.lge.wfcconnectivity.telus.ses;

import android.content.Context;
import android.os.Build;
import android.os.SystemProperties;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;

import com.lge.wfcconnectivity.telus.WfcLog;
import com.lge.wfcsupport.CommonConfig;

public class DeviceId {
    private static boolean sDEBUG = CommonConfig.sDEBUG;

    private static Context mContext = null;
    private static TelephonyManager tm = null;

    public static String mDevice_id = null;

    public DeviceId(Context context) {
        mContext = context;
        tm = (TelephonyManager) mContext.getSystemService(mContext.TELEPHONY_SERVICE);
        makedeviceid();
    }

    void makedeviceid() {
        // Build.MODEL is the fallback model name, both in this lookup and in the emptiness check
        // below.
        String mModel = SystemProperties.get("ro.boot.vendor.lge.model.name", Build.MODEL);
        String mImei = tm.getImei();
        String tempdevice_id;

        if (TextUtils.isEmpty(mModel)) {
            if (TextUtils.isEmpty(Build.MODEL)) {
                WfcLog.e("model name is empty");
                return;
            } else {
                mModel = Build.MODEL;
            }
        }

        if (TextUtils.isEmpty(mImei)) {
            WfcLog.e("getImei is empty");
            return;
        } else {
            tempdevice_id = mModel + '-' + mImei;
        }

        mDevice_id = new String(Base64.encode(tempdevice_id.getBytes(), Base64.NO_WRAP));
        mDevice_id = mDevice_id.trim();
        if (sDEBUG) {
            WfcLog.d("Make Device-id : " + tempdevice_id);
            WfcLog.d("Make Device-id BASE64 : " + mDevice_id);
        }
    }
}
