// Stand-in for the Umeng update SDK's agent (the SDK and its update service are not served here).
// The latest version is the setting (Java system property) umeng.latest; the check compares it
// with the app's versionName and answers on the main thread: 0 when it is newer, else 1 (no
// update), also when the setting is unset. When it is newer the agent first shows its own update
// dialog, a plain AlertDialog naming the version whose two buttons only close it (nothing is
// downloaded).
package com.umeng.update;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

public class UmengUpdateAgent {

    private static final int STATUS_YES = 0;
    private static final int STATUS_NO = 1;

    private static UmengUpdateListener sListener;

    public static void setUpdateListener(UmengUpdateListener listener) {
        sListener = listener;
    }

    public static void forceUpdate(final Context context) {
        String current;
        try {
            current = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            current = null;
        }
        String latest = System.getProperty("umeng.latest");
        final boolean newer = latest != null && compare(latest, current) > 0;
        final UpdateResponse response = new UpdateResponse(newer, newer ? latest : current);
        final UmengUpdateListener listener = sListener;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (newer) {
                    new AlertDialog.Builder(context).setTitle("发现新版本").setMessage("最新版本：" + response.version)
                            .setPositiveButton("立即更新", null).setNegativeButton("以后再说", null).show();
                }
                if (listener != null) {
                    listener.onUpdateReturned(newer ? STATUS_YES : STATUS_NO, response);
                }
            }
        });
    }

    /** Compares dotted version names part by part as numbers. */
    private static int compare(String a, String b) {
        String[] pa = a.trim().split("\\.");
        String[] pb = b == null ? new String[0] : b.trim().split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int diff = number(pa, i) - number(pb, i);
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    private static int number(String[] parts, int i) {
        if (i >= parts.length) {
            return 0;
        }
        String digits = parts[i].replaceAll("\\D", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }
}
