/*
 * Builds the manageConnectivity request and parses its reply. makeJsonObject sends message-id 2,
 * the shared device id, the caller's operation and a device group. The group stays "LG-dev1" until
 * setdevice_group supplies a non-empty value. On a 1000 reply, parseJsonObject fills the ePDG
 * address list and the two service-name arrays through the set methods, and cleanup clears them.
 * Context and TelephonyManager are static, so the most recently constructed instance's values are
 * shared by all.
 */
package com.lge.wfcconnectivity.att.ses;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;

import com.lge.wfcconnectivity.att.WfcLog;
import com.lge.wfcsupport.CommonConfig;
import com.lge.wfcsupport.WfcDBSetting;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ManageConnectivity {
	private static boolean sDEBUG = CommonConfig.sDEBUG;

	private static Context mContext;
	private static TelephonyManager tm;

	private final String method = "manageConnectivity";
	private DeviceId mDeviceId;
	private String device_group ="LG-dev1";
	private String sender_id;
	private String device_config;
	private String[] epdg_address;
	/**
	 * Filled by setService_names with one entry per array position; a slot whose element is not a
	 * JSON object stays null.
	 */
	private ServiceName[] service_names;
	/**
	 * Holds only each element's service-name text, using the same positions and null gaps as
	 * service_names.
	 */
	private String[] service_namesStrarray;

	public ManageConnectivity(Context context, DeviceId devId){
		mContext = context;
		mDeviceId = devId;
		tm = (TelephonyManager) mContext
				.getSystemService(Context.TELEPHONY_SERVICE);
		makeDevicegroup();
	}

	public void cleanup() {
		epdg_address = null;
		service_names = null;
		service_namesStrarray = null;
		device_config = null;
		sender_id = null;

		return;
	}
	private void makeDevicegroup() {
		return;
	}

	public void setdevice_group(String devgroup) {
		if(!TextUtils.isEmpty(devgroup)) {
			WfcLog.d("set : " + devgroup);
			device_group = devgroup;
		}
		return;
	}

	/**
	 * Replaces the whole list rather than appending to it. optString turns a number into its text,
	 * so ["a", 5] becomes {"a", "5"}.
	 */
	public void setEpdg_address(JSONArray addresses) {
		if(addresses == null) {
			WfcLog.e("param is null");
			return ;
		}

		int jsonLen = addresses.length();
		String[] sAddresses = new String[jsonLen];

		for(int i = 0; i < jsonLen; i++) {
			sAddresses[i] = addresses.optString(i);
			if(sDEBUG) WfcLog.d("setEpdg_address ["+i+"] : "+sAddresses[i]);
		}
		epdg_address = sAddresses;
		return;
	}

	/**
	 * Holds one entry of the service-names reply; a key missing from the element becomes ""
	 * through optString.
	 */
	public class ServiceName {
		public String service_name;
		public String client_id;
		public String package_name;
		public String appstore_url;
		public ServiceName(String mservice_name, String mclient_id, String mpackage_name, String mappstore_url) {
			service_name = mservice_name;
			client_id = mclient_id;
			package_name = mpackage_name;
			appstore_url = mappstore_url;
		}
	}

	public void setService_names(JSONArray services) {
		if(services == null) {
			WfcLog.e("param is null");
			return;
		}

		int mLen = services.length();
		ServiceName[] buffer = new ServiceName[mLen];
		for(int i = 0 ; i < mLen; i++) {
			JSONObject objBuf = services.optJSONObject(i);
			if(objBuf != null) {
				buffer[i] = new ServiceName(objBuf.optString("service-name"), objBuf.optString("client-id"),
						objBuf.optString("package-name"), objBuf.optString("appstore-url"));
			}
		}
		service_names = buffer;
		return;
	}

	/**
	 * Declared to throw JSONException because of the JSONArray constructor below, whose array is
	 * only written to the debug log.
	 */
	public void setservice_namesStrarray(JSONArray servicename) throws JSONException {
		if(servicename == null) {
			WfcLog.e("param is null");
			return;
		}

		int len = servicename.length();
		String[] buffer = new String[len];
		for(int i = 0; i < len; i++ ) {
			JSONObject jsonObject = servicename.optJSONObject(i);
			if(jsonObject != null) {
				buffer[i] = jsonObject.optString("service-name");
				if(sDEBUG) {
					WfcLog.d("servicename jsonobject : "+jsonObject);
					WfcLog.d("setService_nameStr ["+i+"] : "+buffer[i]);
				}
			}
		}

		service_namesStrarray = buffer;
		if(service_namesStrarray != null){
			JSONArray jsonarrBuffer = new JSONArray(service_namesStrarray);
			if(sDEBUG) WfcLog.d("DBPush Service Names : "+jsonarrBuffer.toString());
		}
		return;
	}

	/**
	 * The operation is copied into the request unchanged, and parseJsonObject expects the reply to
	 * carry the same message-id 2.
	 */
	public JSONObject makeJsonObject(int operation){
		JSONObject jsonObject = new JSONObject();

		try {
			jsonObject.put("message-id", 2);
			jsonObject.put("method", method);
			jsonObject.put("device-id", mDeviceId.getdevice_id());
			jsonObject.put("operation",operation);
			jsonObject.put("device-group", device_group);
		} catch (JSONException e) {
			e.printStackTrace();
			WfcLog.d("JsonMake Error");
			return null;
		}
		if(sDEBUG)
			WfcLog.d("Make Json : "+jsonObject.toString());
		return jsonObject;
	}

	/**
	 * Returns 1 for response code 1000 or 1112, 3 for 1111, and 0 for anything else. A missing
	 * response-code stays 0, so it also returns 0, as does a JSON error.
	 */
	public int parseJsonObject(JSONObject jsonObject){
		JSONArray jsonarraybuffer = null;

		int messageid = -1;
		int responsecode = 0;
		int result = 0; //return 0 is someing wrong! in case of unknown

		try {
			if(jsonObject.has("message-id"))
				messageid = jsonObject.getInt("message-id");

			if(jsonObject.has("response-code"))
				responsecode = jsonObject.getInt("response-code");
			WfcLog.d("Response Code is : "+responsecode);

			int testmode = 0;
			// When sDEBUG is set and TESTMODE is 10, the code is rewritten to 1111, so the result
			// is 3 whatever the server sent.
			if (sDEBUG) testmode = WfcDBSetting.getInt(mContext, "TESTMODE", 0, 2);
			if (testmode == 10) {
				WfcLog.e("[TESTMODE] Response 1111");
				responsecode = 1111;
			}

			if(responsecode == 1000){
				// Each section is optional; an absent key keeps the list from an earlier reply
				// unless cleanup ran in between.
				if(jsonObject.has("epdg-addresses")){
					jsonarraybuffer = jsonObject.getJSONArray("epdg-addresses");
					setEpdg_address(jsonarraybuffer);
			}
			if(jsonObject.has("service-names")){
					jsonarraybuffer = jsonObject.getJSONArray("service-names");
					if(sDEBUG) WfcLog.d("JSON Service Names : "+jsonarraybuffer);
					setService_names(jsonarraybuffer);

					// The same array is read twice: once into ServiceName objects and once into
					// the plain list of names.
					setservice_namesStrarray(jsonarraybuffer);
			}
			if(jsonObject.has("device-config")){
					String mdevice_config = jsonObject.getString("device-config");
					String config = new String(Base64.decode(mdevice_config, Base64.NO_WRAP));
					if(sDEBUG && (mdevice_config != null)) WfcLog.d("Device Config value : "+config);
			}
			result = 1;
		}else if(responsecode == 1112){
			result = 1;
		}else if(responsecode == 1111){
			result = 3;
		}else{
			result = 0;
		}
		} catch (JSONException e) {
			e.printStackTrace();
			WfcLog.e("Parsing Json Error");
			return 0;
		}
		// This check runs last, so the lists may already be replaced when a wrong or missing
		// message-id turns the result into 0.
		if(messageid != 2){
			WfcLog.e("MessageId is invalid");
			return 0;
		}
        return result;
	}

}
