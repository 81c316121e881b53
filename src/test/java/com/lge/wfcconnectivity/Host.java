package com.lge.wfcconnectivity;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.lge.wfcsupport.WfcDBSetting;

import java.security.MessageDigest;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelephonyManager;

/** The host's and the settings app's part for tests and the start: SIM, service binding, calls. */
public final class Host {
    public static final String IMSI = "310410123456789";
    public static final String MCCMNC = "310410";
    public static final String IMEI = "356938035643809";

    private Host() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Puts a SIM with the given values in the device. */
    public static void sim(String imsi, String mccmnc, String imei) {
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_PRIVILEGED_PHONE_STATE);
        ShadowTelephonyManager tm = shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE));
        tm.setSubscriberId(imsi);
        tm.setSimOperator(mccmnc);
        tm.setImei(imei);
        tm.setSimState(TelephonyManager.SIM_STATE_READY);
    }

    /** Selects the operator, starts WfcConnectivity and binds it as the settings app does. */
    public static IBinder bind(int operator) {
        WfcDBSetting.putInt(app(), "WFC_OPERATOR", operator);
        return Robolectric.buildService(WfcConnectivity.class).create().get().onBind(null);
    }

    /** Sends IWfcConnectivity.name as a remote client would; returns the reply's int, if any. */
    public static int call(IBinder binder, String name, int... args) throws Exception {
        int code = IWfcConnectivity.class.getField("TRANSACTION_" + name).getInt(null);
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.lge.wfcconnectivity.IWfcConnectivity");
            for (int arg : args) {
                data.writeInt(arg);
            }
            binder.transact(code, data, reply, 0);
            reply.setDataPosition(0);
            reply.readException();
            return reply.dataAvail() > 0 ? reply.readInt() : 0;
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    /** Runs the main and the engine loopers until done holds or the time is up. */
    public static boolean settle(BooleanSupplier done, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf(AppContext.getMainHandler().getLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }

    /** Drops the engine's queued steps and waits for the running one; its thread outlives a test. */
    public static void endEngineWork() {
        AppContext.getMainHandler().removeCallbacksAndMessages(null);
        shadowOf(AppContext.getMainHandler().getLooper()).idle();
    }

    /** The value of a setting the app wrote (table 2: AT&T, 1: TELUS and common), or null. */
    public static String setting(String key, int table) {
        return WfcDBSetting.getString(app(), key, null, table);
    }

    /**
     * A test SIM: answers EAP-AKA authentication (RAND, AUTN) with RES, CK and IK derived from its
     * own key, in the layout of TelephonyManager.getIccAuthentication.
     */
    @Implements(TelephonyManager.class)
    public static class ShadowSim extends ShadowTelephonyManager {
        @Implementation
        @Override
        protected String getIccAuthentication(int appType, int authType, String data) {
            try {
                byte[] randAutn = Base64.decode(data, Base64.NO_WRAP);
                MessageDigest sha = MessageDigest.getInstance("SHA-256");
                sha.update("test-sim-key".getBytes());
                byte[] k = sha.digest(randAutn);
                byte[] out = new byte[44];
                out[0] = (byte) 0xDB;
                out[1] = 8;
                System.arraycopy(k, 0, out, 2, 8);
                out[10] = 16;
                System.arraycopy(k, 8, out, 11, 16);
                out[27] = 16;
                System.arraycopy(k, 16, out, 28, 16);
                return Base64.encodeToString(out, Base64.NO_WRAP);
            } catch (Exception e) {
                return null;
            }
        }
    }
}
