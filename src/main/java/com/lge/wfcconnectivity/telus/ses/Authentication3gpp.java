/*
 * Holds the subscriber identities used for 3GPP authentication; the constructor stores the
 * telephony service and DeviceId, then derives the IMSI and NAI from the SIM at once. The context,
 * TelephonyManager and AKAChallengeRsp are static. Each new instance therefore replaces them for
 * every existing one, and makeImsiEap on any instance reads the last stored TelephonyManager.
 * cleanup clears the identity fields, after which getImsi returns null until makeImsiEap succeeds
 * again.
 */
package com.lge.wfcconnectivity.telus.ses;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.lge.wfcconnectivity.telus.WfcLog;
import com.lge.wfcsupport.CommonConfig;

public class Authentication3gpp {
    private static boolean sDEBUG = CommonConfig.sDEBUG;
    private static Context mContext = null;
    private static String mMethod = "3gppAuthentication";

    private int mDevice_type = 0;
    private int mOs_type = 0;

    private String mImsi;
    private String mImsi_eap;
    private String mAka_token;
    private String mAka_Challenge_rsp;
    private String mAka_Challenge;

    private String mDevice_name;
    private static AKAChallengeRsp mAKAChallengeRsp = null;
    private DeviceId mDeviceId = null;
    private static TelephonyManager tm = null;

    public Authentication3gpp(Context context, DeviceId deviceId) {
        mContext = context;
        mDeviceId = deviceId;
        tm = (TelephonyManager) mContext.getSystemService(mContext.TELEPHONY_SERVICE);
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
        String nMnc = "0";
        String nMccMnc;
        String nMcc;
        nMccMnc = tm.getSimOperator();
        String nimsi = tm.getSubscriberId();
        if (!TextUtils.isEmpty(nMccMnc) && !TextUtils.isEmpty(nimsi)) {
            int len = nMccMnc.length();
            nMcc = nMccMnc.substring(0, 3);
            String temp = nMccMnc.substring(3, len);
            if (len == 6) {
                nMnc = temp; //MNC is 3-digit
            } else {
                nMnc += temp; //MNC is 2-digit, pad with a leading zero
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
                WfcLog.d("URL_SES : " + CommonConfig.sURL_SES_TLS);
            }
        } else {
            WfcLog.d("Sim did not ready");
            return;
        }
    }

    public String getImsi() {
        return mImsi;
    }
}
