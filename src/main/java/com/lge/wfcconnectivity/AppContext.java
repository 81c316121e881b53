/*
 * Holds process-wide statics: the application Context and one handler bound to a background looper
 * thread. The thread object is made when the class loads, but it starts, and the handler is built,
 * only on the first init call. Until then, get and getMainHandler return null.
 */
package com.lge.wfcconnectivity;

import android.content.Context;
import android.os.HandlerThread;

public final class AppContext {
    private static WfcConnectivityHandler sMainHandler;
    private static HandlerThread sMainHandlerThread;
    private static Context sContext;

    static {
        // The thread is named after the handler class and is not started here, so it has no Looper
        // until init runs.
        sMainHandlerThread = new HandlerThread(WfcConnectivityHandler.class.getSimpleName());
    }

    public static Context get() {
        return sContext;
    }

    public static WfcConnectivityHandler getMainHandler() {
        return sMainHandler;
    }

    /**
     * Called in WfcConnectivityApp.onCreate()
     */
    public static void init(Context context) {
        sContext = context;

        // The isAlive guard lets repeated init calls start the thread and build the handler only
        // once, while every call still replaces sContext.
        if (!sMainHandlerThread.isAlive()) {
            sMainHandlerThread.start();
            sMainHandler = new WfcConnectivityHandler(sMainHandlerThread.getLooper(), context);
        }
    }

}
