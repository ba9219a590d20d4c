/*
 * Runs on boot completion: it records in shared preferences whether the device has no network
 * connection, then schedules the upload and download alarms. The stored flag is the same one
 * NetworkChangeReceiver reads. When a connection appears while the flag is true, that receiver
 * clears it and starts the upload and download services.
 */
package de.selnelin.app.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.selnelin.app.model.Persistence;
import de.selnelin.app.util.AppUtils;
import de.selnelin.app.util.Logger;
import de.selnelin.app.util.NetworkUtils;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Other broadcasts delivered to this receiver are ignored. Without this check, boot work
        // would rerun on every delivery.
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            Logger.logInfo("Performing device boot tasks");

            //check if internet connection is available
            if (NetworkUtils.getConnectionType(context) == 0) {
                Logger.logInfo("Boot: the device is NOT connected to the net. Storing status in preferences");
                Persistence.getSharedPreferences().edit().putBoolean("flag that indicates if the devices has lost the internet connectivity", true).apply();
            } else {
                Persistence.getSharedPreferences().edit().putBoolean("flag that indicates if the devices has lost the internet connectivity", false).apply();
                Logger.logInfo ("Boot: the device is connected to the net. Storing status in preferences");
            }

            // Both alarms are scheduled in either branch, so sync is set up whether or not the
            // device is online at boot.
            AppUtils.scheduleUploadAlarm(context);
            AppUtils.scheduleDownloadAlarm(context);
        }
    }

}
