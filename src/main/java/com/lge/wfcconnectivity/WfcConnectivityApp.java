/*
 * Application entry point that sets up logging and AppContext once per process, before any service
 * or receiver in the process is created.
 */
package com.lge.wfcconnectivity;

import android.app.Application;

/*
 * Base class for maintaining global application state.
 */
public class WfcConnectivityApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        WfcLog.init();
        WfcLog.i("");

        // Must run before anything calls AppContext.get or getMainHandler, otherwise they return
        // null.
        AppContext.init(this);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }
}
