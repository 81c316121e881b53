/*
 * Points CommonURL at the entitlements/ endpoint; the trailing slash lets makeURL append the IMSI
 * as a path segment.
 */
package com.lge.wfcconnectivity.telus.ses;

import android.content.Context;

import com.lge.wfcsupport.CommonConfig;

public class EntitlementServiceUrl extends CommonURL {
    private static boolean sDEBUG = CommonConfig.sDEBUG;

    public EntitlementServiceUrl(Context context) {
        super(context, "entitlements/");
    }
}
