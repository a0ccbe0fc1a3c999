/*
 * Sends messages and throwables to Android debug logging; isEnabled is constantly true, so every
 * call logs.
 */
package com.valnetia.roamreaderunifiedapi.utils;

import android.util.Log;

public final class LogUtils {

    private LogUtils() {
    }

    public static boolean isEnabled() {
        return true;
    }

    public static void write(String tag, String message) {
        if (isEnabled()) {
            // String.valueOf turns a null message into the text "null" rather than handing null to
            // Log.
            Log.d(tag, String.valueOf(message));
        }
    }

    public static void write(String tag, Throwable throwable) {
        if (isEnabled()) {
            Log.d(tag, String.valueOf(throwable), throwable);
        }
    }
}
