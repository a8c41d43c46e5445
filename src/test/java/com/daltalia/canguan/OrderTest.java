/*
 * Robolectric tests of the home-delivery order screen reached from the shop car. fillOrder puts
 * goods in the car, opens the order screen and waits for its loading view to hide. pick sets the
 * delivery window through the time dialog. The tests check the prefilled contact, the discount and
 * total derived from the window, the field and window checks that block payment, and the server's
 * refusals.
 */
package com.daltalia.canguan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;

import com.daltalia.canguan.view.LoginFragment;
import com.daltalia.canguan.view.MainFragment;
import com.daltalia.canguan.view.shopcar.FillOrderFragment;
import com.daltalia.canguan.view.shopcar.ShopCarHomeListFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** The home-delivery order (FillOrderFragment) from the shop car's btnOrder. */
public class OrderTest extends CarTestBase {

	/**
	 * The arguments are pairs of goods id and count, with 2 as the delivery method. The short idle
	 * after loading lets the screen finish binding its views.
	 */
	private FillOrderFragment fillOrder(String... tmeridNums) throws Exception {
		final FillOrderFragment fill = (FillOrderFragment) orderFromCar(2, tmeridNums);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return view(fill, R.id.progressContainer).getVisibility() == View.GONE;
			}
		});
		idleFor(20);
		return fill;
	}

	/** Picks a time of day in the dialog the begin or end time opens. */
	private void pick(FillOrderFragment fill, int timeId, String hhmm) {
		click(fill, timeId);
		// The dialog's content holds the number pickers. Each is set by finding the wanted text
		// among its displayed values.
		ViewGroup pickers = (ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		for (int i = 0; i < pickers.getChildCount(); i++) {
			if (pickers.getChildAt(i) instanceof NumberPicker) {
				NumberPicker p = (NumberPicker) pickers.getChildAt(i);
				List<String> values = Arrays.asList(p.getDisplayedValues());
				// The picker at child 0 takes the hour and later pickers take the minute. For
				// "13:30", substring(0, 2) gives "13" and substring(3, 5) gives "30".
				p.setValue(values.indexOf(hhmm.substring(i == 0 ? 0 : 3, i == 0 ? 2 : 5)));
			}
		}
		confirmDialog();
		idleFor(20);
	}

	private void mainShowsPage(int index) {
		MainFragment main = waitForTop(MainFragment.class);
		assertEquals(index, ((ViewPager) view(main, R.id.viewPager)).getCurrentItem());
	}

	@Test
	public void homeDeliveryOrderIsCreatedWithThePrefilledContact() throws Exception {
		open(true);
		FillOrderFragment fill = fillOrder("101", "5", "102", "2");
		assertEquals("王伟", text(fill, R.id.txtName));
		assertEquals("13800000001", text(fill, R.id.txtPhone));
		assertEquals("锦江区红星路二段66号", text(fill, R.id.txtAddress));
		// The default window is 07:00 to 08:00 at the normal 1.0 rate.
		assertEquals("07:00", text(fill, R.id.beginTime));
		assertEquals("08:00", text(fill, R.id.endTime));
		assertEquals("平时1.0倍", text(fill, R.id.discount));
		// The view's texts are passed as the failure message, so a missing text shows what the
		// screen did hold.
		assertTrue(texts(fill.getView()), hasTexts(fill.getView(), "青石桥鲜蔬行", "白菜", "x5", "土豆", "x2", "1.0倍", "7斤"));
		assertEquals("￥7.90", text(fill, R.id.txtPriceAll));

		click(fill, R.id.btnPay);
		waitForToast("下单成功");
		// A successful order moves main to page 3, and the newest order is at index 0.
		mainShowsPage(3);
		JSONObject order = orders(0).getJSONObject(0);
		assertEquals(2, order.getInt("deliverymethods"));
		assertEquals(0, order.getInt("state"));
		assertEquals("1.0", order.getString("discount"));
		assertTrue(order.getString("begintime"), order.getString("begintime").endsWith(" 07:00:00"));
		assertTrue(order.getString("endtime").endsWith(" 08:00:00"));
		assertEquals("7.90", order.getString("cusprice"));
		assertEquals("[]", car(2));
		ListView car = (ListView) view(shown(ShopCarHomeListFragment.class), R.id.listView);
		waitFor(() -> car.getChildCount() == 0);
	}

	@Test
	public void deliveryWindowSetsTheDiscountAndIsChecked() throws Exception {
		open(true);
		FillOrderFragment fill = fillOrder("102", "20");
		// Twenty items total 30.00. The 0.9 window later gives 30.00 × 0.9 = 27.00.
		assertEquals("￥30.00", text(fill, R.id.txtPriceAll));
		// A begin time of 13:00 is after the current 08:00 end, so the toast appears and the
		// discount is unchanged.
		pick(fill, R.id.beginTime, "13:00");
		assertEquals("起始时间超过结束时间", lastToast());
		assertEquals("平时1.0倍", text(fill, R.id.discount));
		pick(fill, R.id.endTime, "14:00");
		assertEquals("闲时0.9倍", text(fill, R.id.discount));
		assertEquals("￥27.00", text(fill, R.id.txtPriceAll));
		assertTrue(hasTexts(fill.getView(), "0.9倍"));

		// 13:00 to 15:00 is two hours, longer than the one-hour limit. Payment is then refused
		// with the same toast.
		pick(fill, R.id.endTime, "15:00");
		assertEquals("时间间隔超过1小时", lastToast());
		int before = orders(0).length();
		click(fill, R.id.btnPay);
		assertEquals("时间间隔超过1小时", lastToast());
		pick(fill, R.id.endTime, "13:00");
		assertEquals("时间不能相同", lastToast());
		click(fill, R.id.btnPay);
		assertEquals("时间不能相同", lastToast());
		idleFor(100);
		// Neither refused payment added an order.
		assertEquals(before, orders(0).length());

		pick(fill, R.id.beginTime, "15:30");
		pick(fill, R.id.endTime, "16:00");
		// 15:30 to 16:00 keeps 0.9, while windows reaching 16:30 or starting at 12:30 fall back to
		// 1.0.
		assertEquals("闲时0.9倍", text(fill, R.id.discount));
		pick(fill, R.id.endTime, "16:30");
		assertEquals("平时1.0倍", text(fill, R.id.discount));
		pick(fill, R.id.beginTime, "12:30");
		pick(fill, R.id.endTime, "13:30");
		assertEquals("平时1.0倍", text(fill, R.id.discount));

		pick(fill, R.id.beginTime, "13:00");
		pick(fill, R.id.endTime, "14:00");
		click(fill, R.id.btnPay);
		waitForToast("下单成功");
		JSONObject order = orders(0).getJSONObject(0);
		assertEquals("0.9", order.getString("discount"));
		assertTrue(order.getString("begintime").endsWith(" 13:00:00"));
		assertTrue(order.getString("endtime").endsWith(" 14:00:00"));
		assertEquals("27.00", order.getString("cusprice"));
	}

	@Test
	public void fieldChecksAndServerRefusals() throws Exception {
		open(true);
		FillOrderFragment fill = fillOrder("103", "295");
		int before = orders(0).length();
		type(fill, R.id.txtPhone, "");
		click(fill, R.id.btnPay);
		// Field checks show as errors on the EditText rather than as toasts, and they stop payment
		// before any order is made.
		assertEquals("手机号不能为空", ((EditText) view(fill, R.id.txtPhone)).getError().toString());
		type(fill, R.id.txtPhone, "1380000000");
		click(fill, R.id.btnPay);
		assertEquals("请输入正确的手机号", ((EditText) view(fill, R.id.txtPhone)).getError().toString());
		type(fill, R.id.txtPhone, "13912345678");
		type(fill, R.id.txtName, "");
		click(fill, R.id.btnPay);
		assertEquals("收货人不能为空", ((EditText) view(fill, R.id.txtName)).getError().toString());
		idleFor(100);
		assertEquals(before, orders(0).length());

		// another buyer takes one of the 295 tomatoes left: the server refuses and the shop car is shown again
		type(fill, R.id.txtName, "李四");
		// Takes one unit of goods 103 straight through the server, leaving fewer than the 295 this
		// order asks for.
		server("shopcar", "CreOrders", "ordertype", "1", "preferentialid", "-1",
				"orderjson", "[{\"storeid\":\"1\",\"merchance\":[{\"tmerid\":\"103\",\"nums\":1}]}]");
		click(fill, R.id.btnPay);
		waitForToast("西红柿库存不足");
		// On a stock refusal, main shows the shop car page, index 2.
		mainShowsPage(2);

		// the session ends elsewhere: the order screen sends the user to log in
		fill = fillOrder("101", "2");
		server("Toer", "login", "username", USER, "pwd", PASSWORD);
		click(fill, R.id.btnPay);
		waitForToast("登录已过期，请重新登录");
		waitForTop(LoginFragment.class);
	}
}
