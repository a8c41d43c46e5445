/*
 * Runs an Alipay payment through the SDK's PayTask and turns the returned status into a toast; a
 * null data argument starts nothing.
 */
package com.daltalia.canguan.pay;

import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;
import com.daltalia.util.PayResult;
import com.daltalia.util.T;

public class AliPay extends BasePay {

	public AliPay(Fragment fragment) {
		super(fragment);
	}

	@Override
	public void pay(final int type, final Object data) {
		if (data != null) {
			Thread thread = new Thread(new Runnable() {

				@Override
				public void run() {
					PayTask alipay = new PayTask(getActivity());
					// The order data is turned into a string with + ""; the pay call blocks until
					// the SDK returns its result string, so it runs on its own thread.
					String result = alipay.pay(data + "");

					handleResult(type, result);
				}
			});
			thread.start();
		}
	}


	@Override
	public void handleResult(int type, String result) {
		PayResult payResult = new PayResult(result);
		String resultStatus = payResult.getResultStatus();
		// Status 9000 shows the success toast and 6001 the cancel toast; any other status is
		// reported as a failure.
		if (resultStatus.equals("9000"))
			T.showShort(getActivity(),  "支付成功");
		else if (TextUtils.equals(payResult.getResultStatus(), "6001"))
			T.showShort(getActivity(), "取消支付");
		else {
			T.showShort(getActivity(), "支付失败");
		}
	}
}
