/*
 * Stand-in for Google Cloud Messaging in Google Play services. register() answers with a
 * registration id made from the sender ids; a message reaches the app as the broadcast its
 * receiver takes (com.google.android.c2dm.intent.RECEIVE), sent by deliverMessage.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.IOException;

public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
    private static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context.getApplicationContext());
    }

    public String register(String... senderIds) throws IOException {
        return "gcm:" + context.getPackageName() + ":" + TextUtils.join(",", senderIds);
    }

    /** The type of a received message: its message_type extra, or a plain message. */
    public String getMessageType(Intent intent) {
        if (!RECEIVE.equals(intent.getAction())) {
            return null;
        }
        String type = intent.getStringExtra("message_type");
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }

    /** The push server's side: sends the message with the given data to the app of the context. */
    public static void deliverMessage(Context context, Bundle data) {
        context.sendBroadcast(new Intent(RECEIVE).setPackage(context.getPackageName()).putExtras(data));
    }
}
