/*
 * Turns integer method and status codes into readable names, mostly for log output. Both methods
 * fall back to "UNKNOWN" for any code their switch does not list.
 */
package com.lge.wfcconnectivity;

public class Event {

    /**
     * Names method codes 1 through 15 and 17 through 23. Code 16 has no case, so
     * methodToString(16) returns "UNKNOWN", as do 0, negative values and anything above 23. For
     * example, methodToString(11) returns "TTLENTITLEMENT_START".
     */
    public static String methodToString(int method) {
        // This default stays in place whenever no case matches, which is why the switch needs no
        // default branch.
        String strMethod = "UNKNOWN";

        switch (method) {
            case 1:
                strMethod = "CONFIGURATION_START";
                break;
            case 2:
                strMethod = "ACTIVATION_START";
                break;
            case 3:
                strMethod = "ENTITLEMENT_START";
                break;
            case 4:
                strMethod = "LOCREGITCCHECK_START";
                break;
            case 5:
                strMethod = "LOCTCACCEPT_START";
                break;
            case 6:
                strMethod = "PUSHNOTI_START";
                break;
            case 7:
                strMethod = "AFTER_WEBSHEET_SES_CHECK";
                break;
            case 8:
                strMethod = "AFTER_WEBSHEET_LAC_CHECK";
                break;
            case 9:
                strMethod = "AFTER_GCM_SES_CHECK";
                break;
            case 10:
                strMethod = "AFTER_GCM_LAC_CHECK";
                break;
            case 11:
                strMethod = "TTLENTITLEMENT_START";
                break;
            case 12:
                strMethod = "TTLLOCTCCHECK_START";
                break;
            case 13:
                strMethod = "SES_CHECK_ONLY";
                break;
            case 14:
                strMethod = "PUSHNOTI_UPDATE";
                break;
            case 15:
                strMethod = "FIRST_PROVISION_SES_CHECK";
                break;
            case 17:
                strMethod = "GET_ENTITLEMENTS_STATE";
                break;
            case 18:
                strMethod= "GET_EAP_CHALLENGE_RESPONSE";
                break;
            case 19:
                strMethod = "GET_ACCESS_TOKEN";
                break;
            case 20:
                strMethod = "SWTICH_ON";
                break;
            case 21:
                strMethod = "REGIST_PUSH_TOKEN";
                break;
            case 22:
                strMethod = "POST_VOWIFI_ENABLE";
                break;
            case 23:
                strMethod = "WEBSHEET_OPEN";
                break;
        }

        return strMethod;
    }

    /**
     * Names status codes 0 through 3. For example, statusToString(2) gives "UPDATE_STATUS" and
     * statusToString(4) gives "UNKNOWN".
     */
    public static String statusToString(int status) {
        // Same fallback rule as methodToString: an unmatched code keeps this value.
        String strStatus = "UNKNOWN";

        switch (status) {
            case 0:
                strStatus = "INITIAL_STATUS";
                break;
            case 1:
                strStatus = "CHALLENGE_STATUS";
                break;
            case 2:
                strStatus = "UPDATE_STATUS";
                break;
            case 3:
                strStatus = "UPDATE_CHALLENGE_STATUS";
                break;
        }

        return strStatus;
    }
}
