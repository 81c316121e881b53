/*
 * Android Service that hands out the WfcConnectivityImpl singleton as its binder. onCreate builds
 * and starts a WfcConnectivityManager only for the owner user, yet the binder is returned for
 * every bind. Unbinding kills the whole process, so each new bind starts from fresh state.
 */
package com.lge.wfcconnectivity;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Process;
import android.os.UserHandle;

/*
 ** this class is SERVICE Class calls onBind() to provide APIs.
 */

public class WfcConnectivity extends Service {

    WfcConnectivityManager mWfcConnectivityManager = null;

    public void onCreate() {
        super.onCreate();
        WfcLog.init();
        WfcLog.i("");

        int userId = UserHandle.myUserId();
        //implements class for communication between UI and framework.
        if( userId == UserHandle.USER_OWNER ) {
            mWfcConnectivityManager = new WfcConnectivityManager(this);
            if( mWfcConnectivityManager != null ) {
                mWfcConnectivityManager.onCreate();
            }
        }
        
        // make sure the binder implementation is initialized
        WfcConnectivityImpl.getInstance();
    }

    public void onDestroy() {
        super.onDestroy();
        WfcLog.i("");
    }

    //return the binder implementation WfcConnectivityImpl.
    public IBinder onBind(Intent intent) {
        WfcLog.i("pid=" + Process.myPid());
        return WfcConnectivityImpl.getInstance();
    }

    //binding call again, onBind() doesn't call
    public void onRebind(Intent intent) {
        WfcLog.i("pid=" + Process.myPid());
    }

    //kill the process when unbound
    public boolean onUnbind(Intent intent) {
        WfcLog.i("pid=" + Process.myPid());
        // Killing the process drops every static, including the AppContext handler thread and both
        // singletons. The next bind restarts the process, which reruns WfcConnectivityApp.onCreate
        // and this onCreate.
        Process.killProcess(Process.myPid());
        // Returning false means onRebind is not requested for later binds.
        return false;
    }
}
