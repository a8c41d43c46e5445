/*
 * Drives the shop car's order screen through each pay type and checks both the screen and the
 * server afterwards. Most tests build an order with orderFromCar, pick a coupon, tap pay and let
 * payScreenReturns play out the chosen pay screen. The static result fields on PayTask,
 * WXAPIFactory and PayActivity are set beforehand to decide what that screen reports.
 * cancelReleasesTheCoupon is the shared cancel path and returns the order id, which the WeChat and
 * UnionPay tests then pay from the orders list or the order details. waitForState polls the server
 * until that order reaches a given state.
 */
package com.daltalia.canguan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.daltalia.canguan.view.MainFragment;
import com.daltalia.canguan.view.shopcar.PayOrderFragment;
import com.daltalia.canguan.view.sign.SignDetailsFragment;
import com.daltalia.canguan.view.sign.SignInboundFragment;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.unionpay.uppay.PayActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/**
 * The self-pickup order paid by the user's pay type, and the payment result each pay screen reports
 * (the pay stand-ins answer unpaid unless a test sets them to paid).
 */
public class PayOrderTest extends CarTestBase {

	/** A self-pickup order of 8 jin of pork (￥108) on PayOrder, the ￥10-off-from-￥100 coupon picked. */
	private PayOrderFragment payOrderWithCoupon() throws Exception {
		// Cart type 1 matches the deliverymethods value of 1 that cancelReleasesTheCoupon reads
		// back from the server.
		final PayOrderFragment pay = (PayOrderFragment) orderFromCar(1, "104", "8");
		// The coupon row is not shown at once, so the price checks wait for it before tapping.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return view(pay, R.id.couponItem) != null;
			}
		});
		assertTrue(texts(pay.getView()), hasTexts(pay.getView(), "老张肉铺", "猪肉", "x8", "上门自提", "8斤", "1种"));
		assertEquals("￥108.00", text(pay, R.id.txtPriceAll));
		assertTrue(hasTexts(view(pay, R.id.couponItem), "10|", "100|"));
		tap(view(pay, R.id.couponItem));
		// ￥108.00 reaches the ￥100.00 threshold, so the ￥10 coupon gives 108 - 10 = ￥98.00.
		assertEquals("￥98.00", text(pay, R.id.txtPriceAll));
		return pay;
	}

	/** Pays, comes back unpaid: the cancel is reported, the coupon released and the orders tab shown. */
	private String cancelReleasesTheCoupon(int payType) throws Exception {
		PayOrderFragment pay = payOrderWithCoupon();
		// Kept so it can still be read after the screen has closed.
		TextView total = (TextView) view(pay, R.id.txtPriceAll);
		click(pay, R.id.btnPay);
		payScreenReturns(payType, pay);
		waitForToast("优惠券已退回");
		assertTrue(ShadowToast.showedToast("取消支付"));
		MainFragment main = waitForTop(MainFragment.class);
		total.setText(""); // the screen has gone: a coupon change no longer reaches it
		// If the closed screen still handled CouponChange, the emptied text would be rewritten and
		// the next assertion would fail.
		LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("CouponChange").putExtra("Result", true));
		idleFor(0);
		assertEquals("", total.getText().toString());
		// Index 3 of the main pager is where the cancel leaves the user.
		assertEquals(3, ((ViewPager) view(main, R.id.viewPager)).getCurrentItem());
		JSONObject order = orders(0).getJSONObject(0);
		assertEquals(1, order.getInt("deliverymethods"));
		assertEquals(0, order.getInt("state"));
		// cusprice keeps the pre-coupon ￥108.00, and the coupon with achieve 100.00 is back in the
		// account's list, so a cancelled order gives up its discount.
		assertEquals("108.00", order.getString("cusprice"));
		assertTrue(coupons("0").contains("\"achieve\":\"100.00\""));
		// The cart is emptied when the order is placed, even though the order stays unpaid.
		assertEquals("[]", car(1));
		return order.getString("orderid");
	}

	private void waitForState(final String orderid, final int state) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// optInt yields 0 for a missing state, so an order without one keeps the wait
				// going until it reaches the target.
				return order(orderid).optInt("state") == state;
			}
		});
	}

	@Test
	public void alipayCancelReportsAndReleasesTheCoupon() throws Exception {
		open(true);
		cancelReleasesTheCoupon(0);

		addToCar(1, "109", "1"); // 双楠果蔬批发's order comes first, under the threshold: the pork order holds the coupon
		final PayOrderFragment pay = (PayOrderFragment) orderFromCar(1, "104", "8");
		waitFor(() -> view(pay, R.id.couponItem) != null);
		// 108.00 + 1.10 = ￥109.10; the ￥10 taken off next comes from the pork order alone, since
		// the other store's ￥1.10 is under the threshold.
		assertEquals("￥109.10", text(pay, R.id.txtPriceAll));
		tap(view(pay, R.id.couponItem));
		assertEquals("￥99.10", text(pay, R.id.txtPriceAll));
		click(pay, R.id.btnPay);
		payScreenReturns(0, pay);
		// Only the coupon's return is awaited here, after the second unpaid attempt.
		waitFor(() -> coupons("0").contains("\"achieve\":\"100.00\""));
	}

	@Test
	public void couponIsTakenOffWhenTheStoreTotalJustReachesIt() throws Exception {
		open(true);
		final PayOrderFragment pay = (PayOrderFragment) orderFromCar(1, "109", "20", "110", "10");
		waitFor(() -> view(pay, R.id.couponItem) != null);
		assertEquals("￥50.00", text(pay, R.id.txtPriceAll));
		tap(view(pay, R.id.couponItem));
		// Goods 109 x20 and 110 x10 come to exactly ￥50.00, and the coupon still takes ￥5.00 off a
		// store total that only just reaches its threshold.
		assertEquals("￥45.00", text(pay, R.id.txtPriceAll));
	}

	@Test
	public void alipayPaidMovesTheOrderToPaid() throws Exception {
		open(true);
		// Set before paying so the Alipay screen reports paid instead of unpaid.
		PayTask.sResultStatus = "9000";
		PayOrderFragment pay = (PayOrderFragment) orderFromCar(1, "104", "2");
		click(pay, R.id.btnPay);
		payScreenReturns(0, pay);
		waitForToast("支付成功");
		waitForTop(MainFragment.class);
		// State 2 is what the server shows for this paid order; cancelReleasesTheCoupon sees state
		// 0 for a cancelled one.
		waitForState(orders(0).getJSONObject(0).getString("orderid"), 2);
	}

	@Test
	public void weChatCancelOnPayOrderThenPaidFromTheList() throws Exception {
		// The account's pay type is set on the server before open, so the order screen pays with
		// WeChat.
		serverPayType(1);
		open(true);
		String id = cancelReleasesTheCoupon(1);

		// Switched to paid only now, so the first attempt inside cancelReleasesTheCoupon still
		// cancels.
		WXAPIFactory.sPayErrCode = 0;
		final SignInboundFragment inbound = shown(SignInboundFragment.class);
		final ListView list = (ListView) view(inbound, R.id.listView);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return hasTexts(list, "确定付款");
			}
		});
		// Tapping the button inside the unpaid order's row starts paying again with the same pay
		// type.
		tap(withText(row(list, "确定付款"), "确定付款"));
		payScreenReturns(1, inbound);
		waitForState(id, 2);
		// The pay button leaves the list once the order is paid.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !hasTexts(list, "确定付款");
			}
		});
	}

	@Test
	public void unionPayCancelOnPayOrderThenPaidFromTheDetails() throws Exception {
		serverPayType(2);
		open(true);
		String id = cancelReleasesTheCoupon(2);

		// Switched to paid only after the cancel, as in the WeChat test.
		PayActivity.sPayResult = "success";
		final SignInboundFragment inbound = shown(SignInboundFragment.class);
		final ListView list = (ListView) view(inbound, R.id.listView);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return hasTexts(list, "确定付款");
			}
		});
		tap(row(list, "确定付款").findViewById(R.id.btnOrderDetail));
		final SignDetailsFragment details = waitForTop(SignDetailsFragment.class);
		// The confirm button's text is only read after the details finish loading.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return view(details, R.id.progressContainer).getVisibility() == View.GONE;
			}
		});
		assertEquals("付款", text(details, R.id.confirm_btn));
		click(details, R.id.confirm_btn);
		payScreenReturns(2, details);
		waitForState(id, 2);
		// After payment the details button changes from paying to confirming receipt.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "确认收货".equals(text(details, R.id.confirm_btn));
			}
		});
	}
}
