/*
 * Covers the shop car tab with its home delivery list (cart type 2) and self-pickup list (cart
 * type 1): select all with the totals, changing a quantity, deleting by long press, switching
 * lists and opening a store. Other tests check the order button's rules, the guest redirect to
 * login and a home order's cents and midnight end time. Cart contents are checked on the server
 * with car(type) after each change.
 */
package com.daltalia.canguan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.daltalia.canguan.view.LoginFragment;
import com.daltalia.canguan.view.shopcar.ShopCarHomeListFragment;
import com.daltalia.canguan.view.shopcar.ShopCarSelfListFragment;
import com.daltalia.canguan.view.store.StoreGoodFragment;

import org.json.JSONObject;
import org.junit.Test;

import java.util.concurrent.Callable;

/** The shop car's two lists. */
public class ShopCarTest extends CarTestBase {

	@Test
	public void carListsSelectChangeDeleteAndOpenStore() throws Exception {
		open(true);
		addToCar(2, "101", "2", "102", "3");
		addToCar(1, "104", "2");
		// The shop car is page 2 of the main screen.
		tab(R.id.tabShopCar, 2);
		final ShopCarHomeListFragment home = carList(ShopCarHomeListFragment.class);
		final ListView list = (ListView) view(home, R.id.listView);
		assertTrue(texts(list), hasTexts(list, "青石桥鲜蔬行", "白菜", "土豆", "￥0.98", "￥1.50"));
		assertEquals("立即下单", ((TextView) view(home, R.id.btnOrder)).getText().toString());

		click(home, R.id.check_allSelect);
		idleFor(20);
		// 2 x ￥0.98 + 3 x ￥1.50 = 1.96 + 4.50 = ￥6.46, over 5 jin and 2 kinds.
		assertEquals("￥6.46", text(home, R.id.txtPriceAll));
		assertTrue(texts(list), hasTexts(list, "5斤|合计|￥6.46"));
		assertEquals("2种", text(home, R.id.txtVarietyAll));
		assertEquals("全不选", text(home, R.id.check_allSelect));

		// Adding one more cabbage raises its quantity from 2 to 3 on the server and in the row.
		tap(row(list, "白菜").findViewById(R.id.btnAdd));
		waitForToast("数量已修改为3");
		assertTrue(car(2).contains("\"tmerid\":\"101\"") && car(2).contains("\"nums\":3"));
		assertEquals("3", ((TextView) row(list, "白菜").findViewById(R.id.txtNumChange)).getText().toString());

		// A long press asks to delete the row; once confirmed, the goods leave both the list and
		// the server cart.
		row(list, "土豆").performLongClick();
		confirmDialog();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !hasTexts(list, "土豆");
			}
		});
		assertFalse(car(2).contains("\"tmerid\":\"102\""));

		// button_two on the car page switches to the self-pickup list.
		click(main().getFragments().get(2), R.id.button_two);
		ShopCarSelfListFragment self = carList(ShopCarSelfListFragment.class);
		ListView selfList = (ListView) view(self, R.id.listView);
		assertTrue(texts(selfList), hasTexts(selfList, "老张肉铺", "猪肉"));
		assertEquals("支付下单", text(self, R.id.btnOrder));
		tap(row(selfList, "老张肉铺"));
		assertEquals("老张肉铺", waitForTop(StoreGoodFragment.class).getArguments().getString("storename"));
	}

	@Test
	public void orderButtonChecksSelectionAndStoreTotals() throws Exception {
		open(true);
		addToCar(2, "101", "1");
		tab(R.id.tabShopCar, 2);
		ShopCarHomeListFragment home = carList(ShopCarHomeListFragment.class);
		ListView list = (ListView) view(home, R.id.listView);
		// Nothing is selected yet, so ordering is refused.
		click(home, R.id.btnOrder);
		assertEquals("请至少选择一个商品", lastToast());

		tap(row(list, "白菜").findViewById(R.id.checkItem));
		click(home, R.id.btnOrder);
		// One cabbage totals ￥0.98, under the ￥1 per-store minimum.
		assertEquals("店铺:青石桥鲜蔬行的总计小于1元", lastToast());

		// Reducing a quantity of 1 asks to delete the goods; confirming empties the cart.
		tap(row(list, "白菜").findViewById(R.id.btnSub));
		confirmDialog();
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return car(2).equals("[]");
			}
		});
	}

	@Test
	public void guestIsSentToLoginToOrder() {
		open(false);
		tab(R.id.tabShopCar, 2);
		ShopCarHomeListFragment home = shown(ShopCarHomeListFragment.class);
		assertEquals(View.VISIBLE, view(home, R.id.noDataContent).getVisibility());
		click(home, R.id.btnOrder);
		// A guest gets a toast and the login screen instead of an order.
		assertEquals("需登录后才能立即下单", lastToast());
		waitForTop(LoginFragment.class);
	}

	@Test
	public void homeOrderKeepsTheCentsAndMayEndAtMidnight() throws Exception {
		open(true);
		final Fragment fill = orderFromCar(2, "101", "5", "102", "2");
		waitFor(() -> view(fill, R.id.progressContainer).getVisibility() == View.GONE);
		// 5 x ￥0.98 + 2 x ￥1.50 = 4.90 + 3.00 = ￥7.90 at a 1.0 rate, with the cents kept.
		assertTrue(texts(fill.getView()), hasTexts(fill.getView(), "1.0倍|合计|￥7.90"));
		assertEquals("￥7.90", text(fill, R.id.txtPriceAll));
		type(fill, R.id.beginTime, "23:30");
		// 24:00 is accepted as the end, and the stored end time still sorts after the begin time.
		type(fill, R.id.endTime, "24:00");
		click(fill, R.id.btnPay);
		waitForToast("下单成功");
		JSONObject order = orders(0).getJSONObject(0);
		assertTrue(order.toString(), order.getString("endtime").compareTo(order.getString("begintime")) > 0);
	}
}
