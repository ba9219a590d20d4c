/*
 * Stand-in for the Facebook SDK's AppEventsLogger. No analytics service is reachable here: each
 * activation and deactivation is written to android.util.Log.
 */
package com.facebook.appevents;

import android.content.Context;
import android.util.Log;

public class AppEventsLogger {
    private static final String TAG = "AppEventsLogger";

    public static void activateApp(Context context) {
        Log.d(TAG, "activate " + context.getClass().getName());
    }

    public static void deactivateApp(Context context) {
        Log.d(TAG, "deactivate " + context.getClass().getName());
    }
}
