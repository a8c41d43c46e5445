// Stand-in for the UnionPay payment plugin's entry (the plugin is not served by any registry).
// Both calls open the stand-in com.unionpay.uppay.PayActivity, which takes no payment and
// returns its result (extra "pay_result") to the calling activity's onActivityResult.
package com.unionpay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.unionpay.uppay.PayActivity;

public class UPPayAssistEx {

    /** Request code the result comes back under. */
    private static final int REQUEST_CODE = 10;

    public static void startPay(Context context, String spId, String sysProvider,
            String orderInfo, String mode) {
        Intent intent = payIntent(context, PayActivity.class, orderInfo, mode);
        if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, REQUEST_CODE);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    public static void startPayByJAR(Activity activity, Class<?> payActivity, String spId,
            String sysProvider, String tn, String mode) {
        activity.startActivityForResult(payIntent(activity, payActivity, tn, mode), REQUEST_CODE);
    }

    private static Intent payIntent(Context context, Class<?> payActivity, String tn, String mode) {
        Intent intent = new Intent(context, payActivity);
        intent.putExtra("tn", tn);
        intent.putExtra("mode", mode);
        return intent;
    }
}
