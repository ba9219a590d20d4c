/*
 * Shared static state: two id sets, the base URL that image paths are appended to, a threshold,
 * and the debug switch that Logger reads.
 */
package de.selnelin.app.util;

import java.util.HashSet;
import java.util.Set;

public class AppGlobals {
    public static final Set<Long> pendingIds = new HashSet<>();
    public static final Set<Long> doneIds = new HashSet<>();
    public static String baseUrl;
    public static float thresholdMeters = 20.0f;
    public static boolean debugEnabled = false;
}
