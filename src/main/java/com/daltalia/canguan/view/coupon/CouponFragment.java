/*
 * Hosts the four coupon tabs in a swipe-able pager that is kept in step with a segmented radio
 * group. Picking a button moves the pager without animation. Selecting a page checks the matching
 * button, records the index and refreshes that tab, but only for a logged-in user. mIndex is the
 * state both paths share, and refresh reads it to pick the child to reload.
 */
package com.daltalia.canguan.view.coupon;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.RadioGroup;

import com.daltalia.App;
import com.daltalia.canguan.R;
import com.daltalia.view.BaseFragment;
import com.daltalia.view.adapter.CommonPagerAdapter;
import com.daltalia.view.custom.ScrollViewPager;

import java.util.ArrayList;
import java.util.List;

public class CouponFragment extends BaseFragment implements
		RadioGroup.OnCheckedChangeListener, ViewPager.OnPageChangeListener {

	private RadioGroup mRadioGroup;
	private ScrollViewPager mViewPager;
	private List<Fragment> mFragments = new ArrayList<Fragment>();
	/**
	 * Index of the visible page, from 0 to 3, which refresh uses to choose the child fragment.
	 */
	private int mIndex;

	/**
	 * The order here fixes the page index: 0 is type -1, 1 is type 0, 2 is type 1 and 3 is type 2.
	 * The button mapping below depends on this order.
	 */
	public CouponFragment() {
		super();
		mFragments.add(new AllCouponFragment());
		mFragments.add(new UnuseCouponFragment());
		mFragments.add(new UsedCouponFragment());
		mFragments.add(new OverdueCouponFragment());
	}

	@Override
	protected void init() {
		super.init();

		mRadioGroup = (RadioGroup) findViewById(R.id.couponSegmentRadioGroup);
		mRadioGroup.setOnCheckedChangeListener(this);
		mViewPager = (ScrollViewPager) findViewById(R.id.couponViewPager);
		mViewPager.setAdapter(new CommonPagerAdapter(getChildFragmentManager(),
				mFragments));
		mViewPager.setOnPageChangeListener(this);
	}

	@Override
	protected int getLayoutID() {

		return R.layout.fragment_coupon;
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// If the pager page really changes, ViewPager calls onPageSelected, which is where the
		// refresh happens.
		switch (checkedId) {
		case R.id.btn_one:
			mViewPager.setCurrentItem(0, false);
			mIndex=0;
			break;
		case R.id.btn_two:
			mViewPager.setCurrentItem(1, false);
			mIndex=1;
			break;
		case R.id.btn_three:
			mViewPager.setCurrentItem(2, false);
			mIndex=2;
			break;
		case R.id.btn_four:
			mViewPager.setCurrentItem(3, false);
			mIndex=3;
			break;
		default:
			break;
		}
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int arg0) {
		// Checking a button fires onCheckedChanged, which sets the pager to this same page, so the
		// two listeners settle without looping.
		switch (arg0) {
		case 0:
			mRadioGroup.check(R.id.btn_one);
			break;
		case 1:
			mRadioGroup.check(R.id.btn_two);
			break;
		case 2:
			mRadioGroup.check(R.id.btn_three);
			break;
		case 3:
			mRadioGroup.check(R.id.btn_four);
			break;
		default:
			break;
		}
		mIndex = arg0;
		refresh();
	}

	@Override
	public void refresh() {
		super.refresh();
		// Tabs are not reloaded while logged out.
		if (App.getInstance().getUserService().isLogin()) {
			BaseFragment fragment = (BaseFragment) mFragments.get(mIndex);
			fragment.refresh();
		} 
	}
}
