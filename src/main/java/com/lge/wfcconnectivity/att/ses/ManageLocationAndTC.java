/*
 * Builds the manageLocationAndTC request and keeps the reply's data for the getters: location and
 * terms status, server data, server URL, address id and its expiration. The request carries
 * message-id 6, the shared device id and a service fingerprint, which must first be supplied
 * through setService_fingerprint. cleanup resets every stored value and sets both status flags to
 * false.
 */
package com.lge.wfcconnectivity.att.ses;

import android.content.Context;

import com.lge.wfcconnectivity.att.WfcLog;
import com.lge.wfcsupport.CommonConfig;
import com.lge.wfcsupport.WfcDBSetting;

import org.json.JSONException;
import org.json.JSONObject;

public class ManageLocationAndTC {
	private static boolean sDEBUG = CommonConfig.sDEBUG;

	private static Context mContext;
	private DeviceId mDeviceId;
	private String mMethod = "manageLocationAndTC";
	private String mService_fingerprint;
	private boolean mLocation_status;
	private boolean mTc_status;
	private int mService_status;
	private String mServer_data;
	private String mServer_url;
	private String mAddress_id;
	private String mAid_expiration;

	public ManageLocationAndTC(Context context, DeviceId devId){
		mContext = context;
		mDeviceId = devId;
	}

	public void cleanup() {
		mService_fingerprint = null;
		mLocation_status = false;
		mTc_status = false;
		mService_status = 0;
		mServer_data = null;
		mServer_url = null;
		mAddress_id = null;
		mAid_expiration = null;

		return;
	}
	public String getService_fingerprint(){
		return mService_fingerprint;
	}

	public void setService_fingerprint(String f){
		mService_fingerprint = f;
	}

	public boolean getLocation_status(){
		return mLocation_status;
	}

	public boolean getTc_status(){
		return mTc_status;
	}

	public String getServer_data(){
		return mServer_data;
	}

	public String getServer_url(){
		return mServer_url;
	}

	public String getAddress_id(){
		return mAddress_id;
	}

	public String getAid_expiration(){
		return mAid_expiration;
	}

	/**
	 * If no fingerprint was set, putting null removes the key, so the request goes out without
	 * service-fingerprint.
	 */
	public JSONObject makeJsonObject(){
		JSONObject jobj = new JSONObject();
		try {
			jobj.put("message-id", 6);
			jobj.put("method", mMethod);
			jobj.put("device-id", mDeviceId.getdevice_id());
			jobj.put("service-fingerprint",mService_fingerprint);
			if(sDEBUG){
				WfcLog.d("make Json Obj service fingerpirnt : "+mService_fingerprint);
				WfcLog.d("jobj get service fingerprint String : "+jobj.optString("service-fingerprint"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			WfcLog.d("JsonMake Error");
			return null;
		}
		if(sDEBUG) WfcLog.d("Make Json : "+ jobj.toString());
		return jobj;
	}

	/**
	 * Returns 1 for code 1000 or 1112, and 3 for 1111 or when sDEBUG is set and TESTMODE is 10. It
	 * returns 0 for any other code or on a JSON error.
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
					// An absent status flag counts as true, so a 1000 reply that carries neither
					// flag reports both location and terms status as true.
					if(jsonObj.has("location-status")){
						mLocation_status = jsonObj.getBoolean("location-status");
					}else
						mLocation_status = true;

					if(jsonObj.has("tc-status")){
						mTc_status = jsonObj.getBoolean("tc-status");
					}else
						mTc_status = true;
					// The string fields are overwritten only when present, so values from an
					// earlier reply remain until cleanup runs.
					if(jsonObj.has("server-data")){
						mServer_data = jsonObj.getString("server-data");
					}
					if(jsonObj.has("server-url")){
						mServer_url = jsonObj.getString("server-url");
					}
					if(jsonObj.has("address-id")){
						mAddress_id = jsonObj.getString("address-id");
					}
					if(jsonObj.has("aid-expiration")){
						mAid_expiration = jsonObj.getString("aid-expiration");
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
		// This check runs after parsing, so a wrong or missing message-id returns 0 even though
		// the fields may already be updated.
		if(messageid != 6){
			WfcLog.d("Message id is invalid");
			return 0;
		}
        return result;
	}

}
