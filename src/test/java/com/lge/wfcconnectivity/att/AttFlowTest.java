/*
 * Runs the AT&T engine's flows end to end against a local AttEntitlementServer, each test making a
 * Binder call and waiting for WFC_RESULT in table 2. setUp gives the shadowed SIM an IMSI, MCC-MNC
 * and IMEI, points table 2's TESTSERVER settings at the server, then binds. Tests steer the server
 * through its public fields (locationAndTermsOnFile, vowifiStatus, answerCode, gzipReplies) and
 * the phone through the Telephony and Connectivity shadows. A web sheet is played by taking the
 * started activity intent and building WebSheetActivity with it, then calling the sheet's callback
 * methods.
 */
package com.lge.wfcconnectivity.att;

import static com.lge.wfcconnectivity.Host.call;
import static com.lge.wfcconnectivity.Host.setting;
import static com.lge.wfcconnectivity.Host.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.lge.wfcconnectivity.AppContext;
import com.lge.wfcconnectivity.Host;
import com.lge.wfcsupport.WfcDBSetting;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPowerManager;

import server.AttEntitlementServer;

/** The AT&T engine's flows through the bound service against the entitlement-server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.ShadowSim.class)
public class AttFlowTest {
    private final Application app = Host.app();
    private AttEntitlementServer server;
    private IBinder binder;

    @Before
    public void setUp() throws Exception {
        // The server starts first because url() reads the address bound at start, and that address
        // is written into TESTSERVER_URL below.
        server = new AttEntitlementServer().start();
        Host.sim(Host.IMSI, Host.MCCMNC, Host.IMEI);
        // TESTSERVER_USE and TESTSERVER_URL go into table 2 before the bind, so the engine's
        // requests reach this server rather than the URL_SES default.
        WfcDBSetting.updateBoolean(app, "TESTSERVER_USE", true, 2);
        WfcDBSetting.updateString(app, "TESTSERVER_URL", server.url(), 2);
        binder = Host.bind(2);
    }

    @After
    public void tearDown() {
        Host.endEngineWork();
        server.stop();
    }

    private String result() {
        return setting("WFC_RESULT", 2);
    }

    /** Runs the call and waits for the given WFC_RESULT. */
    private void run(String expected, String name, int... args) throws Exception {
        // Clearing WFC_RESULT first stops a value left by an earlier run from satisfying the wait
        // before this call has finished. For example, two runs that both expect "2" would
        // otherwise pass at once.
        WfcDBSetting.updateString(app, "WFC_RESULT", "", 2);
        call(binder, name, args);
        // The failure message carries LAST_ERROR as well, so a flow that stopped early shows its
        // error code.
        assertTrue("WFC_RESULT " + result() + ", LAST_ERROR " + setting("LAST_ERROR", 2),
                settle(() -> expected.equals(result()), 10_000));
    }

    private Intent nextWebSheet() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull(intent);
        // The sheet is started by an implicit intent whose action names the activity class. The
        // flow's data travels in its extras: state, server-url and server-data.
        assertEquals("com.lge.wfcconnectivity.att.WebSheetActivity", intent.getAction());
        return intent;
    }

    @Test
    public void activationAnswersTheAkaChallengeThenOpensTheWebSheet() throws Exception {
        // The first request has no token, so the server answers with an AKA challenge, and the
        // engine must answer it to get AKA_TOKEN. With nothing on file the run ends at "7" and
        // opens a sheet whose state extra is false.
        run("7", "OnActivationProcess");
        assertNotNull(setting("AKA_TOKEN", 2));
        assertEquals("1", setting("WFC_ACTIVATION", 2));
        assertEquals("true", setting("PUSHTOKEN_REGI", 2));
        assertFalse(nextWebSheet().getBooleanExtra("state", true));
    }

    @Test
    public void entitlementWithAddressOnFileEndsTurnedOn() throws Exception {
        // With address and terms on file the server reports location-status and tc-status true. No
        // sheet is needed, so the run ends at "2" with the address id and its expiry saved and
        // exactly one push token registered.
        server.locationAndTermsOnFile = true;
        run("2", "OnEntitlementProcess");
        assertNotNull(setting("AID", 2));
        assertNotNull(setting("AID_EXP", 2));
        assertEquals(1, server.pushTokens.size());
        // The second run gets an uncompressed reply without gzip Content-Encoding and must still
        // reach "2".
        server.gzipReplies = false;
        run("2", "OnEntitlementProcess");
    }

    @Test
    public void submittedWebSheetTurnsTheServiceOn() throws Exception {
        run("7", "OnEntitlementProcess");
        Intent intent = nextWebSheet();
        // what the page's WebView does: post server-data to server-url
        HttpURLConnection page = (HttpURLConnection) new URL(intent.getStringExtra("server-url")).openConnection();
        page.setDoOutput(true);
        try (OutputStream out = page.getOutputStream()) {
            out.write(intent.getStringExtra("server-data").getBytes(StandardCharsets.UTF_8));
        }
        // The 200 answer means the server has recorded this device, so its next check reports
        // address and terms on file.
        assertEquals(200, page.getResponseCode());
        WebSheetActivity sheet = Robolectric.buildActivity(WebSheetActivity.class, intent).setup().get();
        // The page's Done button calls phoneServicesAccountStatusChanged(true) through the
        // JavaScript bridge. Calling it directly resumes the engine, which then ends at "2" and
        // saves an AID.
        sheet.phoneServicesAccountStatusChanged(true);
        assertTrue(settle(() -> "2".equals(result()), 10_000));
        assertNotNull(setting("AID", 2));
    }

    @Test
    public void locationUpdateWithoutFingerprintChecksEntitlementFirst() throws Exception {
        // A location update with no service fingerprint on file goes through the entitlement check
        // and ends in a sheet whose state extra is true, unlike the false one that activation
        // opens.
        run("7", "onLocationUpdateProcess");
        assertTrue(nextWebSheet().getBooleanExtra("state", false));
    }

    @Test
    public void disableRemovesTheRegisteredPushToken() throws Exception {
        server.locationAndTermsOnFile = true;
        run("2", "OnEntitlementProcess");
        run("1", "OnDisableProcess");
        // Deregistering the push token finishes after WFC_RESULT reaches "1", so the test waits
        // separately for PUSHTOKEN_REGI to turn false and then finds the server's token map empty.
        assertTrue(settle(() -> "false".equals(setting("PUSHTOKEN_REGI", 2)), 10_000));
        assertTrue(server.pushTokens.isEmpty());
    }

    @Test
    public void backGroundEntitlementRunsConfigurationAndDailyChecks() throws Exception {
        server.locationAndTermsOnFile = true;
        // The first argument picks the check. With 1 the run ends at "2" and sets WFC_ACTIVATION.
        // With 13 it ends at "5" while the server reports 1000, and at "1" once vowifiStatus is
        // 1048.
        run("2", "backGroundEntitlement", 1, 0);
        assertEquals("1", setting("WFC_ACTIVATION", 2));
        run("5", "backGroundEntitlement", 13, 0);
        server.vowifiStatus = 1048;
        run("1", "backGroundEntitlement", 13, 0);
    }

    @Test
    public void abandonedWebSheetLeavesProvisioningPendingUntilTheSimIsRemoved() throws Exception {
        assertEquals(0, call(binder, "isProvisioningPending"));
        run("7", "OnEntitlementProcess");
        WebSheetActivity sheet = Robolectric.buildActivity(WebSheetActivity.class, nextWebSheet()).setup().get();
        // Abandoning the sheet ends the flow at "3" and leaves provisioning pending, so
        // isProvisioningPending answers 1.
        sheet.workflowAbandoned();
        assertTrue(settle(() -> "3".equals(result()), 10_000));
        assertEquals(1, call(binder, "isProvisioningPending"));
        // A SIM_STATE_CHANGED broadcast with ss=ABSENT clears the pending flag back to 0.
        app.sendBroadcast(new Intent("android.intent.action.SIM_STATE_CHANGED").putExtra("ss", "ABSENT"));
        settle(() -> true, 100);
        assertEquals(0, call(binder, "isProvisioningPending"));
    }

    @Test
    public void webSheetAfterAFailedAddressUpdatePushLetsTheDeviceSleep() throws Exception {
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSubscriberId(null);
        WfcConnectivityGlobal.getInstance().ProcessGcmReceived("{\"eventList\":{\"events\":[{\"type\":\"E911_ADDR_UPDATE\"}]}}");
        // With no subscriber id the E911_ADDR_UPDATE push fails with LAST_ERROR 103. The IMSI is
        // restored before the entitlement run that follows.
        assertTrue(settle(() -> "103".equals(setting("LAST_ERROR", 2)), 10_000));
        shadowOf(tm).setSubscriberId(Host.IMSI);
        run("7", "OnEntitlementProcess");
        Robolectric.buildActivity(WebSheetActivity.class, nextWebSheet()).setup().get().workflowCompleted();
        // The result is checked without a wait, so workflowCompleted must write "8" before it
        // returns. The wake-lock wait after it checks that no lock stays held once the sheet
        // completes.
        assertEquals("8", result());
        assertTrue(settle(() -> !ShadowPowerManager.getLatestWakeLock().isHeld(), 10_000));
    }

    @Test
    public void enablerReceiverRunsTheTimers() throws Exception {
        server.locationAndTermsOnFile = true;
        // The provision timer broadcast, with state false, starts an entitlement run without any
        // Binder call. With everything on file it ends at "2".
        app.sendBroadcast(new Intent("com.lge.wfcservice.action.WFC_PROVISION_TIMER").putExtra("state", false));
        assertTrue(settle(() -> "2".equals(result()), 10_000));
        app.sendBroadcast(new Intent("com.lge.wfcconnectivity.action.WFC_WEBSHEET_TIMER"));
        // The web sheet timer fires here with no sheet open and ends the flow at "6" with
        // LAST_ERROR 101.
        assertTrue(settle(() -> "101".equals(setting("LAST_ERROR", 2)), 10_000));
        assertEquals("6", result());
    }

    @Test
    public void preconditionsAreReportedInOrder() throws Exception {
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSubscriberId(null);
        // Each precondition is taken away on top of the previous one, so the reported code shows
        // which check comes first. No subscriber id gives 103. An absent SIM as well gives 104, so
        // the SIM state is checked before the subscriber id. No network on top gives 100, so the
        // network is checked before both.
        run("6", "onLocationUpdateProcess");
        assertEquals("103", setting("LAST_ERROR", 2));
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        run("6", "onLocationUpdateProcess");
        assertEquals("104", setting("LAST_ERROR", 2));
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        run("6", "OnEntitlementProcess");
        assertEquals("100", setting("LAST_ERROR", 2));
    }

    @Test
    public void busyServerIsRetriedThreeTimesThenReported() throws Exception {
        // With answerCode set, every request object is answered with 1111, and the engine retries
        // instead of reporting an error at once.
        server.answerCode = 1111;
        call(binder, "onLocationUpdateProcess");
        Looper engine = AppContext.getMainHandler().getLooper();
        for (int retry = 0; retry < 3; retry++) {
            settle(() -> false, 300);
            assertNull(setting("LAST_ERROR", 2));
            // Retries are held on the main looper. Each round checks that no error has been
            // written yet, then advances the looper clock by 30 s to release the next retry. After
            // the third retry the engine reports 102.
            shadowOf(engine).idleFor(Duration.ofSeconds(30));
        }
        assertTrue(settle(() -> "102".equals(setting("LAST_ERROR", 2)), 10_000));
    }

    @Test
    public void noReplyIsReportedByProcessState() throws Exception {
        server.stop();
        run("6", "onLocationUpdateProcess");
        // With the server stopped no request gets a reply, and the engine reports 102. Once
        // WFC_ENT_STATUS is 3, the same failure is reported as 101.
        assertEquals("102", setting("LAST_ERROR", 2));
        WfcDBSetting.updateInt(app, "WFC_ENT_STATUS", 3, 2);
        settle(() -> true, 1000); // the engine's observer picks up the process state
        run("6", "onLocationUpdateProcess");
        assertEquals("101", setting("LAST_ERROR", 2));
    }
}
