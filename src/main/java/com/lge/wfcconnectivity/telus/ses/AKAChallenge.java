/*
 * Builds the JSON body for the EAP-AKA dialog request, whose endpoint path is eap-aka/dialog.
 * makeBody first derives the permanent NAI from the SIM's operator code and IMSI. It passes that
 * NAI and the received Base64 challenge to AKAChallengeRsp.getAkaRsp, then wraps the Base64
 * response under "eapChallengeResponse". Each makeBody call refreshes the NAI and IMSI fields;
 * while the SIM reports no operator code or IMSI they keep their previous values, which are empty
 * on a new instance.
 */
package com.lge.wfcconnectivity.telus.ses;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.lge.wfcconnectivity.telus.WfcLog;
import com.lge.wfcsupport.CommonConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class AKAChallenge extends CommonURL {
    private static boolean sDEBUG = CommonConfig.sDEBUG;

    /**
     * Set only by makeImsiEap, and only when the SIM reports both an operator code and an IMSI.
     */
    private String mImsi;
    private String mImsi_eap;
    private String mEapAkaRsp ;

    public AKAChallenge(Context context) {
        super(context,"eap-aka/dialog");

        mImsi = "";
        mImsi_eap = "";
        mEapAkaRsp = "";

    }

    private void makeImsiEap() {
        String nMnc = "0";
        String nMccMnc;
        String nMcc;

        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(
                mContext.TELEPHONY_SERVICE);
        nMccMnc = tm.getSimOperator();
        String nimsi = tm.getSubscriberId();
        if (!TextUtils.isEmpty(nMccMnc) && !TextUtils.isEmpty(nimsi)) {
            int len = nMccMnc.length();
            nMcc = nMccMnc.substring(0, 3);
            String temp = nMccMnc.substring(3, len);

            if (len == 6) {
                nMnc = temp;
            } else {
                nMnc += temp;
            }
            StringBuilder buffer = new StringBuilder("0");
            buffer.append(nimsi);
            buffer.append("@nai.epc.mnc");
            buffer.append(nMnc);
            buffer.append(".mcc");
            buffer.append(nMcc);
            buffer.append(".3gppnetwork.org");
            mImsi_eap = buffer.toString();

            mImsi = nimsi;

            if (sDEBUG) {
                WfcLog.d("make it imsi_eap : " + mImsi_eap);
            } else {
                WfcLog.d("make it imsi_eap : ");
            }
        } else {
            WfcLog.d("Sim did not ready");
            return;
        }
    }

    public JSONObject makeBody(String eapChnRsp) {
        makeImsiEap();

        // Fall back to the received challenge when no response could be computed
        mEapAkaRsp = AKAChallengeRsp.getAkaRsp(mImsi_eap, eapChnRsp, mContext);
        if (TextUtils.isEmpty(mEapAkaRsp)) {
            mEapAkaRsp = eapChnRsp;
        }

        if (sDEBUG) {
            WfcLog.d("AKA CHN : " + mEapAkaRsp);
        }

        JSONObject jobj = new JSONObject();
        try {
            jobj.put("eapChallengeResponse", mEapAkaRsp);
            return jobj;
        } catch (JSONException e) {
            e.printStackTrace();
            WfcLog.d("JsonMake Error");
            return null;
        }
    }
}
