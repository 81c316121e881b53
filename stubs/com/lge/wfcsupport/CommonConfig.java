/*
 * Stand-in for the configuration class of the Wi-Fi calling support library, another program's
 * code that is not available here. sDEBUG is on, as in an engineering build, so the apps' test
 * modes and full logs are active. URL_SES is the AT&T engine's server (a run points that engine
 * elsewhere with its TESTSERVER_USE / TESTSERVER_URL settings); the TELUS engine's server is taken
 * from the URL_SES_TLS setting by setURLSES_TLS.
 */
package com.lge.wfcsupport;

import android.content.Context;

public class CommonConfig {
    public static final boolean sDEBUG = true;

    public static final String URL_SES = "https://ses.invalid/";
    private static final String DEFAULT_URL_SES_TLS = "https://ses-tls.invalid/";

    public static String sURL_SES_TLS = DEFAULT_URL_SES_TLS;

    public static void setURLSES_TLS(Context context) {
        sURL_SES_TLS = WfcDBSetting.getString(context, "URL_SES_TLS", DEFAULT_URL_SES_TLS);
    }

    private static final String[] REASONS = {"NONE", "OFF", "ON", "WEBSHEET_FAIL", "NOT_PROVISIONED",
            "FINISHED", "ERROR", "WEBSHEET_OPEN", "WEBSHEET_SUCCESS", "AUTONOMOUS_CHECK_FAIL"};

    public static String convertReasonToString(int reason) {
        return (reason >= 0 && reason < REASONS.length) ? REASONS[reason] : "UNKNOWN(" + reason + ")";
    }
}
