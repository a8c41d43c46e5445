package com.daltalia.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

public class AppUtil {

    /** The device id, or defaultValue when the device gives none (or the app may not read it). */
    public static String getImei(Context context, String defaultValue) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String imei = tm.getDeviceId();
            return imei == null ? defaultValue : imei;
        } catch (SecurityException e) {
            return defaultValue;
        }
    }

    /** The app's version name. */
    public static String GetVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
