/*
 * Runs as a single Robolectric test, so that the whole service can be exercised by hand through
 * system properties while ShadowSim answers SIM authentication. Its one method sets up the SIM and
 * both test servers, writes the test-server settings, binds, makes one binder call, waits for the
 * settings to stop changing and prints them sorted.
 */
package com.lge.wfcconnectivity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.lge.wfcsupport.WfcDBSetting;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import server.AttEntitlementServer;
import server.TelusEntitlementServer;

/**
 * The start: plays the host and the settings app. It puts a SIM in the device, starts both
 * entitlement-server stand-ins and points the engines at them, selects the operator, binds
 * WfcConnectivity, sends one IWfcConnectivity call and prints the settings the app wrote once it
 * is quiet. Properties: wfc.operator (2 or 7), wfc.call, wfc.args (comma-separated ints),
 * wfc.imsi, wfc.mccmnc, wfc.imei, and the stand-ins' knobs ses.vowifi, ses.onfile, ses.policies.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.ShadowSim.class)
public class StartWfcConnectivity {

    @Test
    public void start() throws Exception {
        Context app = Host.app();
        Host.sim(System.getProperty("wfc.imsi", Host.IMSI), System.getProperty("wfc.mccmnc", Host.MCCMNC),
                System.getProperty("wfc.imei", Host.IMEI));
        AttEntitlementServer att = new AttEntitlementServer().start();
        TelusEntitlementServer telus = new TelusEntitlementServer().start();
        String vowifi = System.getProperty("ses.vowifi");
        // An all-digit ses.vowifi goes to the AT&T server as a number, and any other text goes to
        // the TELUS server as-is.
        if (vowifi != null && vowifi.matches("\\d+")) {
            att.vowifiStatus = Integer.parseInt(vowifi);
        } else if (vowifi != null) {
            telus.vowifiStatus = vowifi;
        }
        // Boolean.getBoolean reads the system property and is true only for the text true.
        att.locationAndTermsOnFile = Boolean.getBoolean("ses.onfile");
        if (System.getProperty("ses.policies") != null) {
            telus.servicePolicies.clear();
            telus.servicePolicies.addAll(Arrays.asList(System.getProperty("ses.policies").split(",")));
        }
        try {
            // The AT&T test-server switch and URL go to table 2; the TELUS URL is written without
            // a table argument.
            WfcDBSetting.updateBoolean(app, "TESTSERVER_USE", true, 2);
            WfcDBSetting.updateString(app, "TESTSERVER_URL", att.url(), 2);
            WfcDBSetting.updateString(app, "URL_SES_TLS", telus.url());
            WfcDBSetting.putInt(app, "WFC_SETTINGS_STATUS", 3);

            IBinder binder = Host.bind(Integer.getInteger("wfc.operator", 2));
            String call = System.getProperty("wfc.call", "OnDisableProcess");
            String args = System.getProperty("wfc.args", "");
            int answer = Host.call(binder, call, args.isEmpty() ? new int[0]
                    : Arrays.stream(args.split(",")).mapToInt(s -> Integer.parseInt(s.trim())).toArray());
            System.out.println(call + " answered " + answer);

            String[] last = {""};
            int[] quiet = {0};
            Host.settle(() -> {
                String now = dump(app).toString();
                // A round is quiet when its dump equals the previous one, and any change resets
                // the count. So 100 unchanged rounds, each after at least a 10 ms sleep, must come
                // in a row within 60 seconds.
                quiet[0] = now.equals(last[0]) ? quiet[0] + 1 : 0;
                last[0] = now;
                return quiet[0] >= 100;
            }, 60_000);
            dump(app).forEach((key, value) -> System.out.println(key + " = " + value));
        } finally {
            // The servers stop even when the call or the wait throws.
            att.stop();
            telus.stop();
        }
    }

    private static Map<String, String> dump(Context app) {
        Map<String, String> settings = new TreeMap<>();
        // Each key is prefixed with its preference file's name, and the TreeMap keeps the printout
        // sorted so that two runs compare line by line.
        for (String table : new String[] {"wfc", "wfc_att"}) {
            SharedPreferences prefs = app.getSharedPreferences(table, Context.MODE_PRIVATE);
            prefs.getAll().forEach((key, value) -> settings.put(table + "/" + key, String.valueOf(value)));
        }
        return settings;
    }
}
