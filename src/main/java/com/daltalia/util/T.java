package com.daltalia.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.daltalia.App;

/**
 * Toasts. Callers may be on any thread, so the toast is posted to the main looper.
 */
public class T {
    public static void showShort(Context context, String msg) {
        show(context, msg, Toast.LENGTH_SHORT);
    }

    public static void showLong(Context context, String msg) {
        show(context, msg, Toast.LENGTH_LONG);
    }

    public static void showLong(Context context, int resId) {
        show(context, getContext(context).getString(resId), Toast.LENGTH_LONG);
    }

    private static void show(Context context, final String msg, final int duration) {
        final Context c = getContext(context);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(c, msg, duration).show();
            }
        });
    }

    /** The screen's context, or the application's when the screen has gone. */
    private static Context getContext(Context context) {
        return context != null ? context.getApplicationContext() : App.getInstance().getContext();
    }
}
