/*
 * Opens settings from the person tab and checks the version, the three info pages, the hotline
 * call, the update check and logout. Logout is checked both on screen and against the server,
 * where the old token must no longer be accepted. The last test leaves settings right after
 * tapping logout, before pending work runs, and still expects the session to end.
 */
package com.daltalia.canguan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.daltalia.App;
import com.daltalia.canguan.view.MainFragment;
import com.daltalia.canguan.view.person.SettingFragment;
import com.daltalia.model.User;
import com.daltalia.service.DataCacheService;
import com.daltalia.service.HanNongSite;
import com.daltalia.view.person.AboutUsFragment;
import com.daltalia.view.person.HelpFragment;
import com.daltalia.view.person.NoteFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Log out and the settings. */
public class SettingsTest extends PersonTabBase {

	/**
	 * Opens a page from settings, leaves by its back button and waits for settings to be on top
	 * again.
	 */
	private void openAndBack(SettingFragment setting, int id, Class<? extends Fragment> page) {
		click(open(setting, id, page), R.id.back);
		waitForTop(SettingFragment.class);
	}

	@Test
	public void settingsShowVersionPagesHotlineAndUpdate() {
		personTab();
		SettingFragment setting = open(person, R.id.setting, SettingFragment.class);
		assertEquals("1.0", text(setting, R.id.txtCode));
		openAndBack(setting, R.id.noteContainer, NoteFragment.class);
		openAndBack(setting, R.id.helpContainer, HelpFragment.class);
		openAndBack(setting, R.id.aboutUsContainer, AboutUsFragment.class);

		click(setting, R.id.hotlineContainer);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("客服热线", shadowOf(dialog).getTitle().toString());
		// The dialog shows the same hotline as the settings row, and its positive button starts a
		// call to it.
		assertEquals(text(setting, R.id.txtHotline), ((TextView) dialog.findViewById(R.id.hotline)).getText().toString());
		dialogButton(AlertDialog.BUTTON_POSITIVE);
		Intent call = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:400-000-0000", call.getDataString());

		click(setting, R.id.appContainer);
		waitToast("已是最新版本");
		// umeng.latest makes the update check see version 1.1 against the installed 1.0; it is
		// cleared straight after the click so it cannot reach other tests.
		System.setProperty("umeng.latest", "1.1");
		click(setting, R.id.appContainer);
		System.clearProperty("umeng.latest");
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("最新版本：1.1", shadowOf(dialog).getMessage().toString());
		dialogButton(AlertDialog.BUTTON_POSITIVE);
		assertFalse(dialog.isShowing());
	}

	@Test
	public void logoutEndsTheSessionClearsCachesAndGoesHome() throws Exception {
		personTab();
		User user = user();
		DataCacheService cache = App.getInstance().getDataCacheService();
		// Waits until a car list is cached, so the null checks after logout show the cache was
		// cleared, not that it was never filled.
		waitFor(() -> cache.get("ShopCarList_Home") != null || cache.get("ShopCarList_Self") != null);
		SettingFragment setting = open(person, R.id.setting, SettingFragment.class);
		click(setting, R.id.btnLogout);
		MainFragment main = waitForTop(MainFragment.class);
		waitToast(activity.getString(R.string.logout_success));
		assertFalse(App.getInstance().getUserService().isLogin());
		assertNull(cache.get("ShopCarList_Home"));
		assertNull(cache.get("ShopCarList_Self"));
		assertEquals(0, ((ViewPager) view(main, R.id.viewPager)).getCurrentItem());
		// The old user id and token are sent to getNum directly; the server answers -991, so the
		// session ended on the server too.
		String reply = HanNongSite.getInstance().httpRequest(HanNongSite.generateRequestUrl(
				"https://203.0.113.10:8080/hannong/basic/Toer.hoyip?behavior=getNum",
				new String[] { "userid", user.mUserID, "tokenid", user.mTokenID }));
		assertEquals(-991, new JSONObject(reply).getInt("status"));
	}

	@Test
	public void logoutAnsweredAfterLeavingSettingsStillLogsOut() {
		personTab();
		SettingFragment setting = open(person, R.id.setting, SettingFragment.class);
		// Clicked directly, without idling, so back runs before the logout work is processed.
		view(setting, R.id.btnLogout).performClick();
		activity.onBackPressed();
		waitFor(() -> !App.getInstance().getUserService().isLogin());
		settle();
	}
}
