/*
 * Home screen with an auto-scrolling banner, a search box with a category popup and shortcut
 * buttons that open other screens. Banner data arrives asynchronously: registerListener subscribes
 * to the Other_Service and requests banners, propertyChange feeds the Pro_Advertising list into
 * the pager adapter, and onDestroyView drops the subscription. A click stores a target fragment in
 * a field, then a login and verification check decides whether to open it now or after
 * MainFragment verifies the merchant.
 */
package com.daltalia.canguan.view;

import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.daltalia.App;
import com.daltalia.canguan.R;
import com.daltalia.canguan.view.home.HotSpotFragment;
import com.daltalia.canguan.view.home.HotStoreFragment;
import com.daltalia.canguan.view.home.PurchaseFragment;
import com.daltalia.canguan.view.home.SpecialOfferFragment;
import com.daltalia.canguan.view.order.OrderFragment;
import com.daltalia.canguan.view.search.SearchFragment;
import com.daltalia.canguan.view.store.StoreCollectFragment;
import com.daltalia.service.OthersServices;
import com.daltalia.view.BaseFragment;
import com.daltalia.view.adapter.AdvPagerAdapter;
import com.daltalia.view.custom.ScrollViewPager;
import com.daltalia.view.third.indicator.CirclePageIndicator;

import java.beans.PropertyChangeEvent;
import java.util.List;

public class HomeFragment extends BaseResFragment {
	private TextView mCategory;
	private View mSearchCategory;
	private ScrollViewPager mAdvViewPager;
	private AdvPagerAdapter mAdvPagerAdapter;
	private CirclePageIndicator mAdvIndicator;

	private PopupWindow mPopWindow;

	private EditText mEditSearch;
	/**
	 * Target chosen by the last click; kept in a field so the deferred Runnable in onClick can
	 * open it after verification.
	 */
	private BaseFragment fragment;
	/**
	 * 0 or 1, set by the popup's first or second entry and passed to SearchFragment.create.
	 */
	private int mSearchType = 0;

	@Override
	protected int getLayoutID() {
		return R.layout.fragment_home;
	}

	@Override
	protected void init() {
		super.init();

		mSearchCategory = findViewById(R.id.searchCategory);
		mCategory = (TextView) findViewById(R.id.txtCategory);

		mEditSearch = (EditText) findViewById(R.id.editSearch);

		mAdvViewPager = (ScrollViewPager) findViewById(R.id.advViewpager);
		mAdvIndicator = (CirclePageIndicator) findViewById(R.id.advIndicator);
		mAdvViewPager.setCanScroll(true);
		// Child fragment manager, because the banner pages are fragments nested inside this one.
		mAdvPagerAdapter = new AdvPagerAdapter(getChildFragmentManager());
		mAdvViewPager.setAdapter(mAdvPagerAdapter);
		mAdvIndicator.setViewPager(mAdvViewPager);

		mAdvPagerAdapter.notifyDataSetChanged();
		
		// A logged-in user triggers a merchant verification through MainFragment at once, with no
		// follow-up action.
		if(App.getInstance().getUserService().isLogin()){
			MainFragment fragment = (MainFragment) getFragmentManager()
					.findFragmentByTag(MainFragment.Tag);
			if (fragment != null) {
				fragment.asyncVerifyMerReg(null);
			}
		}
	}

	@Override
	protected void registerListener() {
		int[] ids = { R.id.searchCategory, R.id.imgSearch, R.id.myOrder,
				R.id.specialOffer, R.id.purchase, R.id.storeCollect,
				R.id.hotSpot, R.id.hotStore };
		View view = null;
		for (int i = 0; i < ids.length; i++) {
			view = findViewById(ids[i]);
			view.setOnClickListener(this);
		}
		// Subscribing before requesting the banners puts the listener in place when the
		// Pro_Advertising result is published.
		App.getInstance()
				.getService("Other_Service", OthersServices.class)
				.addPropertyChangeListener(this);
		App.getInstance()
				.getService("Other_Service", OthersServices.class)
				.asyncGetBanner("1");

		super.registerListener();
	}

	@Override
	public void onResume() {
		// Auto-scroll runs only while the fragment is resumed and is stopped again in onPause.
		mAdvViewPager.showAuto();
		super.onResume();
	}

	@Override
	public void onPause() {
		mAdvViewPager.stopAuto();
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		App.getInstance()
				.getService("Other_Service", OthersServices.class)
				.removePropertyChangeListener(this);

		super.onDestroyView();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);

		switch (v.getId()) {
		// The category button and the popup items return early: they only change search state and
		// never navigate.
		case R.id.searchCategory:
			openSearchCategory();
			return;
		case R.id.imgSearch:
			// Search uses the selected category and the typed text, then clears the box.
			fragment = SearchFragment.create(mSearchType, mEditSearch.getText()
					.toString());
			mEditSearch.setText("");
			break;
		case R.id.myOrder:
			fragment = new OrderFragment();
			break;
		case R.id.specialOffer:
			fragment = new SpecialOfferFragment();
			break;
		case R.id.purchase:
			fragment = new PurchaseFragment();
			break;
		case R.id.storeCollect:
			fragment = new StoreCollectFragment();
			break;
		case R.id.hotSpot:
			fragment = new HotSpotFragment();
			break;
		case R.id.hotStore:
			fragment = new HotStoreFragment();
			break;
		case R.id.text1:
			mCategory.setText(((TextView) v).getText());
			mSearchType = 0;
			mPopWindow.dismiss();
			return;
		case R.id.text2:
			mCategory.setText(((TextView) v).getText());
			mSearchType = 1;
			mPopWindow.dismiss();
			return;
		default:
			break;
		}

		// Logged-out users are sent straight to the target. Logged-in users need merchant
		// verification only for store favourites and my orders; if not yet verified, the jump is
		// handed to MainFragment.asyncVerifyMerReg as a Runnable, and if MainFragment is not found
		// nothing opens.
		if (!App.getInstance().getUserService().isLogin()) {
			jumpTo(fragment);
		} else if (App.getInstance().getUserService().isLogin()
				&& (v.getId() == R.id.storeCollect || v.getId() == R.id.myOrder)) {
			// 店铺收藏和我的订单 必须要通过验证才能进入
			if (App.getInstance().getUserService().isVerify()) {
				jumpTo(fragment);
			} else {
				Runnable runnable = new Runnable() {
					@Override
					public void run() {
						// Reads the fragment field when it runs, so it opens whatever target is
						// stored at that moment.
						if (fragment != null) {
							jumpTo(fragment);
						}
					}
				};
				MainFragment mainFragment = (MainFragment) getFragmentManager()
						.findFragmentByTag(MainFragment.Tag);
				if (mainFragment != null) {
					mainFragment.asyncVerifyMerReg(runnable);
				}
			}
		} else {
			jumpTo(fragment);
		}
	}

	@Override
	public void propertyChange(final PropertyChangeEvent event) {
		super.propertyChange(event);
		// Only the Pro_Advertising property updates the banners; its new value is passed to the
		// adapter as a List.
		if ("Pro_Advertising".equalsIgnoreCase(event.getPropertyName())) {
			mAdvPagerAdapter.setAdvModels((List) event.getNewValue());
			mAdvPagerAdapter.notifyDataSetChanged();
		}
	}

	private void openSearchCategory() {

		View contentView = getActivity().getLayoutInflater().inflate(
				R.layout.search_pop, null);
		TextView text1 = (TextView) contentView.findViewById(R.id.text1);
		TextView text2 = (TextView) contentView.findViewById(R.id.text2);
		text1.setOnClickListener(this);
		text2.setOnClickListener(this);

		mPopWindow = new PopupWindow();
		mPopWindow.setHeight(LayoutParams.WRAP_CONTENT);
		mPopWindow.setWidth(LayoutParams.WRAP_CONTENT);
		mPopWindow.setContentView(contentView);
		// Focusable and outside-touchable with a background drawable set lets a tap outside the
		// popup dismiss it.
		mPopWindow.setFocusable(true);
		mPopWindow.setOutsideTouchable(true);
		mPopWindow.setTouchable(true);
		mPopWindow.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.top_center_pop_frame));

		// Places the popup under the category view with a 10dp gap: a view top at 300px, height
		// 60px and density 2.0 give y = 300 + 60 + 20 = 380.
		int[] location = new int[2];
		mSearchCategory.getLocationOnScreen(location);
		int y = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				10, getResources().getDisplayMetrics());

		mPopWindow.showAtLocation(mSearchCategory, Gravity.NO_GRAVITY,
				location[0], location[1] + mSearchCategory.getHeight() + y);
	}

}
