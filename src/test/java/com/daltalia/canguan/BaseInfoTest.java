/*
 * Walks from the person tab through settings to the restaurant's base info screen and checks it
 * against the seeded account, then drives the edit form: name, sex, pay type from a popup and
 * cuisine from a list, saved behind a confirmation dialog. Cancelling is checked with and without
 * edits, as are an empty name and a save after the session has ended on the server. Each test
 * starts from baseInfo(), so every read happens after the screen has been filled.
 */
package com.daltalia.canguan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.daltalia.App;
import com.daltalia.canguan.view.LoginFragment;
import com.daltalia.canguan.view.person.BaseInfoFragment;
import com.daltalia.canguan.view.person.CaiXiListFragment;
import com.daltalia.canguan.view.person.EditBaseInfoFragment;
import com.daltalia.canguan.view.person.SettingFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Base info from settings, its edit form and the cuisine list. */
public class BaseInfoTest extends PersonTabBase {

	/**
	 * The wait for the restaurant name is what makes the later field reads see the server's data
	 * rather than an empty layout.
	 */
	private BaseInfoFragment baseInfo() {
		personTab();
		SettingFragment setting = open(person, R.id.setting, SettingFragment.class);
		BaseInfoFragment info = open(setting, R.id.infoContainer, BaseInfoFragment.class);
		waitText(info, R.id.txtCanGuanName, "王记川菜馆");
		return info;
	}

	/**
	 * Sex is compared as the checked radio button id (btnBoy or btnGirl), not as text; RadioGroup
	 * gives -1 when nothing is checked.
	 */
	private int sex(BaseInfoFragment info) {
		return ((RadioGroup) view(info, R.id.sexGroup)).getCheckedRadioButtonId();
	}

	/** Opens the cuisine list from caiContainer, checks its rows' names and taps the one named. */
	private void pickCuisine(EditBaseInfoFragment edit, String name) {
		CaiXiListFragment caiXi = open(edit, R.id.caiContainer, CaiXiListFragment.class);
		ListView list = (ListView) view(caiXi, R.id.listView);
		// The list loads after it opens, so the loop below may only read rows 0 to 2 once the
		// count reaches 3.
		waitFor(() -> list.getCount() == 3);
		List<String> names = new ArrayList<String>();
		View picked = null;
		for (int i = 0; i < 3; i++) {
			// Rows are built through the adapter with no recycled view, so they can be read
			// without being laid out on screen.
			View row = list.getAdapter().getView(i, null, list);
			names.add(((TextView) row.findViewById(R.id.name)).getText().toString());
			if (name.equals(names.get(i))) {
				picked = row;
			}
		}
		assertEquals(Arrays.asList("粤菜", "川菜", "湘菜"), names);
		// Position and id are both the row index; a name not among the three would leave picked
		// null and the index -1.
		list.performItemClick(picked, names.indexOf(name), names.indexOf(name));
		// Picking a row returns to the same form instance, which keeps the other edits made before
		// the list was opened.
		assertSame(edit, waitForTop(EditBaseInfoFragment.class));
		assertEquals(name, text(edit, R.id.txtCanXi));
	}

	@Test
	public void baseInfoShowsUserAndRestaurant() {
		BaseInfoFragment info = baseInfo();
		assertEquals(USER, text(info, R.id.txtUserName));
		assertEquals("王老板", text(info, R.id.txtName));
		assertEquals("13800000001", text(info, R.id.txtPhone));
		assertEquals(R.id.btnBoy, sex(info));
		assertEquals("支付宝", text(info, R.id.txtPayType));
		assertEquals("锦江区红星路二段66号", text(info, R.id.txtCanGuanAddress));
		assertEquals("川菜", text(info, R.id.txtCaiXi));
	}

	@Test
	public void editNameSexPayAndCuisineThenSave() {
		BaseInfoFragment info = baseInfo();
		EditBaseInfoFragment edit = open(info, R.id.btnEdit, EditBaseInfoFragment.class);
		assertEquals("王老板", text(edit, R.id.txtName));
		assertEquals("支付宝", text(edit, R.id.txtPay));
		assertEquals("川菜", text(edit, R.id.txtCanXi));
		type(edit, R.id.txtName, "李老板");
		click(edit, R.id.btnGirl);
		click(edit, R.id.caiContainer2);
		// The pay type choice appears as a popup window, found as the application's latest one.
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(pop.isShowing());
		pop.getContentView().findViewById(R.id.wechatContainer).performClick();
		assertFalse(pop.isShowing());
		assertEquals("微信支付", text(edit, R.id.txtPay));
		pickCuisine(edit, "湘菜");

		click(edit, R.id.btnSave);
		// Saving first asks for confirmation; nothing is sent until the positive button is
		// pressed.
		assertEquals("是否保存资料", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		dialogButton(AlertDialog.BUTTON_POSITIVE);
		waitToast("修改成功");
		assertSame(info, waitForTop(BaseInfoFragment.class));
		// pay type and cuisine come back from the server
		waitText(info, R.id.txtCaiXi, "湘菜");
		assertEquals("微信支付", text(info, R.id.txtPayType));
		assertEquals("李老板", text(info, R.id.txtName));
		assertEquals(R.id.btnGirl, sex(info));
	}

	@Test
	public void cancelLeavesAtOnceUnlessEditedThenAsks() {
		BaseInfoFragment info = baseInfo();
		EditBaseInfoFragment edit = open(info, R.id.btnEdit, EditBaseInfoFragment.class);
		// The cached object is kept so the wait below can tell when a reload has replaced it.
		Object shown = App.getInstance().getDataCacheService().get("BaseInfo");
		click(edit, R.id.btnCancel);
		// With no edits, cancel leaves at once and shows no dialog.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertSame(info, waitForTop(BaseInfoFragment.class));
		// leaving the form loads the restaurant again
		waitFor(() -> App.getInstance().getDataCacheService().get("BaseInfo") != shown);

		edit = open(info, R.id.btnEdit, EditBaseInfoFragment.class);
		pickCuisine(edit, "粤菜");
		click(edit, R.id.btnCancel);
		assertEquals("是否要放弃对资料的修改", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// On this discard dialog the positive button keeps the form open and the negative one
		// leaves it, after which App.isEditInfo is false.
		dialogButton(AlertDialog.BUTTON_POSITIVE);
		assertSame(edit, top());
		click(edit, R.id.btnCancel);
		dialogButton(AlertDialog.BUTTON_NEGATIVE);
		assertSame(info, waitForTop(BaseInfoFragment.class));
		assertFalse(App.isEditInfo);
	}

	@Test
	public void saveChecksTheNameAndSendsAnEndedSessionToLogin() throws Exception {
		BaseInfoFragment info = baseInfo();
		EditBaseInfoFragment edit = open(info, R.id.btnEdit, EditBaseInfoFragment.class);
		// An empty name sets an error on the field and stops the save before any dialog is shown.
		type(edit, R.id.txtName, "");
		click(edit, R.id.btnSave);
		assertEquals("姓名不能为空", String.valueOf(((EditText) view(edit, R.id.txtName)).getError()));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		type(edit, R.id.txtName, "李老板");
		// a login elsewhere ends this session on the server
		App.getInstance().getUserService().login(USER, PASSWORD, "3", "other");
		click(edit, R.id.btnSave);
		dialogButton(AlertDialog.BUTTON_POSITIVE);
		// Once the server rejects the save, the app opens the login screen and shows the expiry
		// toast.
		waitForTop(LoginFragment.class);
		waitToast("登录已过期，请重新登录");
	}
}
