/*
 * Points CommonURL at the servicePolicies/ endpoint for policy requests.
 */
package com.lge.wfcconnectivity.telus.ses;

import android.content.Context;

public class GetServicePolicies extends CommonURL {

    public GetServicePolicies(Context context) {
        super(context, "servicePolicies/");
    }
}
