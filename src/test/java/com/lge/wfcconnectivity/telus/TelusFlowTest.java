/*
 * Runs the TELUS engine's flows end to end against a local TelusEntitlementServer, each test
 * making a Binder call and waiting for WFC_RESULT in table 1. Table 1 is also where the
 * three-argument WfcDBSetting writes go. setUp writes the server's URL into URL_SES_TLS, sets
 * WFC_SETTINGS_STATUS to 3 and binds with 7. Outcomes are read back from settings such as
 * ACCESS_TOKEN, VOWIFI_STATE, SERVICE_POLICIES and LAST_ERROR. Web sheets are checked through the
 * started activity's server-url, and retries through the alarm the refresher schedules, which the
 * test fires itself.
 */
package com.lge.wfcconnectivity.telus;

import static com.lge.wfcconnectivity.Host.call;
import static com.lge.wfcconnectivity.Host.setting;
import static com.lge.wfcconnectivity.Host.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.lge.wfcconnectivity.Host;
import com.lge.wfcsupport.WfcDBSetting;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

import server.TelusEntitlementServer;

/** The TELUS engine's flows through the bound service against the entitlement-server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.ShadowSim.class)
public class TelusFlowTest {
    private final Application app = Host.app();
    private TelusEntitlementServer server;
    private IBinder binder;

    @Before
    public void setUp() throws Exception {
        server = new TelusEntitlementServer().start();
        Host.sim(Host.IMSI, Host.MCCMNC, Host.IMEI);
        // Written before the bind, so CommonConfig.setURLSES_TLS, which reads URL_SES_TLS, finds
        // this server instead of its default.
        WfcDBSetting.updateString(app, "URL_SES_TLS", server.url());
        // Status 3 marks the settings screen as waiting. The disable test changes it to follow the
        // other path.
        WfcDBSetting.putInt(app, "WFC_SETTINGS_STATUS", 3);
        binder = Host.bind(7);
    }

    @After
    public void tearDown() throws Exception {
        Host.endEngineWork();
        server.stop();
    }

    private String result() {
        return setting("WFC_RESULT", 1);
    }

    private void run(String expected, String name, int... args) throws Exception {
        // This three-argument write clears the same table 1 that result() reads, so a value from
        // an earlier run cannot end the wait early.
        WfcDBSetting.updateString(app, "WFC_RESULT", "");
        call(binder, name, args);
        assertTrue("WFC_RESULT " + result() + ", LAST_ERROR " + setting("LAST_ERROR", 1),
                settle(() -> expected.equals(result()), 10_000));
    }

    private String nextWebSheetUrl() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals("com.lge.wfcconnectivity.telus.WebSheetActivity", intent.getAction());
        // Only the URL is returned, because for TELUS the page name and the access token travel in
        // its query.
        return intent.getStringExtra("server-url");
    }

    /** Fires the EntitlementRefresher's retry alarm. */
    private void fireRetryAlarm() throws Exception {
        // Robolectric never fires an AlarmManager alarm by itself, so the helper sends the
        // PendingIntent of the next scheduled alarm directly.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull(alarm);
        alarm.operation.send();
    }

    @Test
    public void entitlementsStateAuthenticatesThenChecksPolicies() throws Exception {
        // A default run authenticates and saves ACCESS_TOKEN, finds vowifi ENABLED with neither an
        // E911 address nor terms acceptance required, and ends at "2". REG_ID appears in table 2
        // later than that, so it is waited for on its own.
        run("2", "OnGetEntitlementsStateProcess");
        assertNotNull(setting("ACCESS_TOKEN", 1));
        assertEquals("ENABLED", setting("VOWIFI_STATE", 1));
        assertEquals("E911_ADDR_NOT_REQD, TNC_USR_ACPT_NOT_REQD", setting("SERVICE_POLICIES", 1));
        assertTrue(settle(() -> setting("REG_ID", 2) != null, 10_000));
    }

    @Test
    public void termsToAcceptOpenTheWebSheet() throws Exception {
        // Replacing the second policy, the terms one, with NO_TNC_USR_ACPT makes the user's
        // acceptance due. The run then stops at "7" with a tnc page that carries the access token.
        server.servicePolicies.set(1, "NO_TNC_USR_ACPT");
        run("7", "OnGetEntitlementsStateProcess");
        assertTrue(nextWebSheetUrl().contains("?page=tnc&access_token="));
    }

    @Test
    public void reviewAndAddressUpdateOpenTheirPages() throws Exception {
        // The first check saves SERVICE_URL. Review and address update each then open their own
        // page, tnc or e911, under that URL.
        run("2", "OnGetEntitlementsStateProcess");
        run("7", "onTNCReviewProcess");
        assertTrue(nextWebSheetUrl().startsWith(setting("SERVICE_URL", 1) + "?page=tnc&"));
        run("7", "onE911AddressUpdateProcess");
        assertTrue(nextWebSheetUrl().startsWith(setting("SERVICE_URL", 1) + "?page=e911&"));
    }

    @Test
    public void pendingActivationIsRetriedThroughTheRefresher() throws Exception {
        server.vowifiStatus = "PENDING";
        // PENDING makes both the check and activation end at "6", activation with LAST_ERROR 109,
        // and a retry alarm is left scheduled. After the server turns ENABLED and the result is
        // cleared, firing that alarm checks again and ends at "2".
        run("6", "OnGetEntitlementsStateProcess");
        run("6", "OnActivationProcess");
        assertEquals("109", setting("LAST_ERROR", 1));
        server.vowifiStatus = "ENABLED";
        WfcDBSetting.updateString(app, "WFC_RESULT", "");
        fireRetryAlarm();
        assertTrue(settle(() -> "2".equals(result()), 10_000));
    }

    @Test
    public void invalidStateIsReported() throws Exception {
        server.vowifiStatus = "INVALID";
        run("6", "OnGetEntitlementsStateProcess");
        // An INVALID entitlement state ends the run at "6" with LAST_ERROR 107.
        assertEquals("107", setting("LAST_ERROR", 1));
    }

    @Test
    public void secondRunWhileCheckingIsRefused() throws Exception {
        call(binder, "OnGetEntitlementsStateProcess");
        // The second call arrives while the first check is still running. It is refused with 201,
        // which is asserted without a wait, and the first check still completes at "2".
        call(binder, "OnGetEntitlementsStateProcess");
        assertEquals("201", setting("LAST_ERROR", 1));
        assertTrue(settle(() -> "2".equals(result()), 10_000));
    }

    @Test
    public void disableAndBackGroundEntitlement() throws Exception {
        run("1", "OnDisableProcess");
        // After disable, a background check with 17 brings the result back to "2".
        run("2", "backGroundEntitlement", 17, 0);
        // when the settings screen is not waiting (status not 3), the check still releases the wake lock
        WfcDBSetting.putInt(app, "WFC_SETTINGS_STATUS", 0);
        server.vowifiStatus = "DISABLED";
        // Plain call rather than run, because here the wait is on VOWIFI_STATE and the released
        // wake lock, not on WFC_RESULT.
        call(binder, "backGroundEntitlement", 17, 0);
        assertTrue(settle(() -> "DISABLED".equals(setting("VOWIFI_STATE", 1))
                && !ShadowPowerManager.getLatestWakeLock().isHeld(), 10_000));
    }

    @Test
    public void unansweredCheckIsRetried() throws Exception {
        server.stop();
        // With no server to answer, the check does not complete, and the refresher schedules a
        // retry alarm.
        call(binder, "OnGetEntitlementsStateProcess");
        assertTrue(settle(() -> shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm() != null, 10_000));
    }

    @Test
    public void tokenOutsideTheQueryEndsTheRunWithoutOne() throws Exception {
        server.tokenInFragment = true;
        call(binder, "OnGetEntitlementsStateProcess");
        // The EAP step completes and saves EAP_CHN_RESPONSE, but a token in the fragment is not
        // picked up, so ACCESS_TOKEN stays unset. Once the token returns to the query, a
        // background check gets one and ends at "2", so the failed run left nothing that blocks
        // later checks.
        assertTrue(settle(() -> setting("EAP_CHN_RESPONSE", 1) != null, 10_000));
        settle(() -> true, 100);
        assertNull(setting("ACCESS_TOKEN", 1));
        server.tokenInFragment = false;
        run("2", "backGroundEntitlement", 17, 0);
    }

    @Test
    public void enablerReceiverStartsTheCheckAndExpiresTheWebSheet() throws Exception {
        // The enabler broadcast starts a check without any Binder call, and the web sheet timer
        // that follows ends with LAST_ERROR 101.
        app.sendBroadcast(new Intent("com.lge.wfcservice.action.WFC_GET_ENTILEMENTS_STATE"));
        assertTrue(settle(() -> "2".equals(result()), 10_000));
        app.sendBroadcast(new Intent("com.lge.wfcconnectivity.action.WFC_WEBSHEET_TIMER"));
        assertTrue(settle(() -> "101".equals(setting("LAST_ERROR", 1)), 10_000));
        // removing the SIM ends a check that waits for activation, so the next one is not refused
        server.vowifiStatus = "PENDING";
        run("6", "OnGetEntitlementsStateProcess");
        app.sendBroadcast(new Intent("android.intent.action.SIM_STATE_CHANGED").putExtra("ss", "ABSENT"));
        settle(() -> true, 100);
        server.vowifiStatus = "ENABLED";
        run("2", "OnGetEntitlementsStateProcess");
    }
}
