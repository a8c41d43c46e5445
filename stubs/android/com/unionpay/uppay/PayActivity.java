// Stand-in for the UnionPay payment plugin's screen (the plugin is not served by any registry).
// It takes no payment: it finishes at once with the extra "pay_result" = sPayResult, "cancel"
// unless a test sets it, e.g. PayActivity.sPayResult = "success" (or "fail").
package com.unionpay.uppay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PayActivity extends Activity {

    /** Result the payment answers; only tests change it. */
    public static volatile String sPayResult = "cancel";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent data = new Intent();
        data.putExtra("pay_result", sPayResult);
        setResult(RESULT_OK, data);
        finish();
    }
}
