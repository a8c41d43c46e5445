package com.daltalia.canguan;

import static org.junit.Assert.assertNotNull;

import android.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.daltalia.App;
import com.daltalia.canguan.view.MainFragment;
import com.daltalia.canguan.view.PersonFragment;
import com.daltalia.model.User;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Logged in as the seeded account on the person tab, from where settings, account, coupons and messages open. */
public abstract class PersonTabBase extends AppTestBase {
	protected PersonFragment person;

	protected void personTab() {
		start();
		login();
		MainFragment main = waitForTop(MainFragment.class);
		click(main, R.id.tabPerson);
		person = (PersonFragment) main.getFragments().get(4);
		waitFor(() -> person.getView() != null);
	}

	/** Taps a view of the screen and waits for the screen it opens. */
	protected <T extends Fragment> T open(Fragment from, int id, Class<T> c) {
		click(from, id);
		return waitForTop(c);
	}

	protected String text(Fragment f, int id) {
		return ((TextView) view(f, id)).getText().toString();
	}

	protected void waitText(Fragment f, int id, String text) {
		waitFor(() -> text.equals(text(f, id)));
	}

	/** Waits until the toast was shown (later ones may follow it). */
	protected void waitToast(String text) {
		waitFor(() -> ShadowToast.showedToast(text));
	}

	protected void waitVisibility(Fragment f, int id, int visibility) {
		waitFor(() -> view(f, id).getVisibility() == visibility);
	}

	/** Taps a button of the dialog on show. */
	protected void dialogButton(int which) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		dialog.getButton(which).performClick();
		idleFor(0);
	}

	protected User user() {
		return App.getInstance().getUserService().getCurrentUser();
	}
}
