package com.daltalia.canguan;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.daltalia.App;
import com.daltalia.canguan.view.MainFragment;
import com.daltalia.canguan.view.shopcar.ShopCarHomeListFragment;
import com.daltalia.canguan.view.shopcar.ShopCarSelfListFragment;
import com.daltalia.canguan.wxapi.WXPayEntryActivity;
import com.daltalia.model.User;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.unionpay.uppay.PayActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Shared steps of the shop car, order, pay and sign tests: the app logged in with its controller kept (a pay
 * screen sends the app to the background and back), the backend asked directly, list rows and pay round trips.
 */
@Config(qualifiers = "w360dp-h1600dp")
public abstract class CarTestBase extends AppTestBase {
	protected ActivityController<MainActivity> mController;

	@After
	public void resetPayStandIns() {
		PayTask.sResultStatus = "6001";
		WXAPIFactory.sPayErrCode = -2;
		PayActivity.sPayResult = "cancel";
	}

	/** The app started past the welcome screen, logged in as the seeded account when asked. */
	protected MainFragment open(boolean login) {
		App.getInstance().getUserService().setShowGuide(false);
		mController = Robolectric.buildActivity(MainActivity.class).setup();
		activity = mController.get();
		idleFor(2100);
		MainFragment main = waitForTop(MainFragment.class);
		if (login) {
			login();
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return App.getInstance().getUserService().isVerify();
				}
			});
			settle();
		}
		return main;
	}

	/** Taps a tab of MainFragment and returns its page once shown. */
	protected Fragment tab(int tabId, final int index) {
		click(main(), tabId);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) view(main(), R.id.viewPager);
				return pager.getCurrentItem() == index && main().getFragments().get(index).getView() != null;
			}
		});
		return main().getFragments().get(index);
	}

	/** The screen of a class once its view exists (pages and screens alike). */
	@SuppressWarnings("unchecked")
	protected <T extends Fragment> T shown(final Class<T> c) {
		final Fragment[] found = new Fragment[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				for (Fragment f : fm().getFragments()) {
					if (c.isInstance(f) && f.getView() != null) {
						found[0] = f;
						return true;
					}
				}
				return false;
			}
		});
		return (T) found[0];
	}

	/** A shop car list once the server's car has been shown in it (and reloads asked on the way are done). */
	protected <T extends Fragment> T carList(Class<T> c) {
		final T list = shown(c);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return view(list, R.id.shopcarContent).getVisibility() == View.VISIBLE;
			}
		});
		settle();
		return list;
	}

	/** Puts goods in the car of a type, selects all of that list and taps its order button; returns the new screen. */
	protected Fragment orderFromCar(int type, String... tmeridNums) throws Exception {
		addToCar(type, tmeridNums);
		tab(R.id.tabShopCar, 2);
		Fragment list;
		if (type == 1) {
			click(main().getFragments().get(2), R.id.button_two);
			list = carList(ShopCarSelfListFragment.class);
		} else {
			list = carList(ShopCarHomeListFragment.class);
		}
		click(list, R.id.check_allSelect);
		final Fragment car = top();
		click(list, R.id.btnOrder);
		try {
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return top() != car && top().getView() != null;
				}
			});
		} catch (AssertionError e) {
			throw new AssertionError("no order screen: " + lastToast() + " " + texts(list.getView()));
		}
		idleFor(1600); // the user reads the new screen a moment
		return top();
	}

	protected String text(Fragment f, int id) {
		return ((TextView) view(f, id)).getText().toString();
	}

	// ------------------------------------------------------------------ backend

	/** A request to the backend stand-in, as the logged-in user unless the pairs name a userid. */
	protected JSONObject server(String servlet, String behavior, String... pairs) {
		try {
			StringBuilder url = new StringBuilder(System.getProperty("hannong.server"))
					.append("/hannong/x/").append(servlet).append(".hoyip?behavior=").append(behavior);
			User user = App.getInstance().getUserService().getCurrentUser();
			if (user != null) {
				url.append("&userid=").append(user.mUserID).append("&tokenid=").append(user.mTokenID);
			}
			for (int i = 0; i < pairs.length; i += 2) {
				url.append('&').append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
			}
			HttpURLConnection c = (HttpURLConnection) new URL(url.toString()).openConnection();
			InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0; ) {
				out.write(buf, 0, n);
			}
			in.close();
			return new JSONObject(out.toString("UTF-8"));
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Puts goods in the shop car the way the store goods screen sends them: {tmerid, nums} pairs. */
	protected void addToCar(int ordertype, String... tmeridNums) throws Exception {
		JSONArray json = new JSONArray();
		for (int i = 0; i < tmeridNums.length; i += 2) {
			json.put(new JSONObject().put("tmerid", tmeridNums[i]).put("nums", Integer.parseInt(tmeridNums[i + 1]))
					.put("ordertype", String.valueOf(ordertype)));
		}
		JSONObject r = server("shopcar", "AddToCar", "orderjson", json.toString());
		if (r.getInt("status") != 1) {
			throw new AssertionError(r);
		}
	}

	/** Creates a self-pickup order on the server; returns its id. */
	protected String createSelfOrder(String tmerid, int nums) throws Exception {
		JSONArray json = new JSONArray().put(new JSONObject().put("storeid", "2")
				.put("merchance", new JSONArray().put(new JSONObject().put("tmerid", tmerid).put("nums", nums))));
		return server("shopcar", "CreOrders", "ordertype", "1", "orderjson", json.toString(),
				"preferentialid", "-1").getJSONArray("data").getString(0);
	}

	/** The user's orders on the server, newest first: type 0 in progress, 1 history. */
	protected JSONArray orders(int type) throws Exception {
		return server("orderr", "getOrderList", "type", String.valueOf(type), "start", "0").getJSONArray("data");
	}

	protected JSONObject order(String id) {
		return server("orderr", "getOrder", "orderid", id).optJSONObject("data");
	}

	/** The coupons in a state as text: "0" unused, "1" used. */
	protected String coupons(String state) throws Exception {
		return server("orderr", "getCoupon", "type", state, "start", "0").getJSONArray("data").toString();
	}

	/** The user's shop car rows of a type as text. */
	protected String car(int type) throws Exception {
		return server("shopcar", "getShopCar", "ordertype", String.valueOf(type)).getJSONArray("data").toString();
	}

	/** Sets the restaurant's pay type on the server (as EditBaseInfoFragment's ReplaceResInfo does). */
	protected void serverPayType(int payType) throws Exception {
		JSONObject login = server("Toer", "login", "username", USER, "pwd", PASSWORD);
		JSONObject d = login.getJSONObject("data");
		JSONObject r = server("RestaurantInit", "ReplaceResInfo", "userid", d.getString("userid"), "tokenid",
				d.getString("tokenid"), "nickname", "王老板", "sex", "0", "paytype", String.valueOf(payType),
				"restauranttype", "1");
		if (r.getInt("status") != 1) {
			throw new AssertionError(r);
		}
	}

	// ------------------------------------------------------------------ views

	/** The rows a list shows once laid out (headers included); the tall screen shows them all. */
	protected List<View> rows(ListView list) {
		idleFor(20);
		if (list.getChildCount() < list.getCount()) {
			throw new AssertionError("the list does not fit the screen: " + list.getChildCount() + " of " + list.getCount());
		}
		List<View> rows = new ArrayList<View>();
		for (int i = 0; i < list.getChildCount(); i++) {
			rows.add(list.getChildAt(i));
		}
		return rows;
	}

	/** The first list row whose texts hold all the given words. */
	protected View row(ListView list, String... words) {
		for (View v : rows(list)) {
			if (hasTexts(v, words)) {
				return v;
			}
		}
		throw new AssertionError("no row with " + java.util.Arrays.toString(words) + " in " + texts(list));
	}

	protected boolean hasTexts(View v, String... words) {
		String all = texts(v);
		for (String w : words) {
			if (!all.contains(w)) {
				return false;
			}
		}
		return true;
	}

	/** The visible texts of a view tree, joined by "|". */
	protected String texts(View v) {
		StringBuilder sb = new StringBuilder();
		collect(v, sb);
		return sb.toString();
	}

	private void collect(View v, StringBuilder sb) {
		if (v == null || v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof ListView && ((ListView) v).getAdapter() != null) {
			for (View r : rows((ListView) v)) {
				collect(r, sb);
			}
			return;
		}
		if (v instanceof TextView) {
			sb.append(((TextView) v).getText()).append('|');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), sb);
			}
		}
	}

	/** The visible view with the given text in a tree. */
	protected View withText(View v, String text) {
		if (v == null || v.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = withText(((ViewGroup) v).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	protected void tap(View v) {
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Presses the positive button of the dialog shown last. */
	protected void confirmDialog() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected void waitForToast(final String text) {
		try {
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return text.equals(lastToast());
				}
			});
		} catch (AssertionError e) {
			throw new AssertionError("no toast " + text + ", last: " + lastToast());
		}
	}

	// ------------------------------------------------------------------ leaving for a pay screen

	/**
	 * The user leaves for the pay screen the app opened and comes back: Alipay answers (a gate that the test shut
	 * opens once the app has left) and the screen's result flag mClose is set; WeChat's entry activity or the
	 * UnionPay activity is run with the intent the app started. The screen reports the result on resuming.
	 */
	protected void payScreenReturns(int payType, final Fragment screen) {
		mController.pause();
		if (payType == 0) {
			if (PayTask.sGate != null) {
				PayTask.sGate.countDown(); // the user is in Alipay now, so its pay call may answer
			}
			waitFor(new Callable<Boolean>() {
				public Boolean call() throws Exception {
					for (Class<?> c = screen.getClass(); c != null; c = c.getSuperclass()) {
						try {
							java.lang.reflect.Field f = c.getDeclaredField("mClose");
							f.setAccessible(true);
							return f.getBoolean(screen);
						} catch (NoSuchFieldException e) {
							// declared higher up
						}
					}
					throw new AssertionError("no mClose");
				}
			});
		} else if (payType == 1) {
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return shadowOf(activity).peekNextStartedActivity() != null;
				}
			});
			Robolectric.buildActivity(WXPayEntryActivity.class, shadowOf(activity).getNextStartedActivity()).create();
		} else {
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return shadowOf(activity).peekNextStartedActivityForResult() != null;
				}
			});
			Intent up = shadowOf(activity).getNextStartedActivityForResult().intent;
			PayActivity pay = Robolectric.buildActivity(PayActivity.class, up).create().get();
			shadowOf(activity).receiveResult(up, shadowOf(pay).getResultCode(), shadowOf(pay).getResultIntent());
		}
		shadowOf(Looper.getMainLooper()).idle();
		mController.resume();
		idleFor(1600);
	}
}
