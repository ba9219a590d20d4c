package de.selnelin.app;

import android.app.Application;
import android.content.Context;

import de.selnelin.app.model.Persistence;
import de.selnelin.app.retrofit.ApiCallback;
import de.selnelin.app.util.AppGlobals;
import de.selnelin.app.util.AppUtils;
import de.selnelin.app.util.Logger;

/**
 * The application: holds the one static Context the app reads as App.context and does the
 * start-up every screen, service and receiver relies on.
 */
public class App extends Application {

    /**
     * The application context, set first in onCreate.
     */
    public static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        Logger.init(this);
        // The server address is a setting, so it is known before any request or image URL is built.
        AppGlobals.baseUrl = getString(R.string.server_url);
        Persistence.init(this);
        ApiCallback.initResources(this);
        // The same schedules BootReceiver sets after a reboot, so syncing starts on the first run.
        AppUtils.scheduleUploadAlarm(this);
        AppUtils.scheduleDownloadAlarm(this);
    }
}
