/*
 * Builds and parses the JSON messages of a 3gppAuthentication exchange with a server.
 * makeJsonObject sends the device details along with either the stored AKA token or, after a
 * challenge, the computed challenge response. parseJsonObject reads the reply. It saves a new
 * token on success, or computes the challenge response through AKAChallengeRsp so that the next
 * request can carry it. The IMSI-based identity comes from SIM data and is rebuilt on demand while
 * the SIM is not ready.
 */
package com.lge.wfcconnectivity.att.ses;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.lge.wfcconnectivity.att.WfcLog;
import com.lge.wfcsupport.CommonConfig;
import com.lge.wfcsupport.WfcDBSetting;

import org.json.JSONException;
import org.json.JSONObject;

public class Authentication3gpp {

    private static boolean sDEBUG = CommonConfig.sDEBUG;
    private static String mMethod = "3gppAuthentication";
    /**
     * These static fields are reassigned by every constructor call, so all instances use the
     * context and TelephonyManager of the most recent one.
     */
    private static Context mContext;
    private static TelephonyManager tm;
    private static AKAChallengeRsp mAKAChallengeRsp;

    private DeviceId mDeviceId;
    private String mImsi;
    private String mAka_token;
    private String mAka_Challenge;
    private String mAka_Challenge_rsp;
    private String mImsi_eap;
    private String mDevice_name;

    private int mDevice_type = 0;
    private int mOs_type = 0;

    public Authentication3gpp(Context context, DeviceId deviceId) {

        mContext = context;
        mDeviceId = deviceId;
        tm = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
        mDevice_name = Build.DEVICE;
        mAKAChallengeRsp = new AKAChallengeRsp();

        makeImsiEap();
    }

    public void cleanup() {
        mImsi_eap = null;
        mImsi = null;
        mAka_token = null;
        mAka_Challenge_rsp = null;
        mAka_Challenge = null;
    }

    public void makeImsiEap() {

        String nMccMnc = tm.getSimOperator();
        String nimsi = tm.getSubscriberId();

        if(TextUtils.isEmpty(nMccMnc) || TextUtils.isEmpty(nimsi)) {
            WfcLog.d("Sim did not ready");
            return;
        }

        String nMcc = null;
        String nMnc = "0";

        StringBuilder buffer = null;

        // The first three digits are the MCC. The rest form the MNC, kept as is for a 6-digit
        // operator code and prefixed with 0 otherwise; operator 00101 gives MCC 001 and MNC 001.
        int len = nMccMnc.length();
        nMcc = nMccMnc.substring(0,3);

        String temp = nMccMnc.substring(3, len);
        if(len == 6){
            nMnc = temp;
        } else {
            nMnc += temp;
        }

        buffer = new StringBuilder("0");
        buffer.append(nimsi).append("@nai.epc.mnc").append(nMnc).append(".mcc")
                .append(nMcc).append(".3gppnetwork.org");

        // Both fields change only on success, so after the early return they keep their earlier
        // values or stay null.
        mImsi_eap = buffer.toString();
        mImsi  = nimsi;

        if(sDEBUG) {
            WfcLog.d("make it imsi_eap : " + mImsi_eap);
            WfcLog.d("URL_SES : " + CommonConfig.URL_SES);
        }
    }

    /**
     * Retries the build when empty, so a SIM that became ready later still yields an identity;
     * returns null while it is still not ready.
     */
    public String getimsi_eap(){
        if (TextUtils.isEmpty(mImsi_eap)) {
            makeImsiEap();
        }
        return mImsi_eap;
    }

    public String getImsi() {
        return mImsi;
    }

    /**
     * Falls back to the AKA_TOKEN value in WfcDBSetting when no token is held in memory, and
     * caches whatever it reads.
     */
    public String getAka_token() {

        if(TextUtils.isEmpty(mAka_token) == true){
            WfcLog.i("");
            mAka_token = WfcDBSetting.getString(mContext,
                    "AKA_TOKEN",
                    null,
                    2);
        }

        return mAka_token;
    }

    public void setAka_token(String token){
        mAka_token = token;
    }

    public String getaka_challenge_rsp(){
        return mAka_Challenge_rsp;
    }

    public void setaka_challenge_rsp(String rsp){
        mAka_Challenge_rsp = rsp;
    }

    public void setaka_challenge(String aka){
        mAka_Challenge = aka;
    }

    /**
     * With provision 0 or 2 the token is sent if one exists; any other value sends the stored
     * challenge response. Returns null when no identity can be built or a JSON put fails.
     */
    public JSONObject makeJsonObject(int provision) {

        JSONObject jobj = new JSONObject();

        try {
            jobj.put("message-id", 1);
            jobj.put("method", mMethod);
            jobj.put("device-id", mDeviceId.getdevice_id());
            String imsieap = getimsi_eap();
            if (imsieap == null) {
                WfcLog.e("did not make imsi eap");
                return null;
            }
            jobj.put("imsi-eap", getimsi_eap());
            jobj.put("device-type", mDevice_type);
            jobj.put("os-type", mOs_type);
            jobj.put("device-name", mDevice_name);

            if (provision == 0 ||
                provision == 2) {
                String aka_token = getAka_token();

                if( TextUtils.isEmpty(aka_token) == false ) {
                    jobj.put("aka-token", getAka_token());
                }
            }
            else {
                jobj.put("aka-challenge-rsp", getaka_challenge_rsp());
            }
        } catch (JSONException e) {
            e.printStackTrace();
            WfcLog.d("JsonMake Error");
            return null;
        }
        if(sDEBUG) {
           WfcLog.d("Make Json : " + jobj.toString());
        }
        return jobj;
    }

    /**
     * Returns 1 for code 1000 and 2 for code 1003 with a computed challenge response. Returns 3
     * for code 1111, and 0 for any other code, a missing response code, a JSON error or a
     * message-id other than 1.
     */
    public int parseJsonObject(JSONObject jsonObj){

        int responsecode;
        int messageid = -1;
        int result = 0;

        try {
            if(jsonObj.has("message-id")) {
                messageid = jsonObj.getInt("message-id");
            }

            if(jsonObj.has("response-code")) {
                responsecode = jsonObj.getInt("response-code");

                // TESTMODE is read only when sDEBUG is set; the value 10 forces result 3 whatever
                // the server sent.
                int testmode = (!sDEBUG) ? 0 :
                    WfcDBSetting.getInt(mContext,
                            "TESTMODE",
                            0,
                            2);

                if (testmode == 10) {
                    WfcLog.e("[TESTMODE] Response 1111");
                    result = 3;
                } else if(responsecode == 1000) {
                    result = 1;

                    if(jsonObj.has("aka-token")) {
                        String aka_token = jsonObj.getString("aka-token");

                        setAka_token(aka_token);

                        // The token is kept both in memory and in WfcDBSetting, so getAka_token
                        // can restore it later; a failed store is only logged.
                        if(!WfcDBSetting.updateString(mContext,
                                                      "AKA_TOKEN",
                                                      aka_token,
                                                      2)) {
                            WfcLog.d("AKA TOKEN DB Set Fail");
                        }
                        if(sDEBUG) WfcLog.d("Aka Token value : " + aka_token);
                    }
                } else if(responsecode == 1003) {
                    result = 2;

                    if(jsonObj.has("aka-challenge")) {
                        String aka_challenge = jsonObj.getString("aka-challenge");
                        setaka_challenge(aka_challenge);
                        // Uses the cached identity directly, so makeImsiEap must have succeeded
                        // earlier; a null response turns the result into 0 but is still stored.
                        String res = AKAChallengeRsp.getAkaRsp(mImsi_eap, aka_challenge, mContext);

                        if(res == null) {
                            result = 0;
                            WfcLog.d("calculateion aka error");
                        }
                        setaka_challenge_rsp(res);
                        if(sDEBUG) {
                            WfcLog.d("Aka Challenge value : " + aka_challenge);
                            WfcLog.d("Aka Challenge response value : " + res);
                        }
                    } else {
                        result = 0;
                    }
                }else if (responsecode == 1111) {
                    result = 3;
                } else {
                    result = 0;
                }

                WfcLog.d("Response code : " + responsecode);
            }
        } catch(JSONException e){
            e.printStackTrace();
            return 0;
        }

        // This check runs after parsing, so a wrong id discards the result even though a token or
        // challenge response may already have been stored.
        if (messageid != 1) {
            WfcLog.d("Message id is invalid");
            return 0;
        }

        return result;
    }
}
