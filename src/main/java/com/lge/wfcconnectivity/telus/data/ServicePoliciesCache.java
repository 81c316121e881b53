/*
 * Service policies of the entitlement server's servicePolicies reply. Policy.value is the page
 * name that the management URL's "page" parameter takes; getEnum maps the server's policy name.
 */
package com.lge.wfcconnectivity.telus.data;

import java.util.List;

public class ServicePoliciesCache {

    public enum Policy {
        NO_TNC_USR_ACPT("tnc"),
        NO_USR_DEF_N911_ADDR("e911"),
        TNC_USR_ACPT_NOT_REQD("tnc_not_reqd"),
        E911_ADDR_NOT_REQD("e911_not_reqd");

        public final String value;

        Policy(String value) {
            this.value = value;
        }

        public static Policy getEnum(String name) {
            for (Policy policy : values()) {
                if (policy.name().equals(name)) {
                    return policy;
                }
            }
            return null;
        }
    }

    public static class ManagementUrl {
        public final String mUrl;
        public final String mAccessToken;
        public final List<Policy> mPolicies;

        public ManagementUrl(String url, String accessToken, List<Policy> policies) {
            mUrl = url;
            mAccessToken = accessToken;
            mPolicies = policies;
        }

        @Override
        public String toString() {
            return "ManagementUrl{url=" + mUrl + ", policies=" + mPolicies + "}";
        }
    }
}
