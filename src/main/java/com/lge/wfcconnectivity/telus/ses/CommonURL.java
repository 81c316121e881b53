/*
 * Base for the entitlement request URLs. The constructor joins the configured base URL and an
 * endpoint path with one slash between them. makeURL optionally appends the IMSI and a query
 * string.
 */
package com.lge.wfcconnectivity.telus.ses;

import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.lge.wfcsupport.CommonConfig;

public abstract class CommonURL {
    protected String mBaseURL = CommonConfig.sURL_SES_TLS;
    protected Context mContext= null;

    public CommonURL(Context context, String path) {
        // An empty path throws here, since charAt(0) has no character to read.
        if (path.charAt(0) == '/' && mBaseURL.charAt(mBaseURL.length() - 1) == '/') {
            mBaseURL = mBaseURL + path.substring(1); // drop the duplicate '/'
        } else if (path.charAt(0) != '/' && mBaseURL.charAt(mBaseURL.length() - 1) != '/') {
            mBaseURL = mBaseURL + '/' + path; // add additional '/' before path
        } else {
            mBaseURL = mBaseURL + path;
        }

        mContext = context;
    }

    /**
     * The IMSI is appended without a separator, so it forms its own segment only after a path
     * ending in a slash. Bundle entries become "?k1=v1&k2=v2" in key-set order, and an empty
     * bundle adds nothing.
     */
    public String makeURL(boolean isSetImsi, Bundle bundle) {
        String url = mBaseURL;

        if (isSetImsi == true) {
            TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            final String imsi = tm.getSubscriberId();
            url += imsi;
        }

        if (bundle != null) {
            StringBuilder sb = new StringBuilder();
            bundle.keySet().forEach(k -> sb.append("&" + k + "=" + bundle.get(k)));
            String query = sb.toString();
            if (query.length() > 0) {
                url = url + "?" + query.substring(1);
            }
        }

        return url;
    }
}
