/*
 * Builds the getMSISDN request and reads its reply. makeJsonObject sends message-id 5 with the
 * shared device id. parseJsonObject maps the reply to a result code and stores the returned number
 * and service fingerprint. The number is also saved in the SES_MSISDN setting, which
 * ManagePushToken.getMsisdn falls back to. cleanup clears both stored values.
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

public class GetMSISDN {
	private static boolean sDEBUG = CommonConfig.sDEBUG;

	private static Context mContext;
	private String mMethod = "getMSISDN";
	private String mMsisdn;
	private String mService_fingerprint;
	private DeviceId mDeviceId;

	public GetMSISDN(Context context, DeviceId devId){
		mContext = context;
		mDeviceId = devId;
	}

	public void cleanup() {
		mMsisdn = null;
		mService_fingerprint = null;

		return;
	}

	public String getMsisdn(){
		return mMsisdn;
	}

	public String getService_fingerprint(){
		return mService_fingerprint;
	}

	public JSONObject makeJsonObject(){
		JSONObject jobj = new JSONObject();
		try {
			jobj.put("message-id", 5);
			jobj.put("method", mMethod);
			jobj.put("device-id", mDeviceId.getdevice_id());
		} catch (JSONException e) {
			e.printStackTrace();
			WfcLog.d("JsonMake Error");
			return null;
		}
		if(sDEBUG) WfcLog.d("Make Json : "+ jobj.toString());
		return jobj;
	}

	/**
	 * Returns 1 for response code 1000 or 1112, and 3 for 1111 or when sDEBUG is set and TESTMODE
	 * is 10. Any other code returns 0, and so does a reply with no response-code.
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
					result = 1;
					if(jsonObj.has("msisdn")){
						mMsisdn = jsonObj.getString("msisdn");
						String dbMsisdn = WfcDBSetting.getString(mContext, "SES_MSISDN", "", 2);
						// The setting is written only when the value changed, so a repeated
						// identical reply leaves the stored number untouched.
						if(!dbMsisdn.equals(mMsisdn))
							WfcDBSetting.updateString(mContext, "SES_MSISDN", mMsisdn, 2);
					}
					if(jsonObj.has("service-fingerprint")){
						mService_fingerprint = jsonObj.getString("service-fingerprint");
						if (sDEBUG) { // decoding for information
							if (!TextUtils.isEmpty(mService_fingerprint)) {
								WfcLog.d("Decode Base64 Service fingerprint : "+new String(Base64.decode(mService_fingerprint, Base64.NO_WRAP)));
							}
						}
					}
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
			WfcLog.d("Json parse error");
			return 0;
		}
		// This check runs after parsing, so the number and fingerprint may already be stored even
		// when a missing or wrong message-id turns the result into 0.
		if(messageid != 5){
			WfcLog.d("Message id is invalid");
			return 0;
		}
        return result;
	}

}
