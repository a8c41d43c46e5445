package com.daltalia.canguan;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.TextView;

import com.daltalia.App;
import com.daltalia.canguan.view.LoginFragment;
import com.daltalia.canguan.view.MainFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * Starts the backend stand-in on a free port for each test, points the app at it and drives MainActivity.
 * The seeded verified account is canguan01 / 123456.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected static final String USER = "canguan01";
	protected static final String PASSWORD = "123456";

	private Object mServer;
	protected MainActivity activity;

	/** A server given with -Dhannong.server is used as it is; otherwise each test starts its own. */
	@Before
	public void startServer() throws Exception {
		if (System.getProperty("hannong.server") == null) {
			Class<?> server = Class.forName("HanNongServer");
			mServer = server.getMethod("start", int.class).invoke(null, 0);
			int port = (Integer) server.getMethod("port").invoke(mServer);
			System.setProperty("hannong.server", "https://127.0.0.1:" + port);
			HttpsURLConnection.setDefaultSSLSocketFactory(
					((SSLContext) server.getMethod("ssl").invoke(null)).getSocketFactory());
		}
		App.IsOpenLogin = false;
		App.isEditInfo = false;
	}

	@After
	public void stopServer() throws Exception {
		if (mServer != null) {
			mServer.getClass().getMethod("stop").invoke(mServer);
			System.clearProperty("hannong.server");
		}
	}

	/** MainActivity past the welcome screen (and the guide, which a first run shows). */
	protected MainActivity start() {
		App.getInstance().getUserService().setShowGuide(false);
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		idleFor(2100);
		return activity;
	}

	protected void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Runs the main looper until the condition holds, while the app's requests run on their threads. */
	protected void waitFor(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 10000;
		try {
			while (System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				if (condition.call()) {
					return;
				}
				Thread.sleep(20);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		fail("timed out");
	}

	/**
	 * Waits until no request of the app runs on another thread (a thread just started, with no frame yet, counts
	 * as running) and the main looper has delivered the results, three polls in a row.
	 */
	protected void settle() {
		final int[] quiet = {0};
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				quiet[0] = busy() ? 0 : quiet[0] + 1;
				return quiet[0] >= 3;
			}
		});
	}

	private boolean busy() {
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			if (e.getKey() == Thread.currentThread()) {
				continue;
			}
			if (e.getValue().length == 0 && e.getKey().getName().startsWith("Thread-")) {
				return true;
			}
			for (StackTraceElement frame : e.getValue()) {
				if (frame.getClassName().startsWith("com.daltalia.")) {
					return true;
				}
			}
		}
		return !shadowOf(Looper.getMainLooper()).isIdle();
	}

	protected FragmentManager fm() {
		return activity.getSupportFragmentManager();
	}

	protected MainFragment main() {
		return (MainFragment) fm().findFragmentByTag(MainFragment.Tag);
	}

	/** The visible screen on top of the container. */
	protected Fragment top() {
		Fragment found = null;
		for (Fragment f : fm().getFragments()) {
			if (f != null && f.isAdded() && !f.isHidden() && f.getId() == R.id.container) {
				found = f;
			}
		}
		return found;
	}

	@SuppressWarnings("unchecked")
	protected <T extends Fragment> T waitForTop(final Class<T> c) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return c.isInstance(top());
			}
		});
		return (T) top();
	}

	protected View view(Fragment f, int id) {
		return f.getView().findViewById(id);
	}

	protected void click(Fragment f, int id) {
		view(f, id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected void type(Fragment f, int id, String text) {
		((TextView) view(f, id)).setText(text);
	}

	protected String lastToast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Taps login on the login screen on show with these name and password. */
	protected void loginOnScreen(String name, String password) {
		LoginFragment login = waitForTop(LoginFragment.class);
		type(login, R.id.editPhone, name);
		type(login, R.id.editPassword, password);
		click(login, R.id.btnLogin);
	}

	/** Logs in with the seeded account through LoginFragment. */
	protected void login() {
		LoginFragment login = new LoginFragment();
		fm().beginTransaction().add(R.id.container, login).addToBackStack(null).commit();
		shadowOf(Looper.getMainLooper()).idle();
		type(login, R.id.editPhone, USER);
		type(login, R.id.editPassword, PASSWORD);
		click(login, R.id.btnLogin);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return App.getInstance().getUserService().isLogin();
			}
		});
		idleFor(100);
	}
}
