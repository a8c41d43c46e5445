/*
 * Robolectric UI tests for the coupon screen opened from the person tab. The tab helper is the
 * shared path: it taps a tab button and checks the pager index. It then finds that tab's page
 * among the child fragments and waits until refreshing has stopped and the data rows reach the
 * expected count. Tests must set mCoupons through open before calling tab, because every tab
 * lookup goes through it.
 */
package com.daltalia.canguan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.daltalia.App;
import com.daltalia.canguan.view.coupon.AllCouponFragment;
import com.daltalia.canguan.view.coupon.BaseCouponFragment;
import com.daltalia.canguan.view.coupon.CouponFragment;
import com.daltalia.canguan.view.coupon.OverdueCouponFragment;
import com.daltalia.canguan.view.coupon.UnuseCouponFragment;
import com.daltalia.canguan.view.coupon.UsedCouponFragment;
import com.daltalia.model.PreferEntialModel;
import com.daltalia.view.custom.SwipeRefreshLayoutEx;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/** The coupon tabs, and load more asking for the tab's own next offset. */
public class CouponTest extends PersonTabBase {
	/**
	 * Set by each test when it opens the coupon screen. Holds the tab buttons, the pager and the
	 * child pages that tab() searches.
	 */
	private CouponFragment mCoupons;

	/** Taps a tab and waits until its page, refreshed, shows rows rows. */
	private ListView tab(int button, int index, Class<? extends BaseCouponFragment> page, int rows) {
		click(mCoupons, button);
		assertEquals(index, ((ViewPager) view(mCoupons, R.id.couponViewPager)).getCurrentItem());
		Fragment f = null;
		// Keeps the last fragment in the child manager that is of the requested class. If none
		// matches, f stays null.
		for (Fragment each : mCoupons.getChildFragmentManager().getFragments()) {
			f = page.isInstance(each) ? each : f;
		}
		ListView list = (ListView) view(f, R.id.listView);
		SwipeRefreshLayoutEx swipe = (SwipeRefreshLayoutEx) view(f, R.id.swipe_refresh);
		// Footer views, such as the load-more row, are subtracted so that rows counts data rows
		// only. Waiting for refreshing to end as well keeps the test from reading a list that is
		// still being replaced.
		waitFor(() -> !swipe.isRefreshing() && list.getCount() - list.getFooterViewsCount() == rows);
		return list;
	}

	private String cell(ListView list, int row, int id) {
		// Passing a null convertView makes the adapter bind a fresh row. The text comes from the
		// data even for rows that are not laid out on screen.
		return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
	}

	private static String day(int offset) {
		// The long literal keeps the product from overflowing int: 30 * 86400000 = 2,592,000,000,
		// which is above Integer.MAX_VALUE (2,147,483,647).
		return new SimpleDateFormat("MM月dd日").format(new Date(System.currentTimeMillis() + offset * 86400000L));
	}

	@SuppressWarnings("unchecked")
	@Test
	public void couponTabsListTheCouponsOfEachState() {
		personTab();
		mCoupons = open(person, R.id.couponContainer, CouponFragment.class);
		ListView all = tab(R.id.btn_one, 0, AllCouponFragment.class, 4);
		assertEquals("10", cell(all, 0, R.id.txtCoupon1));
		assertEquals("100", cell(all, 0, R.id.txtCoupon2));
		assertEquals("未使用", cell(all, 0, R.id.txtCoupon4));
		// The first coupon's validity runs from 10 days before today to 30 days after.
		assertEquals(day(-10) + "-" + day(30), cell(all, 0, R.id.txtCoupon5));
		assertEquals("已使用", cell(all, 2, R.id.txtCoupon4));
		// a coupon of another type shows nothing of the coupon its reused row showed
		((List<PreferEntialModel>) App.getInstance().getDataCacheService().get("CouponDataListAll")).get(1).preferentialtype = "1";
		// Row 0's view is handed back as the convertView for row 1, as ListView does when
		// recycling. The next line compares that view with a freshly bound row 1.
		View reused = all.getAdapter().getView(1, all.getAdapter().getView(0, null, all), all);
		assertEquals(cell(all, 1, R.id.txtCoupon1), ((TextView) reused.findViewById(R.id.txtCoupon1)).getText().toString());
		// The per-state tabs show 2, 1 and 1 rows, which together make the 4 rows of the all tab.
		assertEquals("10", cell(tab(R.id.btn_two, 1, UnuseCouponFragment.class, 2), 0, R.id.txtCoupon1));
		assertEquals("已使用", cell(tab(R.id.btn_three, 2, UsedCouponFragment.class, 1), 0, R.id.txtCoupon4));
		assertEquals("30", cell(tab(R.id.btn_four, 3, OverdueCouponFragment.class, 1), 0, R.id.txtCoupon2));
		// closing the screen closes its pages
		activity.onBackPressed();
		// Gives the fragment transactions started by the back press time to run before the manager
		// is inspected.
		idleFor(100);
		for (Fragment f : fm().getFragments()) {
			assertFalse(f instanceof BaseCouponFragment);
		}
	}

	@Test
	public void loadMoreAsksForTheTabsOwnNextOffset() {
		personTab();
		mCoupons = open(person, R.id.couponContainer, CouponFragment.class);
		// Loading the unused tab first gives it a page count of its own, so the all tab's load
		// more can be told apart from it.
		tab(R.id.btn_two, 1, UnuseCouponFragment.class, 2);
		ListView all = tab(R.id.btn_one, 0, AllCouponFragment.class, 4);
		SwipeRefreshLayoutEx swipe = (SwipeRefreshLayoutEx) all.getParent();
		// The last adapter position is the footer. Its first child is the loading indicator whose
		// visibility shows a load in progress.
		View footer = ((ViewGroup) all.getAdapter().getView(all.getCount() - 1, null, all)).getChildAt(0);
		// the user scrolls to the end of the list, where it comes to rest
		all.scrollListBy(10000);
		idleFor(100);
		// The idle scroll state is delivered to the swipe layout by hand, because the layout is
		// what starts load more.
		swipe.onScrollStateChanged(all, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		assertEquals(View.VISIBLE, footer.getVisibility());
		waitFor(() -> footer.getVisibility() == View.GONE);
		// The count stays at 4, so nothing was appended after the all tab's own rows.
		assertEquals(4, all.getCount() - all.getFooterViewsCount());
	}
}
