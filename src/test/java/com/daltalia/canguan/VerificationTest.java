/*
 * Tests the main screen's five tabs and what happens after login depending on the restaurant
 * check. A verified account opens the sign tab with its stored pay type replaced by 0. An account
 * under review gets a dialog that logs it out. An account with no restaurant data is sent to the
 * perfect form. An expired token sends the next start to login. Each test starts the app itself
 * and prepares its account through the base class helpers and direct backend requests.
 */
package com.daltalia.canguan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.daltalia.App;
import com.daltalia.canguan.view.LoginFragment;
import com.daltalia.canguan.view.MainFragment;
import com.daltalia.canguan.view.PerfectFragment;
import com.daltalia.service.UserService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The tabs, and MainFragment.asyncVerifyMerReg and its outcomes. */
public class VerificationTest extends AccountTestBase {
	/**
	 * TABS and LABELS are parallel arrays: tab i is page i of the pager, and its label is
	 * LABELS[i].
	 */
	private static final int[] TABS = {R.id.tabHome, R.id.tabStore, R.id.tabShopCar, R.id.tabSign, R.id.tabPerson};
	private static final int[] LABELS = {R.id.textView1, R.id.textView2, R.id.textView3, R.id.textView4, R.id.textView5};

	private ViewPager pager(MainFragment main) {
		return (ViewPager) view(main, R.id.viewPager);
	}

	@Test
	public void guestSwitchesEveryTabAtOnce() {
		start();
		MainFragment main = waitForTop(MainFragment.class);
		int checked = activity.getResources().getColor(R.color.head_green);
		// Tabs are tapped from last to first, so every tap moves the pager, ending on page 0.
		for (int i = TABS.length - 1; i >= 0; i--) {
			click(main, TABS[i]);
			assertEquals(i, pager(main).getCurrentItem());
			assertTrue(main.getFragments().get(i).isResumed());
			for (int j = 0; j < LABELS.length; j++) {
				// Only the tapped tab's label takes the head_green color. For example, at i = 2
				// only textView3 matches.
				assertEquals(i == j, ((TextView) view(main, LABELS[j])).getCurrentTextColor() == checked);
			}
		}
	}

	@Test
	public void verifiedRestaurantKeepsPayTypeAndOpensTheTab() {
		start();
		loginVerified();
		final UserService users = App.getInstance().getUserService();
		// a later run: the check has not answered yet and the kept pay type is stale
		users.saveVerify(false);
		users.savePayType(2);
		final MainFragment main = waitForTop(MainFragment.class);
		click(main, R.id.tabSign);
		waitFor(() -> pager(main).getCurrentItem() == 3);

		assertTrue(users.isVerify());
		assertEquals(0, user().mPayType);
		// The stored preference must also hold 0, not just the in-memory user.
		assertEquals(0, activity.getSharedPreferences("user_info", 0).getInt("PayType", -1));
	}

	@Test
	public void underReviewDialogLogsOut() throws Exception {
		register("13900000004");
		JSONObject account = server("Toer", "login", "username", "13900000004", "pwd", PASSWORD).getJSONObject("data");
		// Seeding restaurant data first makes the check report the account as under review rather
		// than incomplete.
		assertEquals(1, server("RestaurantInit", "InitRestaurant", "restaurantname", "小李面馆", "address", "青羊区1号",
				"contract", "李四", "idnum", "110101199001011234", "phone", "13900000004", "paytype", "1",
				"userid", account.getString("userid"), "tokenid", account.getString("tokenid")).getInt("status"));
		start();
		loginAs("13900000004");
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().startsWith("资料审核中"));
		// The id and token are read before the logout clears the current user, so the server can
		// still be asked about them.
		String oldUser = user().mUserID, oldToken = user().mTokenID;
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> !App.getInstance().getUserService().isLogin());

		idleFor(100);
		assertEquals(activity.getString(R.string.logout_success), lastToast());
		assertFalse(App.getInstance().getUserService().isVerify());
		assertEquals(0, pager(waitForTop(MainFragment.class)).getCurrentItem());
		assertEquals(-991, server("RestaurantInit", "verifyRestaurant", "userid", oldUser, "tokenid", oldToken).getInt("status"));
	}

	@Test
	public void incompleteDataOpensThePerfectForm() throws Exception {
		register("13900000005");
		start();
		loginAs("13900000005");
		waitForTop(PerfectFragment.class);

		assertEquals("请先完善餐馆资料", lastToast());
		assertFalse(App.getInstance().getUserService().isVerify());
	}

	@Test
	public void expiredTokenOpensLoginOnTheNextRun() throws Exception {
		start();
		loginVerified();
		expireToken();
		// A second start stands for a later run that keeps the expired token.
		start();
		waitForTop(LoginFragment.class);

		assertEquals("登录已过期，请重新登录", lastToast());
		assertTrue(App.IsOpenLogin);
		assertFalse(App.getInstance().getUserService().isVerify());
	}
}
