package com.daltalia.canguan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.daltalia.App;
import com.daltalia.canguan.view.LoginFragment;
import com.daltalia.model.User;
import com.daltalia.util.MD5Util;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowActivity;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/** Helpers for the account tests: direct calls to the backend stand-in, log in as any account, photos. */
public abstract class AccountTestBase extends AppTestBase {

	/** GET servlet?behavior=... on the backend stand-in; its JSON reply. */
	protected JSONObject server(String servlet, String behavior, String... nameValues) throws Exception {
		StringBuilder url = new StringBuilder(System.getProperty("hannong.server"))
				.append("/hannong/basic/").append(servlet).append(".hoyip?behavior=").append(behavior);
		for (int i = 0; i + 1 < nameValues.length; i += 2) {
			url.append('&').append(nameValues[i]).append('=').append(URLEncoder.encode(nameValues[i + 1], "UTF-8"));
		}
		return new JSONObject(new String(get(url.toString()), "UTF-8"));
	}

	/** The body of a GET. */
	protected byte[] get(String url) throws Exception {
		InputStream in = new URL(url).openStream();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	/** A new, unverified account with the password PASSWORD. */
	protected void register(String phone) throws Exception {
		server("Toer", "register", "phone", phone, "pwd", MD5Util.getMD5String(PASSWORD), "usertype", "3");
	}

	/** Logs in through LoginFragment as name / PASSWORD. */
	protected void loginAs(String name) {
		LoginFragment login = new LoginFragment();
		fm().beginTransaction().add(R.id.container, login).addToBackStack(null).commit();
		idleFor(0);
		type(login, R.id.editPhone, name);
		type(login, R.id.editPassword, PASSWORD);
		click(login, R.id.btnLogin);
		waitFor(() -> App.getInstance().getUserService().isLogin());
		idleFor(100);
	}

	/** Logs in with the seeded account and waits for the check that follows a login. */
	protected void loginVerified() {
		login();
		waitFor(() -> App.getInstance().getUserService().isVerify());
	}

	protected User user() {
		return App.getInstance().getUserService().getCurrentUser();
	}

	/** Ends the user's session on the server, as a login elsewhere or a timeout does. */
	protected void expireToken() throws Exception {
		server("Toer", "logout", "userid", user().mUserID, "tokenid", user().mTokenID);
	}

	/** A small PNG file. */
	protected File png(File file) throws Exception {
		file.getParentFile().mkdirs();
		BufferedImage image = new BufferedImage(50, 20, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics g = image.getGraphics();
		g.setColor(Color.ORANGE);
		g.fillRect(0, 0, 50, 20);
		ImageIO.write(image, "png", file);
		return file;
	}

	/** The intent the app last started for a result, checked for its action. */
	protected Intent started(String action) {
		ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(action, next.intent.getAction());
		return next.intent;
	}

	/** Answers an intent started for a result, as the picker, camera or cropper does. */
	protected void answer(Intent request, Uri data) {
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, data == null ? null : new Intent().setData(data));
		idleFor(0);
	}

	protected byte[] bytes(File file) throws Exception {
		return Files.readAllBytes(file.toPath());
	}
}
