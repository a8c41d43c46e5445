/*
 * Checks the person tab of the main screen: its counts and labels for a logged-in account and
 * their reset on logout, and the avatar change through the gallery or camera followed by the crop
 * screen. pickAndCrop answers the gallery and crop intents with PNG files so the upload sends a
 * known file, which the tests fetch back from the server and compare. The last test expires the
 * token before the upload and expects the login screen.
 */
package com.daltalia.canguan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.daltalia.App;
import com.daltalia.canguan.view.LoginFragment;
import com.daltalia.canguan.view.MainFragment;
import com.daltalia.canguan.view.PersonFragment;
import com.daltalia.canguan.view.coupon.CouponFragment;
import com.daltalia.canguan.view.order.OrderFragment;
import com.daltalia.canguan.view.person.SettingFragment;

import org.json.JSONObject;
import org.junit.Test;
import static org.robolectric.Shadows.shadowOf;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;

import javax.imageio.ImageIO;

/** The person centre and its avatar, and the token timeout reported by a service. */
public class PersonTest extends AccountTestBase {

	private PersonFragment openPerson() {
		MainFragment main = waitForTop(MainFragment.class);
		click(main, R.id.tabPerson);
		// The person tab is fragment 4 of the main screen.
		return (PersonFragment) main.getFragments().get(4);
	}

	private String text(PersonFragment person, int id) {
		return ((TextView) view(person, id)).getText().toString();
	}

	/** Taps the avatar and then the popup's button (R.id.btnTop camera, R.id.btnBottom gallery). */
	private void avatarPopup(PersonFragment person, int button, String label) {
		click(person, R.id.imgAvatar);
		PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		// The label is checked as well, so btnTop and btnBottom cannot be mixed up.
		Button b = (Button) popup.getContentView().findViewById(button);
		assertEquals(label, b.getText().toString());
		b.performClick();
		// Runs the click's posted work so the started intent can be read.
		idleFor(0);
	}

	/** Picks a photo in the gallery and crops it; returns the cropped file. */
	private File pickAndCrop(PersonFragment person) throws Exception {
		avatarPopup(person, R.id.btnBottom, "从相册选择");
		Intent pick = started(Intent.ACTION_GET_CONTENT);
		// The gallery is asked for any image type.
		assertEquals("image/*", pick.getType());
		answer(pick, Uri.fromFile(png(new File(activity.getCacheDir(), "gallery.png"))));
		Intent crop = started("com.android.camera.action.CROP");
		// The crop request carries the file it should write to; the test writes a PNG there before
		// answering, as the cropper would.
		Uri output = crop.getParcelableExtra("output");
		File cropped = png(new File(output.getPath()));
		answer(crop, output);
		return cropped;
	}

	@Test
	public void personCentreShowsTheAccountAndItsCounts() throws Exception {
		start();
		final PersonFragment person = openPerson();
		// Logs in through the person tab's own link rather than a base helper.
		click(person, R.id.txtUnlogin);
		loginOnScreen(USER, PASSWORD);
		waitForTop(MainFragment.class);
		// The counts are fetched only after the account is verified, from the same Toer getNum
		// service, so the screen's numbers are compared with the server's.
		waitFor(() -> App.getInstance().getUserService().isVerify());
		final JSONObject counts = server("Toer", "getNum", "userid", user().mUserID, "tokenid", user().mTokenID)
				.getJSONObject("data");
		// orderNum is awaited first because the counts arrive after login; the other fields are
		// read once it matches.
		waitFor(() -> counts.getString("ordernum").equals(text(person, R.id.orderNum)));

		assertEquals(counts.getString("msgnum"), text(person, R.id.msgNum));
		assertEquals(counts.getString("collectnum"), text(person, R.id.collectNum));
		// The red spot is hidden when isread is "1" and shown otherwise.
		assertEquals("1".equals(counts.getString("isread")) ? View.GONE : View.VISIBLE,
				view(person, R.id.redspot).getVisibility());
		assertEquals("王老板", text(person, R.id.txtNickName));
		assertEquals(activity.getString(R.string.bind), text(person, R.id.txtBind));
		assertEquals(View.GONE, view(person, R.id.txtUnlogin).getVisibility());
		// The avatar is clickable only while logged in; after logout it has no listener.
		assertTrue(view(person, R.id.imgAvatar).hasOnClickListeners());

		click(person, R.id.couponContainer);
		waitForTop(CouponFragment.class);
		// Each page is left with back so the next tap reaches the person tab again.
		activity.onBackPressed();
		idleFor(100);
		click(person, R.id.orderContainer);
		waitForTop(OrderFragment.class);
		activity.onBackPressed();
		idleFor(100);

		click(person, R.id.setting);
		click(waitForTop(SettingFragment.class), R.id.btnLogout);
		waitFor(() -> !App.getInstance().getUserService().isLogin());
		waitForTop(MainFragment.class);
		assertEquals(View.VISIBLE, view(person, R.id.txtUnlogin).getVisibility());
		assertEquals(View.GONE, view(person, R.id.txtNickName).getVisibility());
		assertEquals(activity.getString(R.string.unbind), text(person, R.id.txtBind));
		// On logout the counts are cleared to empty text, not to zero.
		assertEquals("", text(person, R.id.orderNum));
		assertFalse(view(person, R.id.imgAvatar).hasOnClickListeners());
	}

	@Test
	public void galleryPhotoBecomesTheAvatarOnTheServer() throws Exception {
		start();
		loginVerified();
		PersonFragment person = openPerson();
		File cropped = pickAndCrop(person);
		waitFor(() -> "修改头像成功".equals(lastToast()));

		String avatar = server("Toer", "login", "username", USER, "pwd", PASSWORD).getJSONObject("data").getString("avator");
		assertTrue(avatar, avatar.startsWith(System.getProperty("hannong.server") + "/hannong/upload/"));
		// The uploaded file is byte for byte the cropped PNG.
		assertArrayEquals(bytes(cropped), get(avatar));
	}

	@Test
	public void cameraPhotoBecomesTheAvatarOnTheServer() throws Exception {
		// External storage is set mounted before the app starts.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		start();
		loginVerified();
		PersonFragment person = openPerson();
		avatarPopup(person, R.id.btnTop, "拍照");
		// a cancelled camera opens no cropper
		shadowOf(activity).receiveResult(started(MediaStore.ACTION_IMAGE_CAPTURE), Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		avatarPopup(person, R.id.btnTop, "拍照");
		Intent camera = started(MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera's EXTRA_OUTPUT file is written before answering, as a camera app would.
		png(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		answer(camera, null);
		Intent crop = started("com.android.camera.action.CROP");
		File cropped = new File(((Uri) crop.getParcelableExtra("output")).getPath());
		// The crop result is a 30x30 image; reading width 30 back from the server shows that the
		// cropped file, not the camera one, was uploaded.
		ImageIO.write(new BufferedImage(30, 30, BufferedImage.TYPE_INT_RGB), "png", cropped);
		answer(crop, null);
		waitFor(() -> "修改头像成功".equals(lastToast()));

		String avatar = server("Toer", "login", "username", USER, "pwd", PASSWORD).getJSONObject("data").getString("avator");
		assertTrue(avatar, avatar.startsWith(System.getProperty("hannong.server") + "/hannong/upload/"));
		assertEquals(30, ImageIO.read(new ByteArrayInputStream(get(avatar))).getWidth());
	}

	@Test
	public void expiredTokenOnUploadOpensLogin() throws Exception {
		start();
		loginVerified();
		final PersonFragment person = openPerson();
		// The first counts load finishes with the valid token before it is expired.
		waitFor(() -> !text(person, R.id.orderNum).isEmpty());
		expireToken();
		pickAndCrop(person);
		waitForTop(LoginFragment.class);

		// The expired token on the upload sends the user to login with this toast.
		assertEquals("登录已过期，请重新登录", lastToast());
	}
}
