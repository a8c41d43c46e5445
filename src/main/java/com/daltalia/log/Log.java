/*
 * Sends errors to android.util.Log at error level with the throwable's message and stack trace.
 */
package com.daltalia.log;

/**
 * Writes errors to the Android log.
 */
public class Log {
    private static final String TAG = "canguan";

    public static void e(String tag, Throwable e) {
        // A null or empty tag falls back to "canguan"; a null message is logged as the text
        // "null".
        android.util.Log.e(tag == null || tag.length() == 0 ? TAG : tag, String.valueOf(e.getMessage()), e);
    }

    public static void error(Throwable e) {
        e(TAG, e);
    }
}
