/*
 * Builds the managePushToken request that registers or removes a push token, and records the
 * outcome in the PUSHTOKEN_REGI setting. The token is the REG_ID setting, Base64-encoded. The
 * msisdn falls back to the SES_MSISDN value that GetMSISDN stores. makeJsonObject remembers the
 * operation so that parseJsonObject can tell registration (operation 0) from removal.
 */
package com.lge.wfcconnectivity.att.ses;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.lge.wfcconnectivity.att.WfcLog;
import com.lge.wfcsupport.CommonConfig;
import com.lge.wfcsupport.WfcDBSetting;

import org.json.JSONException;
import org.json.JSONObject;

public class ManagePushToken {
	private static boolean sDEBUG = CommonConfig.sDEBUG;

	private static Context mContext;
	private DeviceId mDeviceId;
	private String mMethod = "managePushToken";
	private String mMsisdn;
	private String mServiceName;
	private int mOperation = 0;
	private String mPushToken;
	private final String CONN_MGR = "conn-mgr";
	private final String VOWIFI = "vowifi+vvm";



	public ManagePushToken(Context context, DeviceId devId){
		mContext = context;
		mDeviceId = devId;
	}

	public void cleanup() {
		mMsisdn = null;
		mServiceName = null;
		mOperation = 0;
		mPushToken = null;

		return;
	}

	public String getMsisdn(){
		if(TextUtils.isEmpty(mMsisdn))
			mMsisdn = WfcDBSetting.getString(mContext, "SES_MSISDN", "", 2);

		return mMsisdn;
	}

	public void setMsisdn(String num) {
		mMsisdn = num;
		return;
	}

	/**
	 * Rereads REG_ID on every call. An empty value makes the token null, and JSONObject.put then
	 * leaves the push-token key out.
	 */
	public String getPushToken(){
		String senderid = WfcDBSetting.getString(mContext,
					"REG_ID", "", 2);
		if(sDEBUG) WfcLog.d("vowifi gcm Registration id : " + senderid);

		if(!TextUtils.isEmpty(senderid)) {
			mPushToken = new String(Base64.encode(senderid.getBytes(), Base64.NO_WRAP));
			mPushToken = mPushToken.trim();
		}else{
			mPushToken = null;
		}
		return mPushToken;
	}

	/**
	 * Status 1 adds the msisdn and the vowifi+vvm service name, and status 0 adds the conn-mgr
	 * name. Any other status sends no service-name at all.
	 */
	public JSONObject makeJsonObject(int status, int operation){
		JSONObject jobj = new JSONObject();
		mOperation = operation;

		try {
			jobj.put("message-id", 3);
			jobj.put("method", mMethod);
			jobj.put("device-id", mDeviceId.getdevice_id());

			if(status == 1) {
				jobj.put("msisdn",getMsisdn());
				jobj.put("service-name", VOWIFI);
			}
			else if(status == 0) {
				jobj.put("service-name", CONN_MGR);
			}
			else {
				WfcLog.e("Invalid status Type");
			}

			jobj.put("operation", operation);
			jobj.put("push-token", getPushToken());
		} catch (JSONException e) {
			e.printStackTrace();
			WfcLog.d("JsonMake Error");
			return null;
		}
		if(sDEBUG) WfcLog.d("Make Json : "+ jobj.toString());
		return jobj;
	}

	/**
	 * Results follow the other SES replies: 1 for 1000 or 1112, 3 for 1111 or for TESTMODE 10
	 * under sDEBUG, and 0 otherwise.
	 */
	public int parseJsonObject(JSONObject jsonObj){
		int messageid = -1;
		int result = 0; //return 0 is someing wrong! in case of unknown

		try {
			if(jsonObj.has("message-id")){
				messageid = jsonObj.getInt("message-id");
			}
			if(jsonObj.has("response-code")){
				int responsecode = jsonObj.getInt("response-code");
				int testmode = 0;
				if (sDEBUG) testmode = WfcDBSetting.getInt(mContext, "TESTMODE", 0, 2);
				if (testmode == 10) {
					WfcLog.e("[TESTMODE] Response 1111");
					result = 3;
				}else if(responsecode == 1000){
					// After operation 0, a 1000 reply sets PUSHTOKEN_REGI to true; after any other
					// operation it sets it to false. The write is skipped when the flag already
					// matches.
					boolean isPushRegi = WfcDBSetting.getBoolean(mContext, "PUSHTOKEN_REGI", false, 2);
					if (mOperation == 0) {
						if (isPushRegi == false) {
							WfcDBSetting.updateBoolean(mContext, "PUSHTOKEN_REGI", true, 2);
						}
					} else { /* UNREGISTER CASE */
						if (isPushRegi) {
							WfcDBSetting.updateBoolean(mContext, "PUSHTOKEN_REGI", false, 2);
						}
					}
					result = 1;
				}else if(responsecode == 1112){
					result = 1;
				}else if(responsecode == 1111){
					result = 3;
				}else{
					result = 0;
				}
				WfcLog.d("Response code : "+responsecode);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return 0;
		}
		// This check runs last, so the PUSHTOKEN_REGI flag may already have changed when a wrong
		// message-id returns 0.
		if(messageid != 3){
			WfcLog.d("Message id is invalid");
			return 0;
		}
        return result;
	}
}
