/*
 * Shows the welcome layout for two seconds, then swaps itself for the guide or the main page, as
 * the user service's isShowGuide decides.
 */
package com.daltalia.canguan.view;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.daltalia.App;
import com.daltalia.canguan.R;
import com.daltalia.view.BaseFragment;

public class WelcomeFragment extends BaseFragment {

	@Override
	protected int getLayoutID() {
		return R.layout.fragment_welcome;
	}

	@Override
	protected void init() {
		super.init();
		mRootView.postDelayed(new Runnable() {
			public void run() {
				// The fragment may have been detached during the delay, and a transaction from it
				// would then fail.
				if (!isAdded()) {
					return;
				}
				if (App.getInstance().getUserService().isShowGuide()) {
					replace(new GuideFragment());
				} else {
					replace(new MainFragment(), MainFragment.Tag);
				}
			}
		}, 2000);
	}

	@Override
	protected void replace(final Fragment f, final int layoutID, String tag) {
		final FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.remove(this);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft.replace(layoutID, f, tag);
		// Allowing state loss stops a commit after the activity has saved its state from throwing.
		ft.commitAllowingStateLoss();
	}
}
