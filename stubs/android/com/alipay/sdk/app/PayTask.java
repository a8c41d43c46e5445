// Stand-in for the Alipay client SDK's PayTask (the SDK is not served by any registry).
// It takes no payment: pay() answers with the result status held in sResultStatus, "6001"
// (cancelled by the user) unless a test sets it, e.g. PayTask.sResultStatus = "9000".
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

    /** Result status pay() answers; only tests change it. */
    public static volatile String sResultStatus = "6001";

    /** While a test holds it shut, pay() waits, as the real call waits for the user in Alipay. */
    public static volatile java.util.concurrent.CountDownLatch sGate;

    private Activity mActivity;

    public PayTask(Activity activity) {
        mActivity = activity;
    }

    /** Answers in the form resultStatus={..};memo={..};result={..}. */
    public String pay(String orderInfo) {
        try {
            if (sGate != null) {
                sGate.await();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        String status = sResultStatus;
        String memo;
        String result = "";
        if ("9000".equals(status)) {
            memo = "";
            result = orderInfo;
        } else if ("6001".equals(status)) {
            memo = "用户中途取消";
        } else {
            memo = "支付失败";
        }
        return "resultStatus={" + status + "};memo={" + memo + "};result={" + result + "}";
    }
}
