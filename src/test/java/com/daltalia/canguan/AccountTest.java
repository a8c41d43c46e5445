/*
 * Robolectric tests that drive the account screens through real clicks and typing, using helpers
 * from PersonTabBase. Each test opens screens with open(), fills fields with type() and clicks. It
 * then waits with waitToast or waitForTop before checking what the user sees. The tests cover a
 * password reset from the login screen and from the change-password screen, a password change with
 * its field checks, and rebinding the phone. USER and PASSWORD from the base class are the account
 * they log in with.
 */
package com.daltalia.canguan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.widget.EditText;

import com.daltalia.App;
import com.daltalia.canguan.view.LoginFragment;
import com.daltalia.canguan.view.MainFragment;
import com.daltalia.canguan.view.person.AlterPwdFragment;
import com.daltalia.canguan.view.person.SafeFragment;
import com.daltalia.view.FindpwdVerifyFragment;
import com.daltalia.view.person.IsBindedPhoneFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Forgot password, change password, account security and the change-password field checks. */
public class AccountTest extends PersonTabBase {

	/**
	 * This reaches AlterPwdFragment the way a user does: the person tab, then the security screen,
	 * then its password row.
	 */
	private AlterPwdFragment alterPwd() {
		personTab();
		SafeFragment safe = open(person, R.id.safeContainer, SafeFragment.class);
		return open(safe, R.id.pwdContainer, AlterPwdFragment.class);
	}

	/**
	 * The same password goes into both password fields, so the server's answer depends only on the
	 * phone.
	 */
	private void resetPwd(FindpwdVerifyFragment find, String phone, String pwd) {
		type(find, R.id.editPhone, phone);
		type(find, R.id.editNewPwd, pwd);
		type(find, R.id.editReNewPwd, pwd);
		click(find, R.id.btnFindPwd);
	}

	/** The account screens were popped to the bottom of the stack. */
	private void assertOnlyMainBelow() {
		// This checks every fragment still in the manager, not just the top one, so an account
		// screen left anywhere in the stack fails the test.
		for (Fragment f : fm().getFragments()) {
			assertFalse(f instanceof SafeFragment || f instanceof AlterPwdFragment || f instanceof FindpwdVerifyFragment);
		}
	}

	@Test
	public void forgotPasswordFromLoginSetsANewOne() {
		start();
		MainFragment main = waitForTop(MainFragment.class);
		click(main, R.id.tabPerson);
		LoginFragment login = open(main.getFragments().get(4), R.id.txtUnlogin, LoginFragment.class);
		FindpwdVerifyFragment find = open(login, R.id.forgetpsw, FindpwdVerifyFragment.class);
		// With an unregistered number the reset is refused and the reset screen stays on top for
		// another try.
		resetPwd(find, "13900000000", "654321");
		waitToast("该手机号未注册");
		assertSame(find, top());
		// 13800000001 is the phone bound to USER, as the rebind test shows. The same LoginFragment
		// that opened the reset must be on top again.
		resetPwd(find, "13800000001", "654321");
		assertSame(login, waitForTop(LoginFragment.class));
		waitToast("密码已重置，请重新登录");
		// The old password fails and the new one logs in, which shows that the reset reached the
		// account.
		loginOnScreen(USER, PASSWORD);
		waitToast("用户名或密码错误");
		loginOnScreen(USER, "654321");
		waitForTop(MainFragment.class);
		assertTrue(App.getInstance().getUserService().isLogin());
	}

	@Test
	public void forgotPasswordFromChangePasswordAsksForANewLogin() {
		// Opened from the change-password screen, the reset ends at a new LoginFragment with every
		// account screen gone from the stack.
		FindpwdVerifyFragment find = open(alterPwd(), R.id.btnFindPwd, FindpwdVerifyFragment.class);
		resetPwd(find, "13800000001", "654321");
		waitForTop(LoginFragment.class);
		waitToast("密码已重置，请重新登录");
		assertOnlyMainBelow();
		settle(); // the person tab's counts, asked for again, are answered: the session stays
		assertFalse(ShadowToast.showedToast("登录已过期，请重新登录"));
	}

	@Test
	public void changePasswordThenLoginWithTheNewOne() {
		AlterPwdFragment alter = alterPwd();
		// With a wrong old password the server refuses the change and the change screen stays
		// open.
		type(alter, R.id.editOldPwd, "999999");
		type(alter, R.id.editNewPwd, "654321");
		type(alter, R.id.editReNewPwd, "654321");
		click(alter, R.id.btnAlterPwd);
		waitToast("原密码错误");
		assertSame(alter, top());
		// Only the old-password field changes here, and the new-password fields still hold 654321.
		type(alter, R.id.editOldPwd, PASSWORD);
		click(alter, R.id.btnAlterPwd);
		waitForTop(LoginFragment.class);
		waitToast("密码修改成功，请重新登录");
		assertOnlyMainBelow();
		settle(); // the person tab's counts, asked for again, are answered: the session stays
		assertFalse(ShadowToast.showedToast("登录已过期，请重新登录"));
		loginOnScreen(USER, PASSWORD);
		waitToast("用户名或密码错误");
		loginOnScreen(USER, "654321");
		waitForTop(MainFragment.class);
	}

	@Test
	public void changePasswordChecksTheFieldsBeforeSending() {
		// Each click fixes one more field, so each assertion sees the error for the first field
		// still failing. The order is old password, new password, its length, the repeat, then the
		// same-as-old and mismatch toasts.
		AlterPwdFragment alter = alterPwd();
		EditText old = (EditText) view(alter, R.id.editOldPwd);
		EditText pwd = (EditText) view(alter, R.id.editNewPwd);
		EditText again = (EditText) view(alter, R.id.editReNewPwd);
		click(alter, R.id.btnAlterPwd);
		assertEquals(alter.getString(R.string.input_oldpwd), String.valueOf(old.getError()));
		old.setText(PASSWORD);
		click(alter, R.id.btnAlterPwd);
		assertEquals(alter.getString(R.string.input_newpwd), String.valueOf(pwd.getError()));
		// Five characters, one below the minimum length.
		pwd.setText("12345");
		click(alter, R.id.btnAlterPwd);
		assertEquals("密码长度必须大于6位", String.valueOf(pwd.getError()));
		pwd.setText(PASSWORD);
		click(alter, R.id.btnAlterPwd);
		assertEquals("请再次输入新密码", String.valueOf(again.getError()));
		again.setText(PASSWORD);
		// A new password equal to the old one is refused with a toast rather than a field error.
		click(alter, R.id.btnAlterPwd);
		waitToast(alter.getString(R.string.samepwd_error));
		pwd.setText("654321");
		again.setText("654320");
		click(alter, R.id.btnAlterPwd);
		waitToast("2次输入的新密码不相同,请重新输入");
		assertSame(alter, top());
	}

	@Test
	public void accountSecurityShowsAndRebindsThePhone() {
		personTab();
		SafeFragment safe = open(person, R.id.safeContainer, SafeFragment.class);
		assertEquals("13800000001", text(safe, R.id.txtPhone));
		IsBindedPhoneFragment bind = open(safe, R.id.phoneContainer, IsBindedPhoneFragment.class);
		assertEquals("13800000001", text(bind, R.id.txtPhone));
		// A number different from the bound one passes both local checks, so the request goes out.
		type(bind, R.id.editPhone, "13900000099");
		click(bind, R.id.btnBindPhone);
		// Success returns to the same SafeFragment, which then shows the new number, so the stored
		// user was updated.
		assertSame(safe, waitForTop(SafeFragment.class));
		waitToast("手机号已绑定为13900000099");
		assertEquals("13900000099", text(safe, R.id.txtPhone));
	}
}
