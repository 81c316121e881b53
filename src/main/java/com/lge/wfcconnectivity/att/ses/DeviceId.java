/*
 * Builds the "device-id" value that every request builder sends. The value is the model name and
 * the IMEI joined by a hyphen, then Base64-encoded without line wrapping. It is kept in a public
 * static field, so all instances and callers share one value, and getdevice_id rebuilds it on
 * demand while it is still empty.
 */
package com.lge.wfcconnectivity.att.ses;

import android.content.Context;
import android.os.Build;
import android.os.SystemProperties;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;

import com.lge.wfcconnectivity.att.WfcLog;
import com.lge.wfcsupport.CommonConfig;

public class DeviceId {
	private static boolean sDEBUG = CommonConfig.sDEBUG;

	private static Context mContext;
	private static TelephonyManager tm;

	public static String mDevice_id = null;

	public DeviceId(Context context) {
		mContext = context;
		tm = (TelephonyManager) mContext
				.getSystemService(Context.TELEPHONY_SERVICE);
		makedeviceid();
	}

	void makedeviceid() {
		String mModel = SystemProperties.get("ro.boot.vendor.lge.model.name",
				Build.MODEL);
		String mImei = tm.getImei();

		if (TextUtils.isEmpty(mModel)) {
			if (TextUtils.isEmpty(Build.MODEL)) {
				WfcLog.e("model name is empty");
				return;
			} else {
				mModel = Build.MODEL;
			}
		}

		// A missing model or IMEI leaves mDevice_id as it was, possibly null, so getdevice_id
		// tries again on its next call.
		if (TextUtils.isEmpty(mImei)) {
			WfcLog.e("getImei is empty");
			return;
		}
		String tempdevice_id = mModel + "-" + mImei;
		mDevice_id = new String(Base64.encode(tempdevice_id.getBytes(),
				Base64.NO_WRAP));
		mDevice_id = mDevice_id.trim();

		if(sDEBUG){
			WfcLog.d("Make Device-id : "+tempdevice_id);
			WfcLog.d("Make Device-id BASE64 : "+mDevice_id);
		}
	}

	public String getdevice_id() {
		if(TextUtils.isEmpty(mDevice_id))
			makedeviceid();
		return mDevice_id;
	}

}
