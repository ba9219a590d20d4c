package de.selnelin.app.service;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import de.selnelin.app.util.Logger;

/**
 * Receives the scheduled download alarm and starts DownloadService under a wake lock.
 */
public class AlarmReceiverDownload extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.logInfo("Download alarm triggered");

        Intent serviceIntent = new Intent(context, DownloadService.class);
        // startWakefulService holds a wake lock that only completeWakefulIntent releases.
        startWakefulService(context, serviceIntent);
    }

}
