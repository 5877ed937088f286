/*
 * Writes debug-level messages to Logcat under the single tag "mojiewang".
 */
package com.dranerix.mojiewang.util;

import android.util.Log;

public final class LogUtil {
    private static final String TAG = "mojiewang";

    private LogUtil() {
    }

    public static void log(String msg) {
        Log.d(TAG, msg);
    }
}
