/*
 * Handles each GCM intent on the IntentService worker thread and sorts it by message type.
 * Send-error, deleted and unknown types are only logged. A regular message has its "message" extra
 * passed to the WfcConnectivityManager singleton. Every path ends by releasing the wake lock held
 * by the broadcast receiver that started the service.
 */
package com.lge.wfcconnectivity;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.lge.wfcsupport.CommonConfig;

/**
 ** this class is IntentService for GCM.
 **/
public class GcmIntentService extends IntentService {
    private String LOGKEY = "[GcmIntentService.java]";
    
    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        WfcLog.e("");
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        // An intent with null or empty extras skips all sorting but still reaches the wake-lock
        // release at the end.
        if (extras != null && !extras.isEmpty()) {
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                WfcLog.e("Send error : " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                WfcLog.e("Deleted messages on server : " + extras.toString());
            // If it's a regular GCM message, do some work.
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                // The full extras are logged only when CommonConfig.sDEBUG is set. Other types are
                // logged at all times.
                if ( CommonConfig.sDEBUG ) WfcLog.e("Received : " + extras.toString());
                
                WfcConnectivityManager mgrWfcCon = WfcConnectivityManager.getInstance();
                // When no manager instance exists, the payload is dropped without any log.
                if( mgrWfcCon != null ) {
                    // Only the "message" extra is forwarded, and getString returns null if it is
                    // absent, so the manager must accept a null payload.
                    mgrWfcCon.ProcessGcmReceived(extras.getString("message"));
                }
            }else{
                if ( CommonConfig.sDEBUG ) WfcLog.e("Received (unknown type) : " + extras.toString());
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }
}
