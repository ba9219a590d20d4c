/*
 * Static logging helpers. When AppGlobals.debugEnabled is set, output goes to Logcat under the
 * package-name tag that init stores. Otherwise errors and exceptions are passed to com.a.a.a_2.a,
 * and the warning, info, debug and verbose calls do nothing. init must run before debug output, or
 * the tag is null.
 */
package de.selnelin.app.util;

import android.content.Context;
import android.util.Log;

import retrofit.RetrofitError;

public final class Logger {

    private static String tag;

    public static void init(Context context) {
        tag = context.getPackageName();
    }

    public static void logError(String s) {
        if (AppGlobals.debugEnabled)
            Log.e(tag, s);
        else
            com.a.a.a_2.a(s);
    }

    public static void logException(Throwable throwable) {
        // A null throwable always reaches the else branch, where isReportable rejects it, so
        // nothing is logged.
        if (AppGlobals.debugEnabled && throwable != null)
            Log.e(tag, throwable.getClass().getName(), throwable);
        else {
            if (isReportable(throwable))
                com.a.a.a_2.a(throwable);
        }
    }

    // Network failures from Retrofit are not reported
    private static boolean isReportable(Throwable throwable) {
        // Every other non-null throwable passes, including Retrofit HTTP and conversion errors.
        return throwable != null && !(throwable instanceof RetrofitError && ((RetrofitError)throwable).getKind() == RetrofitError.Kind.NETWORK);
    }

    public static void logExceptionWithMessage(String message, Throwable throwable) {
        if (AppGlobals.debugEnabled && throwable != null)
            Log.e(tag, message, throwable);
        else if (isReportable(throwable)) {
            // The message and the stack trace are joined into one string so both go out in a
            // single call.
            com.a.a.a_2.a(message + "\n" + getStackTraceText(throwable));
        }
    }

    public static void logWarning(Throwable throwable) {
        if (AppGlobals.debugEnabled && throwable != null)
            Log.w(tag, throwable.getClass().getName(), throwable);
    }

    public static void logInfo(String s) {
        if (AppGlobals.debugEnabled)
            Log.i(tag, s);
    }

    public static void logInfoException(Throwable throwable) {
        if (AppGlobals.debugEnabled && throwable != null)
            Log.i(tag, throwable.getClass().getName(), throwable);
    }

    public static void logDebug(String s) {
        if (AppGlobals.debugEnabled)
            Log.d(tag, s);
    }

    public static void logVerbose(String s) {
        if (AppGlobals.debugEnabled)
            Log.v(tag, s);
    }

    public static String getStackTraceText(Throwable throwable) {
        return Log.getStackTraceString(throwable);
    }

    public static void reportError(String s) {
        if (AppGlobals.debugEnabled)
            logError(s);
        else
            com.a.a.a_2.a(s);
    }

    /**
     * Java picks this overload for arguments typed as Exception. With debug off it skips
     * isReportable, so Retrofit NETWORK errors are still passed on. Casting to Throwable, as the
     * other callers do, selects the filtered version.
     */
    public static void logException(Exception ex) {
        if (AppGlobals.debugEnabled)
            logException((Throwable) ex);
        else
            com.a.a.a_2.a(ex);
    }
}
