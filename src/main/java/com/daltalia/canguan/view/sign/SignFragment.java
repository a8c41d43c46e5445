/*
 * Hosts two tabs, an inbound list and a history list, in a swipeable pager with a tab indicator,
 * and shows either the content layout or a login prompt depending on login state. A page change
 * stores the new index and calls refresh; when the user is logged in, refresh shows layout1 and
 * refreshes the fragment at that index. Tapping the login image registers a one-shot local
 * receiver for "Action_Login" and opens the login screen. That receiver is unregistered on the
 * first matching broadcast, on a later tap, or when the view is destroyed.
 */
package com.daltalia.canguan.view.sign;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.daltalia.App;
import com.daltalia.canguan.R;
import com.daltalia.canguan.view.BaseResFragment;
import com.daltalia.canguan.view.LoginFragment;
import com.daltalia.view.BaseFragment;
import com.daltalia.view.adapter.CommonPagerAdapter;
import com.daltalia.view.custom.ScrollViewPager;
import com.daltalia.view.third.indicator.TabPageIndicator;

import java.util.ArrayList;
import java.util.List;

public class SignFragment extends BaseResFragment implements
		ViewPager.OnPageChangeListener {
	/**
	 * The order matches mTitles, with index 0 for the inbound tab and 1 for history; mIndex
	 * indexes into this list.
	 */
	private List<Fragment> mFragments = new ArrayList<Fragment>();
	private TabPageIndicator mIndicator;
	private ScrollViewPager mViewPager;
	private String[] mTitles = { "待收货", "历史订单" };

	private int mIndex = 0;
	private LinearLayout layout1;
	private LinearLayout layout2;
	private ImageView gotologin;
	private BroadcastReceiver mReceiver;

	@Override
	protected int getLayoutID() {
		return R.layout.fragment_sign;
	}

	@Override
	protected void init() {
		super.init();
		mIndicator = (TabPageIndicator) findViewById(R.id.signTabPageIndicator);
		// The indicator is bound to the pager below, so page selections reach onPageSelected
		// through this listener.
		mIndicator.setOnPageChangeListener(this);
		mViewPager = (ScrollViewPager) findViewById(R.id.signViewPager);
		mFragments.add(SignInboundFragment.create(R.id.signHeadContainer));
		mFragments.add(new SignHistoryFragment());
		mViewPager.setAdapter(new CommonPagerAdapter(getFragmentManager(),
				mFragments) {
			@Override
			public CharSequence getPageTitle(int position) {
				return mTitles[position];
			}
		});
		mIndicator.setViewPager(mViewPager);

		layout1 = (LinearLayout) findViewById(R.id.storeCollectLayout1);
		layout2 = (LinearLayout) findViewById(R.id.storeCollectLayout2);
		gotologin = (ImageView) findViewById(R.id.gotologin);
		gotologin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// listen once for the login result (in place of the last listener), then open the login screen
				if (mReceiver != null) {
					LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReceiver);
				}
				// A flag of 1 switches to the content layout; any other flag, including a missing
				// one (-1), leaves the layouts unchanged.
				mReceiver = new BroadcastReceiver() {

					@Override
					public void onReceive(Context context, Intent intent) {
						if (intent.getAction().equals("Action_Login")) {
							// The receiver removes itself on the first "Action_Login", so later
							// broadcasts have no effect here.
							LocalBroadcastManager.getInstance(getActivity())
									.unregisterReceiver(mReceiver);
							int flag = intent.getIntExtra("flag", -1);
							if (flag == 1) {
								layout1.setVisibility(View.VISIBLE);
								layout2.setVisibility(View.GONE);
							}
						}
					}
				};

				LocalBroadcastManager.getInstance(getActivity())
						.registerReceiver(mReceiver,
								new IntentFilter("Action_Login"));
				jumpTo(new LoginFragment());
			}
		});

	}

	@Override
	public void onDestroyView() {
		// Removes a receiver that is still registered because no login result arrived before the
		// view was destroyed.
		if (mReceiver != null) {
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReceiver);
		}
		super.onDestroyView();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		mIndex = position;
		refresh();
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void refresh() {
		super.refresh();
		if (App.getInstance().getUserService().isLogin()) {
			layout1.setVisibility(View.VISIBLE);
			layout2.setVisibility(View.GONE);
			try {
				// Any exception thrown by the child fragment's refresh is caught and ignored.
				if (mFragments != null && mFragments.size() > 0) {
					((BaseFragment) mFragments.get(mIndex)).refresh();
				}
			} catch (Exception e) {

			}

		} else {
			layout1.setVisibility(View.GONE);
			layout2.setVisibility(View.VISIBLE);
		}
	}
}
