/*
 * Handler that runs on the AppContext background looper. It logs each message's what and arg1 and
 * then hands the message to the WfcConnectivityManager singleton, so the manager's message
 * handling runs on that thread rather than the sender's.
 */
package com.lge.wfcconnectivity;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class WfcConnectivityHandler extends Handler {

    private Handler mHandler;
    private Context mContext;

    public WfcConnectivityHandler(Looper looper, Context context) {
        super(looper);
        WfcLog.init();
        mHandler = this;
        mContext = context;
    }

    //reception handleMessage when receiving message
    //if msgWhat have message, perform process.
    @Override
    public void handleMessage(Message msg) {
        int status = msg.arg1;

        WfcLog.i("msg : " + msg.what + ", status : " + status);
        
        WfcConnectivityManager mgrWfcCon = WfcConnectivityManager.getInstance();
        // A message that arrives while no manager instance exists is logged and then dropped.
        if(mgrWfcCon != null)
        mgrWfcCon.handleMessage(msg);        
    }
}
