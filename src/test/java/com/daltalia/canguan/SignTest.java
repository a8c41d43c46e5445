/*
 * Robolectric tests of the orders tab, run against the backend named by the hannong.server system
 * property and its seeded account. The helpers open a page of the tab and poll until its list
 * shows given words, open an order's details and wait for them to load, or poll the server's copy
 * of an order until it reaches a state. front() puts a local HTTP proxy in front of that backend
 * by repointing the property, and it holds every request whose URI contains a given word while the
 * shared latch mHeld is shut. backBeforeAlipayAnswers() sets PayTask's static status and gate so
 * that the app is paused and resumed before the pay call returns.
 */
package com.daltalia.canguan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RatingBar;

import com.alipay.sdk.app.PayTask;
import com.daltalia.canguan.view.MainFragment;
import com.daltalia.canguan.view.order.OrderFragment;
import com.daltalia.canguan.view.shopcar.ShopCarSelfListFragment;
import com.daltalia.canguan.view.sign.SignDetailsFragment;
import com.daltalia.canguan.view.sign.SignEvaluationFragment;
import com.daltalia.canguan.view.sign.SignFragment;
import com.daltalia.canguan.view.sign.SignHistoryFragment;
import com.daltalia.canguan.view.sign.SignInboundFragment;
import com.daltalia.canguan.view.store.StoreGoodFragment;
import com.daltalia.view.ShowProductImgFragment;
import com.daltalia.view.custom.SwipeRefreshLayoutEx;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

/**
 * The orders tab (pending and history lists), the pending order actions, the order details and the
 * history actions. The seeded account holds a paid home-delivery order at 青石桥鲜蔬行 (pending) and a received
 * self-pickup order at 老张肉铺 (history).
 */
public class SignTest extends CarTestBase {

	/** The orders tab's list of a page (0 pending, 1 history) once it shows the given words. */
	private ListView ordersPage(int page, final String... words) {
		// The orders tab is the fourth page of the main screen (index 3); tab() hands back the
		// fragment that shows it.
		SignFragment sign = (SignFragment) tab(R.id.tabSign, 3);
		// Page 0 needs no tap because the pending list is shown when the tab opens; page 1 is
		// reached by tapping the history title in the page indicator.
		if (page == 1) {
			tap(withText(view(sign, R.id.signTabPageIndicator), "历史订单"));
		}
		Fragment list = page == 0 ? shown(SignInboundFragment.class) : shown(SignHistoryFragment.class);
		return waitForList((ListView) view(list, R.id.listView), words);
	}

	private ListView waitForList(final ListView list, final String... words) {
		// Polls until every word appears in the list, then settles, so taps that follow land on
		// rows that have finished binding.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return hasTexts(list, words);
			}
		});
		settle();
		return list;
	}

	private void waitForState(final String orderid, final int state) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// optInt gives 0 for a missing or unparsable state, so the poll keeps waiting
				// rather than failing while the order's record is incomplete.
				return order(orderid).optInt("state") == state;
			}
		});
	}

	private SignDetailsFragment details(ListView list, String footerWord) {
		// Finds the row that holds footerWord, whose button tells the order's kind (pay or confirm
		// receipt), and taps that row's details button.
		tap(row(list, footerWord).findViewById(R.id.btnOrderDetail));
		final SignDetailsFragment details = waitForTop(SignDetailsFragment.class);
		// The details screen hides its progress container once the order has loaded; callers read
		// its views only after this.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return view(details, R.id.progressContainer).getVisibility() == View.GONE;
			}
		});
		return details;
	}

	/** Shut while the front holds back the requests it is told of. */
	private volatile CountDownLatch mHeld = new CountDownLatch(0);

	/** The backend behind a front, as a slow network: requests naming a word wait while mHeld is shut. */
	private AutoCloseable front(final String... words) throws Exception {
		// Kept so requests can be forwarded to it and so the property can be restored on close.
		final String backend = System.getProperty("hannong.server");
		// Port 0 lets the system pick a free port, which is read back below.
		final HttpServer front = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// With a pooled executor, a held request does not block the others, so requests for words
		// that are not listed still get through.
		front.setExecutor(Executors.newCachedThreadPool());
		front.createContext("/", ex -> {
			// The field is read at each await, so a latch swapped in after the proxy started still
			// governs requests made later.
			for (String w : words) {
				try {
					if (ex.getRequestURI().toString().contains(w)) {
						mHeld.await();
					}
				} catch (InterruptedException e) {
					// The handler may only throw IOException, so an interrupt while held is passed
					// on wrapped.
					throw new IOException(e);
				}
			}
			// The full request URI, path and query, is replayed as a GET on the backend. Whatever
			// body comes back is answered with status 200, and the backend's own headers are not
			// passed on.
			InputStream in = new URL(backend + ex.getRequestURI()).openStream();
			byte[] body = in.readAllBytes();
			in.close();
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		front.start();
		// Requests the app makes from now on are aimed at the proxy's port.
		System.setProperty("hannong.server", "http://127.0.0.1:" + front.getAddress().getPort());
		// Closing opens the current latch first, so no handler stays blocked, then restores the
		// backend address and stops the server with up to one second's delay.
		return () -> {
			mHeld.countDown();
			System.setProperty("hannong.server", backend);
			front.stop(1);
		};
	}

	/** Taps a pay button; the user is back from Alipay before its pay call has answered on the screen's thread. */
	private void backBeforeAlipayAnswers(View pay, final View progress) {
		// A shut gate holds PayTask's pay call, and the status set here is what it will answer
		// with.
		PayTask.sResultStatus = "9000";
		PayTask.sGate = new CountDownLatch(1);
		try {
			tap(pay);
			// Pausing stands in for the user leaving for Alipay. The screen's progress must hide
			// while the activity is paused, before the gate opens, and only then is the activity
			// resumed and run for 100 ms.
			mController.pause();
			waitFor(() -> progress.getVisibility() == View.GONE);
			mController.resume();
			idleFor(100);
		} finally {
			// Opening the gate and then clearing it in finally keeps a failure here from leaving
			// later pay calls blocked.
			PayTask.sGate.countDown();
			PayTask.sGate = null;
		}
	}

	@Test
	public void ordersTabShowsPendingAndHistory() throws Exception {
		open(true);
		ListView pending = ordersPage(0, "青石桥鲜蔬行", "确定收货");
		SignFragment sign = (SignFragment) main().getFragments().get(3);
		// When logged in, the first layout (the orders) is shown and the second is hidden; the
		// guest test checks the reverse.
		assertEquals(View.VISIBLE, view(sign, R.id.storeCollectLayout1).getVisibility());
		assertEquals(View.GONE, view(sign, R.id.storeCollectLayout2).getVisibility());
		// The list's texts serve as the failure message, so a mismatch shows what was drawn. The
		// values are the pending order's window, rate, kinds, weight and total.
		assertTrue(texts(pending), hasTexts(pending, "08:00-10:00", "0.9倍", "2种", "15斤", "￥17.07"));
		// Each page lists only its own orders, so the received order must not appear among the
		// pending ones.
		assertFalse(hasTexts(pending, "老张肉铺"));

		ListView history = ordersPage(1, "老张肉铺", "再次购买", "评价");
		assertTrue(texts(history), hasTexts(history, "￥67.50", "5斤"));
		assertFalse(hasTexts(history, "青石桥鲜蔬行"));
	}

	@Test
	public void pendingListRefreshesAndLoadsMore() throws Exception {
		open(true);
		ordersPage(0, "青石桥鲜蔬行");
		final SignInboundFragment inbound = shown(SignInboundFragment.class);
		// Together with the seeded pending order, this makes 12 pending orders. The counts below
		// expect three adapter items per order: the first page brings 10 orders (30 items), and
		// loading more brings all 12 (36).
		for (int i = 0; i < 11; i++) {
			createSelfOrder("104", 1);
		}
		// The orders were made on the server, so the list only learns of them through a refresh.
		inbound.onRefresh(); // pulled down
		final ListView list = (ListView) view(inbound, R.id.listView);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return inbound.getAdapter().getCount() == 3 * 10;
			}
		});
		// Selects the last order row, not counting footers, so the list sits at its end.
		list.setSelection(list.getCount() - 1 - list.getFooterViewsCount()); // scrolled to the last order
		idleFor(20);
		((SwipeRefreshLayoutEx) view(inbound, R.id.swipe_refresh)).onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return inbound.getAdapter().getCount() == 3 * 12;
			}
		});
	}

	@Test
	public void guestIsAskedToLogInForOrders() {
		open(false);
		SignFragment sign = (SignFragment) tab(R.id.tabSign, 3);
		// A guest gets the second layout (the log-in prompt) in place of the orders.
		assertEquals(View.GONE, view(sign, R.id.storeCollectLayout1).getVisibility());
		assertEquals(View.VISIBLE, view(sign, R.id.storeCollectLayout2).getVisibility());

		tab(R.id.tabHome, 0);
		// The home screen's order entry opens OrderFragment, which shows the same guest prompt.
		click(main().getFragments().get(0), R.id.myOrder);
		OrderFragment orders = waitForTop(OrderFragment.class);
		assertEquals(View.GONE, view(orders, R.id.storeCollectLayout1).getVisibility());
		assertEquals(View.VISIBLE, view(orders, R.id.storeCollectLayout2).getVisibility());
		// Logging in from that prompt must bring the same SignFragment instance, still held here,
		// round to the logged-in layout without reopening the tab.
		click(orders, R.id.gotologin);
		loginOnScreen(USER, PASSWORD);
		waitForTop(MainFragment.class);
		ordersPage(0, "青石桥鲜蔬行", "确定收货");
		assertEquals(View.VISIBLE, view(sign, R.id.storeCollectLayout1).getVisibility());
		assertEquals(View.GONE, view(sign, R.id.storeCollectLayout2).getVisibility());
	}

	@Test
	public void payFromTheListWithACouponThenConfirmReceiptAndOpenTheStore() throws Exception {
		open(true);
		// A new order at store 104 with quantity 8. It is still unpaid, so its row carries the pay
		// button.
		String id = createSelfOrder("104", 8);
		final ListView list = ordersPage(0, "老张肉铺", "确定付款");
		final SignInboundFragment inbound = shown(SignInboundFragment.class);
		// The coupons load separately from the orders, so the test waits for the coupon row before
		// tapping it.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return view(inbound, R.id.couponItem) != null;
			}
		});
		tap(view(inbound, R.id.couponItem)); // ￥10 off from ￥100
		inbound.onRefresh(); // pulled down: the coupons are shown anew, the chosen one still checked, let go on a tap
		settle();
		assertTrue(((CheckBox) view(inbound, R.id.cbSelect)).isChecked());
		// Each tap toggles the coupon, so this pair unchecks it and then checks it again before
		// paying.
		tap(view(inbound, R.id.couponItem));
		assertFalse(((CheckBox) view(inbound, R.id.cbSelect)).isChecked());
		tap(view(inbound, R.id.couponItem));
		PayTask.sResultStatus = "9000";
		PayTask.sGate = new CountDownLatch(1); // Alipay answers once the app has left for it
		try {
			tap(withText(row(list, "确定付款"), "确定付款"));
			payScreenReturns(0, inbound);
		} finally {
			// Only the gate is cleared here. Opening it is left to the pay screen's return.
			PayTask.sGate = null;
		}
		// State 2 is what the order reaches once paid. The charged price and the coupon record
		// then show that the coupon was applied and used.
		waitForState(id, 2);
		assertEquals("98.00", order(id).getString("cusprice"));
		assertTrue(coupons("1").contains("\"achieve\":\"100.00\""));

		waitForList(list, "老张肉铺", "￥98.00");
		// The receipt button is looked up in the row showing the new price, so it belongs to the
		// order just paid. Once the order reaches state 4 it leaves the pending list.
		View received = withText(row(list, "￥98.00"), "确定收货");
		tap(received);
		waitForState(id, 4);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !hasTexts(list, "老张肉铺");
			}
		});

		// the next order paid from the list goes without the used coupon, and Alipay answers after the app is back
		String next = createSelfOrder("104", 2);
		// Like the earlier orders, this one was created on the server, so the list is refreshed to
		// show it.
		inbound.onRefresh();
		waitForList(list, "确定付款");
		backBeforeAlipayAnswers(withText(row(list, "确定付款"), "确定付款"), view(inbound, R.id.progressContainer));
		waitForState(next, 2);

		// Tapping the row itself, not one of its buttons, opens that store's goods, named in the
		// fragment's arguments.
		tap(row(list, "青石桥鲜蔬行"));
		assertEquals("青石桥鲜蔬行", waitForTop(StoreGoodFragment.class).getArguments().getString("storename"));
	}

	@Test
	public void orderDetailsShowGoodsContactAndConfirmReceipt() throws Exception {
		open(true);
		final ListView pending = ordersPage(0, "青石桥鲜蔬行", "确定收货");
		// The id is taken from the server's pending list so the state can be polled after the UI
		// acts.
		String id = orders(0).getJSONObject(0).getString("orderid");
		SignDetailsFragment details = details(pending, "确定收货");
		// The details list each good with its count, then the same totals, window and rate as the
		// list row.
		assertTrue(texts(details.getView()), hasTexts(details.getView(), "白菜", "x10", "西红柿", "x5", "2种", "15斤",
				"￥17.07", "08:00-10:00", "0.9倍"));
		assertEquals("确认收货", text(details, R.id.confirm_btn));

		click(details, R.id.phone);
		// The phone button opens an alert dialog with the store's contact details; its call entry
		// starts an ACTION_CALL intent to the store's number.
		View info = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		assertTrue(texts(info), hasTexts(info, "青石桥鲜蔬行", "李明", "13900000011", "青石桥市场A区12号"));
		tap(info.findViewById(R.id.txtCallPhone));
		Intent call = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:13900000011", call.getDataString());
		tap(info.findViewById(R.id.txtInformationCancel));

		// Tapping the picture opens the image viewer. Popping the back stack must return to the
		// same details screen.
		click(details, R.id.image);
		waitForTop(ShowProductImgFragment.class);
		fm().popBackStack();
		waitForTop(SignDetailsFragment.class);

		// Confirming receipt moves the order to state 4 and returns to the main screen. The
		// pending list that was kept must then drop the order.
		click(details, R.id.confirm_btn);
		waitForState(id, 4);
		waitForTop(MainFragment.class);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !hasTexts(pending, "青石桥鲜蔬行");
			}
		});
	}

	@Test
	public void payFromTheDetailsWhenTheAppIsBackBeforeAlipayAnswers() throws Exception {
		open(true);
		String id = createSelfOrder("104", 2);
		SignDetailsFragment details = details(ordersPage(0, "老张肉铺", "确定付款"), "确定付款");
		// Here the details screen's confirm button takes the place of the list's pay button; the
		// order must still reach state 2.
		backBeforeAlipayAnswers(view(details, R.id.confirm_btn), view(details, R.id.progressContainer));
		waitForState(id, 2);
	}

	@Test
	public void historyActionsBeforeTheServerAnswers() throws Exception {
		open(true);
		ListView history = ordersPage(1, "老张肉铺", "再次购买");
		// Requests for store info and for adding to the car go through the proxy.
		// try-with-resources closes it, which opens any held latch and restores the backend
		// address.
		try (AutoCloseable f = front("getStoreInfo", "AddToCar")) {
			// While this latch is shut, the store info the details ask for is held.
			mHeld = new CountDownLatch(1);
			SignDetailsFragment details = details(history, "再次购买");
			click(details, R.id.phone); // the store's contact has not come yet
			// With the store info held back, the phone button opens no dialog.
			assertNull(ShadowAlertDialog.getLatestAlertDialog());
			click(details, R.id.evaluation_btn);
			final SignEvaluationFragment eval = waitForTop(SignEvaluationFragment.class);
			// Releasing the store info lets the evaluation screen fill in the store name.
			mHeld.countDown();
			waitFor(() -> "老张肉铺".equals(text(eval, R.id.txt_evaluation_name)));
			fm().popBackStack();

			// A fresh shut latch now holds the add-to-car requests.
			mHeld = new CountDownLatch(1);
			click(waitForTop(SignDetailsFragment.class), R.id.buy_btn);
			// The details' progress view is kept so it can be checked after the screen has been
			// popped.
			final View leftDetails = view(details, R.id.progressContainer);
			fm().popBackStack(); // the user leaves the details, then the app, before the car answers
			waitForTop(MainFragment.class);
			tap(withText(row(history, "再次购买"), "再次购买"));
			final View leftHistory = view(shown(SignHistoryFragment.class), R.id.progressContainer);
			// The activity is torn down while both add-to-car requests are still held.
			mController.pause().stop().destroy();
			mHeld.countDown();
			// Both progress views must still hide when the answers come after their screens are
			// gone. Both adds reach the server: two re-buys of 5 each make 10.
			waitFor(() -> leftDetails.getVisibility() == View.GONE && leftHistory.getVisibility() == View.GONE);
			assertTrue(car(1), car(1).contains("\"nums\":10"));
		}
	}

	@Test
	public void buyAgainFromTheDetailsAndTheHistory() throws Exception {
		open(true);
		ListView history = ordersPage(1, "老张肉铺", "再次购买");
		details(history, "再次购买");
		// top() is the details screen opened just above.
		click(top(), R.id.buy_btn);
		waitForToast("已加入购物车");
		MainFragment main = waitForTop(MainFragment.class);
		// After adding, the main screen shows its car page, index 2 of the pager.
		assertEquals(2, ((ViewPager) view(main, R.id.viewPager)).getCurrentItem());
		ShopCarSelfListFragment self = carList(ShopCarSelfListFragment.class);
		assertTrue(hasTexts(view(self, R.id.listView), "老张肉铺", "猪肉", "5"));
		assertTrue(car(1), car(1).contains("\"tmerid\":\"104\"") && car(1).contains("\"nums\":5"));

		history = ordersPage(1, "老张肉铺", "再次购买");
		// Clears the first toast so that the wait below only passes on a toast raised by the
		// second re-buy.
		ShadowToast.reset();
		tap(withText(row(history, "再次购买"), "再次购买"));
		waitForToast("已加入购物车");
		assertEquals(2, ((ViewPager) view(main, R.id.viewPager)).getCurrentItem());
		// The second re-buy adds another 5 to the same line, 5 + 5 = 10, and the car read with 2
		// stays empty.
		assertTrue(car(1), car(1).contains("\"nums\":10"));
		assertEquals("[]", car(2));
	}

	@Test
	public void evaluateFromTheHistory() throws Exception {
		open(true);
		final ListView history = ordersPage(1, "老张肉铺", "评价");
		// The first history order's id, polled later for state 5.
		String id = orders(1).getJSONObject(0).getString("orderid");
		// The evaluate button is found in the row that also holds the buy-again button.
		tap(withText(row(history, "再次购买"), "评价"));
		final SignEvaluationFragment eval = waitForTop(SignEvaluationFragment.class);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "老张肉铺".equals(text(eval, R.id.txt_evaluation_name));
			}
		});
		assertEquals("上门自提", text(eval, R.id.txt_evaluation_type));
		// Submitting checks the star rating first and the comment second, each with its own toast;
		// only when both are given does it go through.
		click(eval, R.id.btn_evaluation);
		assertEquals("请评价星级", lastToast());
		((RatingBar) view(eval, R.id.rb_big_star)).setRating(4);
		click(eval, R.id.btn_evaluation);
		assertEquals("请输入评论内容", lastToast());
		type(eval, R.id.edi_evaluation, "猪肉很新鲜");
		click(eval, R.id.btn_evaluation);
		waitForToast("评价成功");
		// State 5 is the order's state once evaluated.
		waitForState(id, 5);
		waitForTop(MainFragment.class);
	}
}
