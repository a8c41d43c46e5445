/*
 * Robolectric tests of PayFactory against stubbed Alipay, UnionPay and Weixin SDKs. Static fields
 * on the stubs choose each payment's outcome, and @After resets them. The factory gives no payer
 * before a verified login. After that it picks the payer from the saved pay type. Results come
 * back either as toasts or as local broadcasts, which listen records per action.
 */
package com.daltalia.canguan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;

import com.alipay.sdk.app.PayTask;
import com.daltalia.App;
import com.daltalia.canguan.pay.AliPay;
import com.daltalia.canguan.pay.Pay;
import com.daltalia.canguan.pay.PayFactory;
import com.daltalia.canguan.view.MainFragment;
import com.daltalia.canguan.wxapi.WXPayEntryActivity;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.unionpay.uppay.PayActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

/** PayFactory.create(fragment).pay(type, data) by the user's pay type. Nothing in the app calls it yet. */
public class PayFactoryTest extends AccountTestBase {

	@After
	public void unpaid() {
		// Puts every stub back to a cancelled result, so one test's outcome does not carry into
		// the next.
		PayTask.sResultStatus = "6001";
		WXAPIFactory.sPayErrCode = -2;
		PayActivity.sPayResult = "cancel";
	}

	/**
	 * Keeps only the latest intent per action; a later broadcast with the same action replaces the
	 * earlier one.
	 */
	private final Map<String, Intent> mBroadcasts = new HashMap<String, Intent>();

	/** Keeps the payment results that the app broadcasts to itself. */
	private void listen() {
		IntentFilter filter = new IntentFilter("Action_UnionPay");
		filter.addAction("Action_WeixinPay");
		LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				mBroadcasts.put(intent.getAction(), intent);
			}
		}, filter);
	}

	/** The broadcast last sent with the action. */
	private Intent broadcast(String action) {
		// Runs pending work first, so that broadcasts sent so far have reached the receiver.
		settle();
		return mBroadcasts.get(action);
	}

	@Test
	public void alipayTellsTheUserHowThePaymentEnded() {
		start();
		Fragment screen = waitForTop(MainFragment.class);
		assertNull(PayFactory.create(screen));
		loginVerified();
		final Pay pay = PayFactory.create(screen);
		assertTrue(pay instanceof AliPay);
		// Each case pairs an Alipay result status with the toast the user sees.
		String[][] cases = {{"6001", "取消支付"}, {"9000", "支付成功"}, {"4000", "支付失败"}};
		for (final String[] c : cases) {
			ShadowToast.reset();
			PayTask.sResultStatus = c[0];
			pay.pay(Pay.SHOPCAR, "out_trade_no=1");
			waitFor(() -> c[1].equals(lastToast()));
		}
	}

	@Test
	public void unionPayAndWeixinHandTheOrderToTheirApps() {
		start();
		listen();
		loginVerified();
		Fragment screen = waitForTop(MainFragment.class);
		App.getInstance().getUserService().savePayType(Pay.UnionPay);
		PayFactory.create(screen).pay(Pay.ORDERLIST, "tn0001");
		// UnionPay starts its payment activity for a result, with the order number passed as the
		// tn extra.
		ShadowActivity.IntentForResult union = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(PayActivity.class.getName(), union.intent.getComponent().getClassName());
		assertEquals("tn0001", union.intent.getStringExtra("tn"));
		// The returned result is rebroadcast as Action_UnionPay, with pay_result inside a bundle
		// extra.
		shadowOf(activity).receiveResult(union.intent, Activity.RESULT_OK, new Intent().putExtra("pay_result", "success"));
		assertEquals("success", broadcast("Action_UnionPay").getBundleExtra("pay_result").getString("pay_result"));

		App.getInstance().getUserService().savePayType(Pay.WeiXin);
		PayFactory.create(screen).pay(Pay.ORDERDETAIL, "{\"appid\":\"wx01\",\"prepayid\":\"wx201\"}");
		Intent weixin = shadowOf(activity).getNextStartedActivity();
		assertEquals(WXPayEntryActivity.class.getName(), weixin.getComponent().getClassName());
		// Creating the entry activity with the started intent makes it broadcast the Weixin
		// response, carrying the stub's error code of -2 here.
		Robolectric.buildActivity(WXPayEntryActivity.class, weixin).create();
		assertEquals(-2, broadcast("Action_WeixinPay").getBundleExtra("pay_wx_data").getInt("_wxapi_baseresp_errcode"));
	}
}
