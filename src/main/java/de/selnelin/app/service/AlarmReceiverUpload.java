package de.selnelin.app.service;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import de.selnelin.app.util.Logger;

/**
 * Receives the scheduled upload alarm and passes the received intent to startWakefulService.
 */
public class AlarmReceiverUpload extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.logInfo("Upload alarm triggered");

        new Intent(context, UploadService.class);
        // startWakefulService holds a wake lock that only completeWakefulIntent releases.
        startWakefulService(context, intent);
    }

}
