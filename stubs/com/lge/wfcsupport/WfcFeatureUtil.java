/*
 * Stand-in for the feature helper of the Wi-Fi calling support library, another program's code
 * that is not available here. isWfcEnabledByUser reads the user's Wi-Fi calling switch from the
 * WFC_ENABLED_BY_USER setting.
 */
package com.lge.wfcsupport;

import android.content.Context;

public class WfcFeatureUtil {
    public static String getOperatorString(int operator) {
        switch (operator) {
            case 2:
                return "ATT";
            case 7:
                return "TLS";
            default:
                return "OPERATOR_" + operator;
        }
    }

    public static boolean isWfcEnabledByUser(Context context) {
        return WfcDBSetting.getInt(context, "WFC_ENABLED_BY_USER", 0) > 0;
    }
}
