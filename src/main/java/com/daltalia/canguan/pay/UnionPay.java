/*
 * Hands the order data, as a string, to the UnionPay assistant with mode "00"; handleResult does
 * nothing here.
 */
package com.daltalia.canguan.pay;

import android.support.v4.app.Fragment;

import com.unionpay.UPPayAssistEx;

public class UnionPay extends BasePay {

	public UnionPay(Fragment fragment) {
		super(fragment);
	}

	@Override
	public void pay(int type, Object data) {
		System.err.println("union pay");
		String mode = "00";

		UPPayAssistEx.startPay(getActivity(), null, null, data + "", mode);
	}

	@Override
	public void handleResult(int type, String result) {
	}
}
