package de.selnelin.app.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import de.selnelin.app.model.Persistence;
import de.selnelin.app.util.Logger;
import de.selnelin.app.util.NetworkUtils;

/**
 * Starts upload and download when the connection returns after a loss recorded here or by
 * BootReceiver.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {

        // Status 0 means offline, as in BootReceiver.
        final int status = NetworkUtils.getConnectionType(context);
        Logger.logDebug ("Network Status changed");

        //exclude boot event type
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            //network is available
            if (status != 0) {
                //the internal flag that indicates if the devices has lost the connectivity is set so we store that now it's connected again
                if (Persistence.getSharedPreferences().getBoolean("flag that indicates if the devices has lost the internet connectivity", false)) {
                    // Clearing the flag first means further broadcasts while online do not post
                    // the syncs again.
                    Persistence.getSharedPreferences().edit().putBoolean("flag that indicates if the devices has lost the internet connectivity", false).apply();
                    // The Handler uses the looper of the receiving thread, where onReceive runs.
                    Handler handler = new Handler();
                    // Upload starts after 10 s and download after 20 s, so upload is started
                    // first.
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            Intent serviceIntent = new Intent(context, UploadService.class);
                            // Start the service
                            context.startService(serviceIntent);
                        }
                    }, 10000);
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            Intent serviceIntent = new Intent(context, DownloadService.class);
                            // Start the service
                            context.startService(serviceIntent);
                        }
                    }, 20000);
                }

            } else {
                //store the internal flag that indicates if the devices has lost the connectivity
                Persistence.getSharedPreferences().edit().putBoolean("flag that indicates if the devices has lost the internet connectivity", true).apply();
            }
        }

    }

}
