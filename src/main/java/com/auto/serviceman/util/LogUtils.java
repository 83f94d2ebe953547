/*
 * Static wrappers that send error and debug messages to the Android log under one shared tag.
 */
package com.auto.serviceman.util;

import android.util.Log;

public class LogUtils {

    private static final String TAG = "serviceman";

    public LogUtils() {
    }

    public static void logError(String text) {
        Log.e(TAG, text);
    }

    public static void logDebug(String text) {
        Log.d(TAG, text);
    }

}
