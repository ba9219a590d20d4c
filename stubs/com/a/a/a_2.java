/*
 * Stand-in for the crash reporter that the app calls under its shrunk name com.a.a.a_2
 * (util/Logger, UploadService, WalkBaseActivity). No crash reporting service is reachable here:
 * each report is written to android.util.Log instead.
 */
package com.a.a;

import android.util.Log;

public class a_2 {
    private static final String TAG = "CrashReport";

    public static void a(String message) {
        Log.e(TAG, String.valueOf(message));
    }

    public static void a(Throwable throwable) {
        Log.e(TAG, String.valueOf(throwable), throwable);
    }
}
