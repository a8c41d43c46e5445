/*
 * Walks a newly registered, unverified account through the merchant data form: typing the fields,
 * choosing an address on the map, a pay type from a popup and three images from the gallery, then
 * submitting. The submitted data is read back from the server with the account's user id and
 * token. The map's position comes from the baidu.location system property, which clearLocation
 * removes after every test. A separate test submits field by field to check that each check stops
 * the submit with an error on the right field and no confirm dialog.
 */
package com.daltalia.canguan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.daltalia.App;
import com.daltalia.canguan.view.MainFragment;
import com.daltalia.canguan.view.MapFragment;
import com.daltalia.canguan.view.PerfectFragment;
import com.daltalia.model.PerfectDataModel;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/** Completing the merchant data and picking the location, and the form's checks. */
public class PerfectTest extends AccountTestBase {
	/**
	 * Used to register the account; the form prefills its phone field with it.
	 */
	private static final String PHONE = "13900000006";

	@After
	public void clearLocation() {
		// Cleared after each test so a location set by one test cannot reach the next.
		System.clearProperty("baidu.location");
	}

	/** A new account logs in; the verification check sends it to the form. */
	private PerfectFragment openPerfect() throws Exception {
		register(PHONE);
		start();
		loginAs(PHONE);
		// The form opens on top because the new account has not been verified.
		return waitForTop(PerfectFragment.class);
	}

	private String text(PerfectFragment perfect, int id) {
		return ((TextView) view(perfect, id)).getText().toString();
	}

	/** Taps a view of the popup last shown. */
	private void popupClick(int id) {
		// Robolectric keeps the last popup shown by the app; asserting it is showing guards
		// against clicking a stale one.
		PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		popup.getContentView().findViewById(id).performClick();
		// idleFor(0) runs the work the click posts before the test reads the form.
		idleFor(0);
	}

	@Test
	public void merchantDataGoesToTheServerForReview() throws Exception {
		System.setProperty("baidu.location", "30.657,104.066");
		PerfectFragment perfect = openPerfect();
		assertEquals(PHONE, text(perfect, R.id.editPhone));
		type(perfect, R.id.editRestaurant, "小王饭店");
		type(perfect, R.id.editContacts, "王五");
		type(perfect, R.id.editIDNum, "11010119900101123X");
		// left, the form comes back with the next verification check, still filled in
		activity.onBackPressed();
		MainFragment main = waitForTop(MainFragment.class);
		click(main, R.id.tabPerson);
		click(main.getFragments().get(4), R.id.orderContainer);
		// Opening the orders entry runs the verification check again, which brings back the form.
		perfect = waitForTop(PerfectFragment.class);
		assertEquals("小王饭店", text(perfect, R.id.editRestaurant));
		assertEquals("王五", text(perfect, R.id.editContacts));
		assertEquals("11010119900101123X", text(perfect, R.id.editIDNum));

		click(perfect, R.id.btnAddress);
		MapFragment map = waitForTop(MapFragment.class);
		final EditText address = (EditText) view(map, R.id.editAddress);
		address.setText("锦江区春熙路8号");
		// Moving the cursor to the start makes the wait below meaningful: it only ends once the
		// lookup has run and put the cursor at the end.
		address.setSelection(0);
		// the typed address is looked up a few seconds later; the cursor then moves to its end
		waitFor(() -> address.getSelectionStart() == address.length());
		click(map, R.id.back);
		waitForTop(PerfectFragment.class);
		assertEquals("锦江区春熙路8号", text(perfect, R.id.editAddress));

		click(perfect, R.id.payType);
		// The UnionPay choice is stored as paytype 2 on the server.
		popupClick(R.id.unionContainer);
		assertEquals("银联快捷支付", text(perfect, R.id.payType));
		for (int id : new int[] {R.id.imgNumFg, R.id.imgNumBg, R.id.imgLicense}) {
			click(perfect, id);
			popupClick(R.id.btnBottom);
			// Each image is answered with a PNG named after its view id, and the view's tag
			// becomes non-empty once the image is taken.
			answer(started(Intent.ACTION_GET_CONTENT), Uri.fromFile(png(new File(activity.getCacheDir(), id + ".png"))));
			assertTrue(!"".equals(view(perfect, id).getTag()));
		}
		click(perfect, R.id.btnSubmit);
		// Confirms the submit dialog; the toast then reports that the data awaits review.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> "资料已提交，请等待审核".equals(lastToast()));

		JSONObject res = server("RestaurantInit", "getResInfo", "userid", user().mUserID, "tokenid", user().mTokenID)
				.getJSONObject("data");
		assertEquals("小王饭店", res.getString("restaurantname"));
		assertEquals("锦江区春熙路8号", res.getString("address"));
		assertEquals("王五", res.getString("contract"));
		assertEquals(PHONE, res.getString("phone"));
		assertEquals(2, res.getInt("paytype"));
		// verifyRestaurant reports -1 for the submitted account, and the app lands on the first
		// page of the main pager.
		assertEquals(-1, server("RestaurantInit", "verifyRestaurant", "userid", user().mUserID,
				"tokenid", user().mTokenID).getInt("status"));
		assertEquals(0, ((ViewPager) view(waitForTop(MainFragment.class), R.id.viewPager)).getCurrentItem());
	}

	@Test
	public void mapSendsTheLocationFixBackToTheForm() throws Exception {
		System.setProperty("baidu.location", "30.657,104.066");
		PerfectFragment perfect = openPerfect();
		click(perfect, R.id.editAddress);
		waitForTop(MapFragment.class);
		idleFor(100);
		activity.onBackPressed();
		idleFor(100);

		// Leaving the map with back returns to the same form instance.
		assertTrue(top() == perfect);
		PerfectDataModel model = (PerfectDataModel) App.getInstance().getDataCacheService().get("PerfectDataModel");
		// The property value "30.657,104.066" splits at the comma into latitude 30.657 and
		// longitude 104.066 in the cached model.
		assertEquals("30.657", model.mLatitude);
		assertEquals("104.066", model.mLongtitude);
	}

	@Test
	public void formChecksEachFieldInTurn() throws Exception {
		PerfectFragment perfect = openPerfect();
		// The prefilled phone is emptied so the phone checks can fail later in the sequence.
		type(perfect, R.id.editPhone, "");
		// Each step types value [1] into field [0] (skipped when null), submits, and expects error
		// [3] on field [2]; each step fixes the field that failed before, so the next check in
		// order is reached.
		Object[][] steps = {
				{0, null, R.id.editRestaurant, "餐厅名称不能为空！"},
				{R.id.editRestaurant, "小王饭店", R.id.editContacts, "负责人不能为空！"},
				{R.id.editContacts, "王五", R.id.editIDNum, "身份证不能为空！"},
				{R.id.editIDNum, "1101011990", R.id.editIDNum, "身份证为15或18位！"},
				{R.id.editIDNum, "11010119900101123Y", R.id.editIDNum, "请输入正确的身份证！"},
				{R.id.editIDNum, "110101900101123", R.id.editPhone, "手机号码不能为空！"},
				{R.id.editPhone, "23900000006", R.id.editPhone, "请输入正确的手机号！"},
				{R.id.editPhone, PHONE, R.id.editAddress, "餐厅地址不能为空！"},
				{R.id.editAddress, "锦江区春熙路8号", R.id.payType, "支付类型不能为空"}};
		// For example, the 10-character ID fails the length check, the 18-character one ending in
		// Y fails the ID check, and the 15-digit ID passes, so the error moves to the phone.
		for (Object[] step : steps) {
			if (step[1] != null) {
				type(perfect, (Integer) step[0], (String) step[1]);
			}
			click(perfect, R.id.btnSubmit);
			assertEquals(step[3], String.valueOf(((TextView) view(perfect, (Integer) step[2])).getError()));
			// No confirm dialog may appear while any check fails.
			assertNull(ShadowAlertDialog.getLatestAlertDialog());
		}
		click(perfect, R.id.payType);
		// With a WeChat pay type every field is valid, and submit asks for confirmation.
		popupClick(R.id.wechatContainer);
		click(perfect, R.id.btnSubmit);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(confirm.isShowing());
		assertEquals("请确认资料填写无误，提交后将进入审核", shadowOf(confirm).getMessage().toString());
	}
}
