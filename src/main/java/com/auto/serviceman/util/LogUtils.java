package com.auto.serviceman.util;

/**
 * Static logging entry points that take a message string.
 */
public class LogUtils {

    public LogUtils() {
    }

    public static void logError(String text) {
    }

    public static void logDebug(String text) {
    }

}
