/*
 * Stand-in for the GCM client of Google Play services, which no registry here serves. It is a
 * plain stand-in for the push service: register hands out one registration id per app process,
 * and getMessageType reads the "message_type" extra of a received push intent, a missing one
 * meaning a regular message.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import java.io.IOException;
import java.security.SecureRandom;

public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    private static GoogleCloudMessaging sInstance;
    private static String sRegistrationId;

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleCloudMessaging();
        }
        return sInstance;
    }

    public synchronized String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IOException("MISSING_SENDER");
        }
        if (sRegistrationId == null) {
            byte[] id = new byte[24];
            new SecureRandom().nextBytes(id);
            sRegistrationId = Base64.encodeToString(id, Base64.NO_WRAP | Base64.URL_SAFE);
        }
        return sRegistrationId;
    }

    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type == null ? MESSAGE_TYPE_MESSAGE : type;
    }
}
