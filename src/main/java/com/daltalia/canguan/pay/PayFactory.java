/*
 * Picks the payment channel from the current user's stored pay type and builds it around the given
 * fragment.
 */
package com.daltalia.canguan.pay;

import android.support.v4.app.Fragment;

import com.daltalia.App;
import com.daltalia.model.User;

public abstract class PayFactory {

	public static Pay create(Fragment fragment) {
		BasePay pay = null;
		
		User user = App.getInstance().getUserService().getCurrentUser();
		
		// With no logged-in user the method returns null, so callers must check; an unknown pay
		// type falls back to Alipay.
		if (user != null) {
			switch (user.mPayType) {
			case Pay.AliPay:
				pay = new AliPay(fragment);
				break;
			case Pay.WeiXin:
				pay = new WeiXinPay(fragment);
				break;
			case Pay.UnionPay:
				pay = new UnionPay(fragment);
				break;
			default:
				pay = new AliPay(fragment);
				break;
			}
		}

		return pay;
	}
}
