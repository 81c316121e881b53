/*
 * Wraps one HTTP response from the entitlement service: status code, headers, and a body parsed at
 * construction into an EAP challenge, service states, or service policies with a management URL.
 * The constructor picks the parser by searching the raw body for a key name. Each parser catches
 * its own exceptions, so malformed JSON leaves the matching getter with its empty default instead
 * of failing. Getters return the stored lists directly, and header lookups read the given map, or
 * an empty one when it was null.
 */
package com.lge.wfcconnectivity.telus.ses;

import android.text.TextUtils;

import com.lge.wfcconnectivity.telus.WfcLog;
import com.lge.wfcconnectivity.telus.data.ServicePoliciesCache;
import com.lge.wfcconnectivity.telus.data.ServiceStatesCache;
import com.lge.wfcsupport.CommonConfig;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class HttpConnectionResp {
    private static boolean sDEBUG = CommonConfig.sDEBUG;

    private int     mRespCode       = -1;
    private String  mBody           = "";
    private String  mEapChallengeResponse = "";
    private List<ServiceStatesCache.ServiceState> mStates = new LinkedList<>();
    private Map<String, List<String>> mRespHeader = null;
    private List<ServicePoliciesCache.Policy> mPolicyList = new ArrayList<ServicePoliciesCache.Policy>();
    private ServicePoliciesCache.ManagementUrl mManagementUrl;

    public HttpConnectionResp(int nCode, Map<String, List<String>> header, String body) {
        WfcLog.d("");
        mRespCode   = nCode;
        mRespHeader = header;

        // With an empty map, getCookies returns null, and getRedirectUrl and getAccessToken return
        // "".
        if (mRespHeader == null) {
            mRespHeader = new HashMap<String, List<String>>();
        }

        if (TextUtils.isEmpty(body)) {
            return;
        }

        // The checks run in order on plain substrings. A body containing "eapChallengeResponse" is
        // always parsed as a challenge. One containing "type" anywhere goes to the service-state
        // parser even if it also has "managementUrl".
        if (body.contains("eapChallengeResponse")) {
            parsingAKAResp(body);
        } else if (body.contains("type")) {
            parsingServiceState(body);
        } else if (body.contains("managementUrl")) {
            parsingServicePolicies(body);
        } else {
            mBody = body;
        }
    }

    /**
     * The top-level servicePolicies array and the managementUrl object are read in separate try
     * blocks, so a failure in one still lets the other be filled. Policies added before a failure
     * stay in mPolicyList.
     */
    private void parsingServicePolicies(String body) {
        WfcLog.d("");
        // servicePolicies
        try {
            JSONArray policyList = new JSONObject(body).getJSONArray("servicePolicies");
            if (policyList != null) {
                for(int i = 0; i < policyList.length(); i++) {
                    // Names are upper-cased before the lookup, so "sms" and "SMS" map alike.
                    mPolicyList.add(ServicePoliciesCache.Policy.getEnum(policyList.getString(i).toUpperCase()));
                }
            }
        } catch (Exception e) {
            WfcLog.e(e.toString());
        }

        // managementUrl
        try {
            // mManagementUrl is set only when access_token, servicePolicies and url are all
            // present; otherwise it stays null.
            JSONObject managementUrlObj =
                    (JSONObject) new JSONObject(body).get("managementUrl");
            String accessToken = managementUrlObj.getString("access_token");
            List<ServicePoliciesCache.Policy> policies = new ArrayList<ServicePoliciesCache.Policy>();
            JSONArray policyList = managementUrlObj.getJSONArray("servicePolicies");
            for (int i = 0; i < policyList.length(); i++) {
                policies.add(ServicePoliciesCache.Policy.getEnum(policyList.getString(i).toUpperCase()));
            }
            String url = managementUrlObj.getString("url");
            mManagementUrl = new ServicePoliciesCache.ManagementUrl(url, accessToken, policies);
            if (sDEBUG) WfcLog.d(mManagementUrl.toString());
        } catch (Exception e) {
            WfcLog.e(e.toString());
        }
    }

    private void parsingServiceState(String body) {
        WfcLog.d("");

        try {
            //For Service States
            /*
                Http body
                [
                    {
                        "type": "CONFERENCE",
                        "status": "ACTIVE"
                    },
                    {
                        "type": "GEOLOC",
                        "status": "NOT_ACTIVE"
                    },
                    {
                        "type": "SMS",
                        "status": "ACTIVE"
                    },
                    {
                        "type": "IM",
                        "status": "ACTIVE"
                    }
                ]
            */
            JSONArray jsonArray = new JSONArray(body);
            // An unknown type or status makes valueOf throw IllegalArgumentException, which is
            // caught per entry so only that entry is dropped. Any other error, such as an element
            // without "status", ends the loop and keeps the entries already added.
            for (int i = 0; i < jsonArray.length(); i++) {
                String type = ((JSONObject) jsonArray.get(i)).getString("type");
                String status = ((JSONObject) jsonArray.get(i)).getString("status");

                try {
                    ServiceStatesCache.ServiceState serviceState = new ServiceStatesCache.ServiceState(
                            ServiceStatesCache.Type.valueOf(type.toUpperCase()),
                            ServiceStatesCache.Status.valueOf(status.toUpperCase()));

                    mStates.add(serviceState);
                } catch (IllegalArgumentException e) {
                    WfcLog.e(e.toString());
                }
            }
            WfcLog.d("" + mStates);
        } catch (Exception e) {
            WfcLog.e(e.toString());
        }
    }

    private void parsingAKAResp(String body) {
        WfcLog.d("");
        try {
            //For EAP Response
            /*
                Http body
                {
                    "eapChallengeResponse" : “ABCDEFGH…”
                }
             */
            JSONObject jsonObj = new JSONObject(body);

            // Without the key, or on a JSON error, getEapChnResp returns the initial empty string.
            if (jsonObj.has("eapChallengeResponse") == true) {
                mEapChallengeResponse = jsonObj.getString("eapChallengeResponse");
                if(sDEBUG) WfcLog.d("EAP : " + mEapChallengeResponse);
                else WfcLog.d("EAP : *");
            }
        } catch (Exception e) {
            WfcLog.e(e.toString());
        }
    }

    public int getRespCode() {
        return mRespCode;
    }

    public String getEapChnResp() {
        return mEapChallengeResponse;
    }

    public List<ServiceStatesCache.ServiceState> getServiceStates() {
        return mStates;
    }

    /**
     * Returns null when the headers hold no entry under exactly the key "Set-Cookie".
     */
    public List<String> getCookies() {
        return mRespHeader.get("Set-Cookie");
    }

    public String getRedirectUrl() {
        // Only the first Location value is used; a missing header gives "".
        String redirectUri = mRespHeader.containsKey("Location") ?
                mRespHeader.get("Location").get(0) : "";
        if (sDEBUG) WfcLog.d(redirectUri);
        return redirectUri;
    }

    /**
     * Takes the first redirect query parameter that contains "access_token" and strips
     * "access_token=", so the query "state=x&access_token=abc" gives "abc". An empty or malformed
     * Location makes new URL throw MalformedURLException, and "" is returned.
     */
    public String getAccessToken() {
        String redirectUri = getRedirectUrl();
        String accessToken = "";
        try {
            URL url = new URL(redirectUri);
            String[] queryParams = TextUtils.isEmpty(url.getQuery()) ? new String[0] : url.getQuery().split("&");
            accessToken = Arrays.stream(queryParams)
                    .filter(s -> s.contains("access_token"))
                    .map(s -> s.replace("access_token=", "")).findFirst().orElse("");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        if (sDEBUG) WfcLog.d(" : " + accessToken);
        return accessToken;
    }

    public List<ServicePoliciesCache.Policy> getServicePolicies() {
        return mPolicyList;
    }

    public ServicePoliciesCache.ManagementUrl getManagementUrl() {
        return mManagementUrl;
    }
}
