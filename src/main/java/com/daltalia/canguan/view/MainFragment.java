/*
 * Hosts five tab pages in a swipe pager and keeps the bottom tab bar in step with the selected
 * page. A tab click turns a view id into mIndex. Pages 2 and 3 open for a logged-in user only once
 * verification is saved, or once a background server check confirms it. That check's JSON status
 * decides whether to open the page, offer logout, go to login or go to PerfectFragment. Each page
 * change repaints the tab icons and text colours and asks a page fragment to refresh, while logout
 * clears cached data and the user and returns the pager to page 0.
 */
package com.daltalia.canguan.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.daltalia.App;
import com.daltalia.canguan.R;
import com.daltalia.canguan.view.shopcar.ShopCarFragment;
import com.daltalia.canguan.view.sign.SignFragment;
import com.daltalia.canguan.view.store.StoreCircleFragment;
import com.daltalia.log.Log;
import com.daltalia.model.User;
import com.daltalia.service.DataCacheService;
import com.daltalia.service.HanNongSite;
import com.daltalia.util.T;
import com.daltalia.view.BaseFragment;
import com.daltalia.view.adapter.CommonPagerAdapter;
import com.daltalia.view.custom.ScrollViewPager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MainFragment extends BaseFragment implements ViewPager.OnPageChangeListener {
	/**
	 * Tag that logout() uses to find this fragment again in the fragment manager.
	 */
	public static final String Tag = "MainFragment.Tag";
	private ScrollViewPager mViewPager;
	
	/**
	 * Page index set by the last tab click or by pagerChange; read later by the verification
	 * callback and by onPageSelected.
	 */
	private int mIndex;
	/**
	 * The arrays below are parallel: position i in each describes the same tab, and that order
	 * must match the order of pages added in the constructor.
	 */
	private int[] mIDs = new int[] {R.id.tabHome,R.id.tabStore,R.id.tabShopCar,R.id.tabSign,R.id.tabPerson};
	private int[] mImageIDs = new int[] {R.id.imageView1,R.id.imageView2,R.id.imageView3,R.id.imageView4,R.id.imageView5}; 
	private int[] mTextIDs = new int[] {R.id.textView1,R.id.textView2,R.id.textView3,R.id.textView4,R.id.textView5};
	private int[] mDrawables = new int[] {R.drawable.home,R.drawable.store,R.drawable.shopcar,R.drawable.sign,R.drawable.person};
	private int[] mDrawableChecked = new int[] {R.drawable.home_checked,R.drawable.store_checked,R.drawable.shopcar_checked,R.drawable.sign_checked,R.drawable.person_checked};
	private ImageView[] mTabImages = new ImageView[5];
	private TextView[]  mTextViews = new TextView[5];
	/**
	 * Filled in the constructor in tab order, so index i here is the page for index i of the tab
	 * arrays.
	 */
	private List<Fragment> mFragments = new ArrayList<Fragment>();
	
	private CommonPagerAdapter mAdapter;
	
	public MainFragment() {
		mFragments.add(new HomeFragment());
		mFragments.add(new StoreCircleFragment());
		mFragments.add(new ShopCarFragment());
		mFragments.add(new SignFragment());
		mFragments.add(new PersonFragment());
	}
	
	@Override
	protected int getLayoutID() {
		return R.layout.fragment_main;
	}
	
	@Override
	protected void init() {
		super.init();
		mViewPager = (ScrollViewPager) findViewById(R.id.viewPager);
		mViewPager.setAdapter(mAdapter = new CommonPagerAdapter(getFragmentManager(), mFragments));
		mViewPager.setOnPageChangeListener(this);
		
		// Wires each tab container to onClick and caches its icon and label, found inside that
		// container, for setPagerSelection.
		for(int i=0;i<mIDs.length;i++)
		{
			int id = mIDs[i];
			View view = findViewById(id);
			view.setOnClickListener(this);
			mTabImages[i] = (ImageView) view.findViewById(mImageIDs[i]);
			mTextViews[i] = (TextView)  view.findViewById(mTextIDs[i]);
		}
		// Must come after the loop, because setPagerSelection reads the cached icon and label
		// views.
		setPagerSelection(0);
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.tabHome:mIndex=0;break;
		case R.id.tabStore:mIndex=1;break;
		case R.id.tabShopCar:mIndex=2;break;
		case R.id.tabSign:mIndex=3;break;
		case R.id.tabPerson:mIndex=4;break;
		default:break;
		}
		
		// A user who is not logged in gets any page directly, with no verification check.
		if(!App.getInstance().getUserService().isLogin())
		{
			mViewPager.setCurrentItem(mIndex, false);
		}else{
			if(App.getInstance().getUserService().isLogin())
			{
				// 这两个页签需要先通过资料审核
				if(mIndex==2 || mIndex==3)
				{
					// A saved verification flag skips the network round trip; otherwise the page
					// opens only if the server answers status 1, which runs the callback.
					if(App.getInstance().getUserService().isVerify())
					{
						mViewPager.setCurrentItem(mIndex, false);
					}else{
						// The callback reads mIndex when it runs, so a tab clicked while the
						// request is pending decides which page opens.
						asyncVerifyMerReg(new Runnable() {
							@Override
							public void run() {
								mViewPager.setCurrentItem(mIndex, false);
							}
						});
					}
				}else{
					mViewPager.setCurrentItem(mIndex, false);
				}
			}
		}
	}
	
	public List<Fragment> getFragments()
	{
		return mFragments;
	}
	
	/**
	 * Does nothing until init has found the pager; unlike tab clicks it animates the switch and
	 * skips the verification check.
	 */
	public void pagerChange(int index)
	{
		if(mViewPager != null)
		{
			mIndex = index;
			mViewPager.setCurrentItem(index);
		}
	}
	
	
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		
	}

	@Override
	public void onPageSelected(int index) {
		setPagerSelection(index);
		// Refreshes the page at mIndex, which tab clicks and pagerChange set before moving the
		// pager.
		BaseFragment fragment = (BaseFragment) ((CommonPagerAdapter)mViewPager.getAdapter()).getItem(mIndex);
		if(fragment !=  null) fragment.refresh();
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		
	}
	
	/**
	 * Resets every tab to its plain icon and tabitem colour, then marks only index with its
	 * checked icon and green text; e.g. index 2 shows shopcar_checked. index must be 0 to 4.
	 */
	private void setPagerSelection(int index)
	{
		int color = getResources().getColor(R.color.tabitem_textcolor);
		for(int i=0;i<mTabImages.length;i++)
		{
			mTabImages[i].setImageResource(mDrawables[i]);
			mTextViews[i].setTextColor(color);
		}
		mTabImages[index].setImageResource(mDrawableChecked[index]);
		mTextViews[index].setTextColor(getResources().getColor(R.color.head_green));
	}
	
	public void asyncVerifyMerReg(final Runnable callBack)
	{
		// Runs off the main thread; any failure, including a missing current user, is logged and
		// leaves result empty.
		new AsyncTask<Void, Void, String>(){
			@Override
			protected String doInBackground(Void... params) {
				String result = "";
				try {
					User user = App.getInstance().getUserService().getCurrentUser();
					String url = HanNongSite.generateRequestUrl("https://203.0.113.10:8080/app/basic/RestaurantInit.hoyip?behavior=verifyRestaurant", 
							new String[]{"userid",user.mUserID,"tokenid",user.mTokenID});
					result = HanNongSite.getInstance().httpRequest(url);
				} catch (Exception e) {
					Log.e("", e);
				}
				return result;
			}
			
			@Override
			protected void onPostExecute(String result) {
				// An empty or non-JSON result throws here and ends in the server_error toast.
				try {
					System.err.println(result);
					JSONObject json = new JSONObject(result);
					int status = json.getInt("status");
					switch (status) {
					case 1://已核实
						// The pay type from data (0 when absent) is stored on the user and saved,
						// verification is saved as true, and only then is the page opened.
						int payType = json.optInt("data");
						User user = App.getInstance().getUserService().getCurrentUser();
						user.mPayType = payType;
						App.getInstance().getUserService().setUser(user);
						App.getInstance().getUserService().savePayType(payType);
						App.getInstance().getUserService().saveVerify(true);
						if(callBack != null) callBack.run();
						break;
					case -1://资料审核中
						// Verification stays false; the dialog lets the user stay on the current
						// page or log out.
						App.getInstance().getUserService().saveVerify(false);
						new AlertDialog.Builder(getActivity()).setTitle("温馨提示")
						.setMessage("资料审核中,可继续查看商铺商品或退出登录")
						.setNegativeButton("取消", null)
						.setPositiveButton("退出登录", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								logout();
							}
						}).show();
						break;
					case -991:
						// App.IsOpenLogin keeps the login page from being pushed more than once;
						// the back stack is taken to its bottom before the jump.
						App.getInstance().getUserService().saveVerify(false);
						T.showShort(getActivity(), json.optString("msg"));
						if(!App.IsOpenLogin)
						{
							backStackBottom();
							jumpTo(new LoginFragment());
							App.IsOpenLogin = true;
						}
						break;
					case -2:
					case -3:
						// Both statuses show the server's msg and then open PerfectFragment.
						App.getInstance().getUserService().saveVerify(false);
						T.showShort(getActivity(), json.optString("msg"));
						jumpTo(new PerfectFragment());
						break;
					default:
						// Any other status shows msg and saves verification as false, so the next
						// click on page 2 or 3 asks the server again.
						App.getInstance().getUserService().saveVerify(false);
						T.showShort(getActivity(), json.optString("msg"));
						break;
					}
				} catch (Exception e) {
					Log.e("", e);
					T.showLong(getActivity(), R.string.server_error);
				}
			}
		}.execute();
	}
	
	/**
	 * Runs the server logout in the background; onPostExecute clears the data cache and the user
	 * and shows the success toast whatever the request returned.
	 */
	private void logout()
	{
		new AsyncTask<Void, Void, String>(){
			@Override
			protected String doInBackground(Void... params) {
				String result = "";
				try {
					User user = App.getInstance().getUserService().getCurrentUser();
					
					result = App.getInstance().getUserService().logout(user.mUserID,user.mTokenID);
					System.err.println(result);
				} catch (Exception e) {
					Log.e("", e);
				}
				return result;
			}
			@Override
			protected void onPostExecute(String result) {
				T.showLong(getActivity(), R.string.logout_success);
				//清除数据缓存服务
				App.getInstance().getService("DataCache_Service", DataCacheService.class).clear();
				App.getInstance().getUserService().clearUser();
				// Finds the main fragment by Tag and sends its pager back to page 0.
				MainFragment fragment = (MainFragment) getFragmentManager().findFragmentByTag(MainFragment.Tag);
				if(fragment != null) fragment.pagerChange(0);
			}
		}.execute();
	}
	
}
