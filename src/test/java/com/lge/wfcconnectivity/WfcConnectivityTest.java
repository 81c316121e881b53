/*
 * Drives the Wi-Fi calling service from outside and reads the outcomes back from the settings
 * tables with Host.setting. It reaches the service through the Binder that Host.bind returns,
 * through the WFC_OPERATOR setting and through broadcast intents. Each test binds before anything
 * else, so the service is running before a call or a push arrives. The operator test changes the
 * setting afterwards and checks that the TELUS engine takes over the calls. The push helper sends
 * the GCM receive broadcast, picks up the service start it causes and runs
 * GcmIntentService.onHandleIntent by hand.
 */
package com.lge.wfcconnectivity;

import static com.lge.wfcconnectivity.Host.call;
import static com.lge.wfcconnectivity.Host.setting;
import static com.lge.wfcconnectivity.Host.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.IBinder;

import com.lge.wfcconnectivity.att.WfcConnectivityGlobal;
import com.lge.wfcconnectivity.telus.WfcConnectivityTLS;
import com.lge.wfcsupport.WfcDBSetting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The service, its Binder interface, the operator switch and push messages. */
@RunWith(RobolectricTestRunner.class)
public class WfcConnectivityTest {
    private final Application app = Host.app();

    @Test
    public void boundServiceTakesTransactionsToTheEngine() throws Exception {
        IBinder binder = Host.bind(2);
        assertEquals("com.lge.wfcconnectivity.IWfcConnectivity", binder.getInterfaceDescriptor());
        // OnDisableProcess leaves WFC_RESULT "1" in table 2, the table the AT&T flows write, and a
        // freshly bound service answers 0 to isProvisioningPending.
        call(binder, "OnDisableProcess");
        assertEquals("1", setting("WFC_RESULT", 2));
        assertEquals(0, call(binder, "isProvisioningPending"));
    }

    @Test
    public void operatorSettingSwitchesTheEngine() throws Exception {
        IBinder binder = Host.bind(2);
        WfcConnectivityGlobal att = WfcConnectivityGlobal.getInstance();
        // The engine switch is driven only by this settings change, so the test waits up to 5 s
        // for the TELUS singleton to exist and report sServiceActive before it calls.
        WfcDBSetting.putInt(app, "WFC_OPERATOR", 7);
        assertTrue(settle(() -> WfcConnectivityTLS.getInstance() != null && WfcConnectivityTLS.sServiceActive, 5000));
        call(binder, "OnDisableProcess");
        // The same call now writes into table 1, and table 2 has no WFC_RESULT at all, so the AT&T
        // engine did not handle it.
        assertEquals("1", setting("WFC_RESULT", 1));
        assertNull(setting("WFC_RESULT", 2));
        // the att engine is stopped: its receiver no longer hears the web sheet timer
        app.sendBroadcast(new Intent("com.lge.wfcconnectivity.action.WFC_WEBSHEET_TIMER"));
        settle(() -> true, 100);
        assertNull(setting("LAST_ERROR", 2));
        assertNotNull(att);
    }

    private void push(String messageType, String message) throws InterruptedException {
        // The category names the app's package, so the app's receiver matches. A null messageType
        // leaves the extra out, and getMessageType then treats the push as a regular message.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", message)
                .addCategory("com.lge.wfcconnectivity");
        if (messageType != null) {
            intent.putExtra("message_type", messageType);
        }
        // The receiver is expected to start GcmIntentService rather than do the work itself.
        // Robolectric only records started services, so the helper checks the recorded intent,
        // builds the service with it and calls onHandleIntent directly.
        app.sendOrderedBroadcast(intent, null);
        settle(() -> true, 100);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(GcmIntentService.class, started).create().get().onHandleIntent(started);
    }

    @Test
    public void pushMessageReachesTheEngine() throws Exception {
        Host.bind(2);
        String mailbox = "{\"eventList\":{\"events\":[{\"type\":\"VVM_MBOXUPDATE\"}]}}";
        // A deleted_messages push carries the same mailbox event but must not be forwarded, so no
        // VVM_MBOXUPDATE broadcast may appear.
        push("deleted_messages", mailbox);
        settle(() -> true, 100);
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .noneMatch(i -> "com.lge.wfcservice.action.VVM_MBOXUPDATE".equals(i.getAction())));
        // Without message_type the same payload counts as a regular message and has to end in a
        // VVM_MBOXUPDATE broadcast.
        push(null, mailbox);
        assertTrue(settle(() -> shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "com.lge.wfcservice.action.VVM_MBOXUPDATE".equals(i.getAction())), 5000));
    }
}
