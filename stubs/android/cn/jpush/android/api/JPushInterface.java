// Stand-in for the JPush Android client (the client is not served by any registry; the served
// io.github.jpush artifact is the server-side REST SDK). No push service runs: setAlias only
// remembers the alias (an empty alias clears it) and answers the callback, on the main thread,
// with 0 (success).
package cn.jpush.android.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class JPushInterface {

    private static volatile String sAlias;

    public static void setAlias(Context context, final String alias, final TagAliasCallback callback) {
        sAlias = alias == null || alias.isEmpty() ? null : alias;
        if (callback == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.gotResult(0, alias, null);
            }
        });
    }

    /** The alias last set, null when none or cleared. */
    public static String getAlias() {
        return sAlias;
    }
}
