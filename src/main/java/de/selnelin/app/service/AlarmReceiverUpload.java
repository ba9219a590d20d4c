package de.selnelin.app.service;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import de.selnelin.app.util.Logger;

/**
 * Receives the scheduled upload alarm and starts UploadService under a wake lock.
 */
public class AlarmReceiverUpload extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.logInfo("Upload alarm triggered");

        Intent serviceIntent = new Intent(context, UploadService.class);
        // startWakefulService holds a wake lock that only completeWakefulIntent releases.
        startWakefulService(context, serviceIntent);
    }

}
