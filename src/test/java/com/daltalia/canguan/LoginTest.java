/*
 * Robolectric tests of login and register as seen from the person tab. openLoginAsGuest walks a
 * guest from the person centre to the login screen. The tests then type into the fields, press the
 * button, and check the broadcast, the stored user, the saved preferences, or the toast for each
 * rejected input.
 */
package com.daltalia.canguan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.daltalia.App;
import com.daltalia.canguan.view.LoginFragment;
import com.daltalia.canguan.view.MainFragment;
import com.daltalia.canguan.view.PersonFragment;
import com.daltalia.view.RegisterFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Login and register, and the login screen's field checks. */
public class LoginTest extends AccountTestBase {

	/** A guest in the person centre is sent to Login; LoginFragment opens by the first tab. */
	private LoginFragment openLoginAsGuest() {
		MainFragment main = waitForTop(MainFragment.class);
		click(main, R.id.tabPerson);
		// The person page is entry 4 of the main fragment's page list. Its unlogged-in prompt must
		// be visible for a guest.
		PersonFragment person = (PersonFragment) main.getFragments().get(4);
		assertEquals(View.VISIBLE, view(person, R.id.txtUnlogin).getVisibility());
		click(person, R.id.txtUnlogin);
		return waitForTop(LoginFragment.class);
	}

	@Test
	public void loginKeepsTheUserAndReportsFlag1() {
		start();
		LoginFragment login = openLoginAsGuest();
		// A one-element array lets the anonymous receiver write the flag that the wait condition
		// reads.
		final int[] flag = {0};
		LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				flag[0] = intent.getIntExtra("flag", 0);
			}
		}, new IntentFilter("Action_Login"));
		type(login, R.id.editPhone, USER);
		type(login, R.id.editPassword, PASSWORD);
		click(login, R.id.btnLogin);
		// Login results arrive by local broadcast, so the test waits for a non-zero flag before
		// checking the stored user.
		waitFor(() -> flag[0] != 0);

		assertEquals(1, flag[0]);
		assertEquals(USER, user().mUserName);
		assertEquals("王老板", user().mNickName);
		assertEquals("13800000001", activity.getSharedPreferences("user_info", 0).getString("Phone", ""));
		MainFragment main = waitForTop(MainFragment.class);
		// After login, main returns to its first page.
		assertEquals(0, ((ViewPager) view(main, R.id.viewPager)).getCurrentItem());
	}

	@Test
	public void loginChecksTheFieldsThenAsksTheServer() {
		start();
		LoginFragment login = openLoginAsGuest();
		// Each case is username, password and expected toast. The last case passes the local
		// checks and is refused by the server.
		final String[][] cases = {
				{"", PASSWORD, "请输入用户名或手机号"},
				{"1380000000", PASSWORD, "请输入正确的手机号"},
				{"abc12", PASSWORD, "请输入正确的用户名"},
				{"abcdefghijkl", PASSWORD, "请输入正确的用户名"},
				{"_abc123", PASSWORD, "请输入正确的用户名或手机"},
				{"13800000001", "", activity.getString(R.string.input_passwd)},
				{"abcdef", "12345", "输入的密码需6位以上"},
				{"13800000001", "654321", "用户名或密码错误"}};
		for (final String[] c : cases) {
			// Clearing toasts between cases keeps the wait from matching the previous case's
			// toast. Two cases expect the same message.
			ShadowToast.reset();
			type(login, R.id.editPhone, c[0]);
			type(login, R.id.editPassword, c[1]);
			click(login, R.id.btnLogin);
			waitFor(() -> c[2].equals(lastToast()));
			assertFalse(App.getInstance().getUserService().isLogin());
		}
		// No case leaves the login screen.
		assertTrue(top() == login);
	}

	@Test
	public void registerLogsTheNewAccountIn() {
		start();
		LoginFragment login = openLoginAsGuest();
		click(login, R.id.txtRegister);
		RegisterFragment register = waitForTop(RegisterFragment.class);
		type(register, R.id.editPhone, "13900000002");
		type(register, R.id.editPassword, "abc123");
		type(register, R.id.editRePassword, "abc123");
		click(register, R.id.btnRegister);
		waitFor(() -> App.getInstance().getUserService().isLogin());

		// Registering with a phone number uses it both as the phone and as the username, and logs
		// the user in.
		assertEquals("13900000002", user().mPhone);
		assertEquals("13900000002", user().mUserName);
	}
}
