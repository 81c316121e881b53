/*
 * Builds the serviceEntitlementStatus request as JSON and turns the server's reply into a small
 * result code. makeJsonObject sends message-id 4, the method name, the device id and the service
 * list. parseJsonObject reads the response-code and passes the service-entitlement array to
 * setService_Entitlement, which stores each service's status and returns the vowifi one. That
 * status, together with the stored WFC_ENT_STATUS setting, decides the returned code, and any
 * message-id other than 4 turns the result into 0. cleanup clears what a parse stored.
 */
package com.lge.wfcconnectivity.att.ses;

import android.content.Context;
import android.text.TextUtils;

import com.lge.wfcconnectivity.att.WfcLog;
import com.lge.wfcsupport.CommonConfig;
import com.lge.wfcsupport.WfcDBSetting;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceEntitlementStatus {
	private static boolean sDEBUG = CommonConfig.sDEBUG;
	private String mMethod = "serviceEntitlementStatus";
	private DeviceId mDeviceId;
	private int mVoWiFi_Ent_status;
	private String mService_list_string;
	private String[] mService_list;
	private ServiceEntitlement[] mService_Entitlement;
	/**
	 * Static, so each new instance replaces the context that parseJsonObject uses in every
	 * instance.
	 */
	private static Context mContext;
	
	public ServiceEntitlementStatus(Context ct, DeviceId deviceid) {
		mContext = ct;
		mDeviceId = deviceid;
	}
	
	public void cleanup() {
		mService_list = null;
		mService_list_string = null;
		mService_Entitlement = null;
		mVoWiFi_Ent_status = 0;
	}
	
	/**
	 * Returns the vowifi entry's entitlement-status, 1000 when no vowifi entry is present, or 101
	 * for a null array; with several vowifi entries the last one wins, a missing status reads as 0
	 * through optInt, and array items that are not objects leave null slots in the stored array.
	 */
	public int setService_Entitlement(JSONArray arr) {
		int Result = 1000;

		if(arr == null) {
			WfcLog.e("param is null");
			return 101;
		}

		int jsonLen = arr.length();
		ServiceEntitlement[] servicebuffer = new ServiceEntitlement[jsonLen];

		for(int i=0; i<jsonLen; i++) {
			JSONObject jsonBuf = arr.optJSONObject(i);
			if(jsonBuf != null) {
				servicebuffer[i] = new ServiceEntitlement();
				servicebuffer[i].mService_name = jsonBuf.optString("service-name");
				servicebuffer[i].mEntitlement_status = jsonBuf.optInt("entitlement-status");
				//vowifi only return
				if("vowifi".equalsIgnoreCase(servicebuffer[i].mService_name)) {
					Result = servicebuffer[i].mEntitlement_status;
					setVoWiFi_Service_Entitle_status(Result);
				}
				WfcLog.i("vowifi service is entitlement : "+Result);
			}
		}
		mService_Entitlement = servicebuffer;

		return Result;
	}

	public int getVoWiFi_Service_Entitle_status() {
		return mVoWiFi_Ent_status;
	}

	private void setVoWiFi_Service_Entitle_status(int service_status) {
		mVoWiFi_Ent_status = service_status;
	}

	public JSONObject makeJsonObject() {
		JSONObject jobj = new JSONObject();
		JSONArray jservicearr = null;
		try {
			// With no service list set, only vowifi is requested; org.json reads the unquoted text
			// as a one-element array holding "vowifi".
			if(null == mService_list) {
				String list = "[vowifi]";
				if(!TextUtils.isEmpty(list)) {
					jservicearr = new JSONArray(list);
				}
			}else
				jservicearr = new JSONArray(mService_list);

			jobj.put("message-id", 4);
			jobj.put("method", mMethod);
			jobj.put("device-id", mDeviceId.getdevice_id());
			jobj.put("service-list", jservicearr);
		} catch (JSONException e) {
			e.printStackTrace();
			WfcLog.d("JsonMake Error");
			// Callers get null rather than a partly built request.
			return null;
		}

		if(sDEBUG)
			WfcLog.d("Make Json : "+jobj.toString());
		return jobj;
	}

	/**
	 * Example: response-code 1000 with a vowifi status of 1048 gives 0 when WFC_ENT_STATUS is 2
	 * and 1 otherwise; 1046 gives 3 or 5 the same way, 1063 gives 0, and any other status gives 3.
	 * A reply without a vowifi entry yields 1000 and so 1. Response codes 1112, 1111 and all
	 * others give 1, 3 and 0, and a reply with no response-code stays 0.
	 */
	public int parseJsonObject(JSONObject jsonObj) {
		int messageid = -1;
		int result= 0;
		try {
			if(jsonObj.has("message-id")) {
				messageid = jsonObj.getInt("message-id");
			}
			if(jsonObj.has("response-code")) {
				int responsecode = jsonObj.getInt("response-code");

				int testmode = 0;

				// Outside debug builds testmode stays 0, so none of the overrides below apply.
				if(sDEBUG){
					testmode = WfcDBSetting.getInt(mContext, "TESTMODE", 0, 2);
				}

				// Testmode 10 ignores the response code and forces 3.
				if(testmode == 10) {
					WfcLog.e("[TESTMODE] Response 1111");
					result = 3;
				} else if(responsecode == 1000) {
					result = 1;

					if(jsonObj.has("service-entitlement")) {
						JSONArray jServicearr = jsonObj.getJSONArray("service-entitlement");

						if(jServicearr != null) {

							int entStatus = setService_Entitlement(jServicearr);

							// just for some testcase
							switch(testmode) {
							case 7:
								entStatus = 1048;
								break;
							case 8:
								entStatus = 1063;
								break;
							case 9:
								entStatus = 1000;
								break;
							default:
								break;
							}

							if(testmode != 0)
								WfcLog.d("[TEST] entStatus : "+entStatus);

							int processState = WfcDBSetting.getInt(mContext, "WFC_ENT_STATUS", 0, 2);

							if(entStatus == 1000) {
								result = 1;
							} else if (entStatus == 1048) {
								if(processState == 2) {
									result = 0;
								} else {
									result = 1;
								}
							} else if (entStatus == 1063) {
								result = 0;
							} else if (entStatus == 1046) {
								if(processState == 2) {
									result = 3;
								} else {
									result = 5;
								}
							} else {
								result = 3;
							}
						}
					}
				} else if (responsecode == 1112) {
					result = 1;
				} else if (responsecode == 1111) {
					result = 3;
				}else {
					result = 0;
				}
				
				WfcLog.d("Response code : "+responsecode);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			WfcLog.d("Json parse error");
			return 0;
		}
		// Checked after parsing, so the service statuses are already stored even when the result
		// is discarded; a missing message-id stays -1 and also fails.
		if(messageid != 4) {
			WfcLog.d("Message id is invalid");
			return 0;
		}

		return result;
	}

	/**
	 * Inner class, so instances belong to a ServiceEntitlementStatus; each one holds a single
	 * entry of the reply.
	 */
	public class ServiceEntitlement {
		public String mService_name;
		public int mEntitlement_status;
	}
}
