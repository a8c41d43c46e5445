/*
 * Shared base for the app's screens: sends login requests to a single LoginFragment and home
 * requests to the first page of MainFragment.
 */
package com.daltalia.canguan.view;

import com.daltalia.App;
import com.daltalia.view.BaseFragment;

import java.beans.PropertyChangeEvent;

public class BaseResFragment extends BaseFragment {

	@Override
	protected int getLayoutID() {
		return 0;
	}

	@Override
	protected void jumpToLogin() {
		super.jumpToLogin();

		System.err.println(getClass().getName());

		// App.IsOpenLogin stops a second login screen being pushed while one is open;
		// LoginFragment clears it when its view is destroyed or login succeeds.
		if (!App.IsOpenLogin) {
			backStackBottom();
			
			LoginFragment fragment = new LoginFragment();
			jumpTo(fragment);

			App.IsOpenLogin = true;
		}
	}

	@Override
	protected void jumpToHome() {
		MainFragment fragment = (MainFragment) getFragmentManager()
				.findFragmentByTag(MainFragment.Tag);
		if (fragment != null) {
			fragment.pagerChange(0);
			fragment.refresh();
		}
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		System.err.println(event.getPropertyName());
		
		super.propertyChange(event);
	}
}
