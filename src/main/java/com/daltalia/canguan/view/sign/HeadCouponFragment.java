/*
 * Shows the coupon list stored in the app's data cache under a key given at creation, one coupon
 * per ViewPager page, and lets the user select at most one of them. Each page view carries a
 * ViewHolder that pairs its checkbox with its coupon. Clicks on a page reach onClick, which moves
 * the check mark, records the selected ID and model, and sends a local "CouponChange" broadcast.
 * refresh reloads the list from the cache, keeps the selection only if its ID is still in the
 * list, and rebuilds every page; instantiateItem then re-checks the selected coupon. Callers read
 * the choice through getCouponID and getCouponModel.
 */
package com.daltalia.canguan.view.sign;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.daltalia.App;
import com.daltalia.canguan.R;
import com.daltalia.model.PreferEntialModel;
import com.daltalia.view.BaseFragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class HeadCouponFragment extends BaseFragment {
	/**
	 * Selected coupon, or null when nothing is selected; always changed together with
	 * mCurrentCouponID.
	 */
	private PreferEntialModel mPreferEntialModel;
	private ViewPager mViewPager;
	private MyPageAdapter mAdapter;
	/**
	 * ID of the selected coupon; an empty string means no selection, and instantiateItem compares
	 * each page's preferentialid against it.
	 */
	private String mCurrentCouponID="";
	private String mCacheKey="";
	/**
	 * Holder of the page whose checkbox is currently checked, so that page can be unchecked when
	 * another is picked; null when nothing is checked.
	 */
	private ViewHolder mHolder;
	private boolean isCanUse=true;
	/**
	 * Puts the cache key in the arguments so init can read it back whenever the fragment's view is
	 * set up.
	 */
	public static HeadCouponFragment create(String cacheKey){
		Bundle ar = new Bundle();
		ar.putString("cachekey", cacheKey);
		HeadCouponFragment frag = new HeadCouponFragment();
		frag.setArguments(ar);
		return frag;
	}
	@Override
	protected int getLayoutID() {
		return R.layout.fragment_coupon_head;
	}

	@Override
	protected void init() {
		super.init();
		// Must run before the adapter is built, because MyPageAdapter's field initializer calls
		// getItems, which reads mCacheKey.
		mCacheKey = getArguments().getString("cachekey");
		mViewPager = (ViewPager)findViewById(R.id.viewPager);
		mViewPager.setAdapter(mAdapter =  new MyPageAdapter());
		
	}
	@Override
	public void refresh() {
		if (mAdapter != null) {
			// 页面将重建：选中的券由 instantiateItem 重新勾选，已不在列表中则取消选中
			mHolder = null;
			boolean kept = false;
			List<PreferEntialModel> items = mAdapter.getItems();
			// A null list leaves kept false, so the selection is cleared; e.g. with selected ID
			// "7" and new IDs "3","7", kept becomes true and the selection survives.
			for (int i = 0; items != null && i < items.size(); i++) {
				kept |= items.get(i).preferentialid.equals(mCurrentCouponID);
			}
			if (!kept) {
				mCurrentCouponID = "";
				mPreferEntialModel = null;
			}
			// The overridden notifyDataSetChanged reloads mItems first, and POSITION_NONE makes
			// every page rebuild, so the check marks are reapplied from mCurrentCouponID.
			mAdapter.notifyDataSetChanged();
		}
	}
	public String getCouponID(){
		return mCurrentCouponID;
	}
	public PreferEntialModel getCouponModel(){
		return mPreferEntialModel;
	}
	class MyPageAdapter extends PagerAdapter{
		// 页面按上次通知时的券：缓存另被清空(如退出登录)时页数不变
		private List<PreferEntialModel> mItems = getItems();

		@SuppressWarnings("unchecked")
		public List<PreferEntialModel> getItems(){
			// The cache entry is cast to a coupon list without a check; if no entry exists the
			// result is null, which getCount reports as zero pages.
			List<PreferEntialModel>  item=(List<PreferEntialModel>) App.getInstance().getDataCacheService().get(mCacheKey);
					
			if(item==null){
				item=null;
			}
			return item;
		}
		@Override
		public void notifyDataSetChanged() {
			// The snapshot is replaced before super runs, so getCount already returns the new size
			// during the update.
			mItems = getItems();
			super.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mItems!=null?mItems.size():0;
		}

		@Override
		public int getItemPosition(Object object) {
			// Reports every existing page as removed on each notify, which forces all pages to be
			// destroyed and built again.
			return POSITION_NONE;
		}

		@Override
		public void destroyItem(View container, int position,
								Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view,
				Object object) {
			return view == object;
		}
		
		@Override
		public Object instantiateItem(View container,
				int position) {
			PreferEntialModel model = mItems.get(position);

			View view = getActivity().getLayoutInflater().inflate(
					R.layout.fragment_coupon_item, null);
			TextView txtCoupon1 =(TextView)view.findViewById(R.id.txtCoupon1);
			TextView txtCoupon2 =(TextView)view.findViewById(R.id.txtCoupon2);
			TextView txtCoupon3 =(TextView)view.findViewById(R.id.txtCoupon3);
			TextView txtCoupon4 =(TextView)view.findViewById(R.id.txtCoupon4);
			TextView txtCoupon5 =(TextView)view.findViewById(R.id.txtCoupon5);
			TextView txtCoupon6 =(TextView)view.findViewById(R.id.txtCoupon6);
			CheckBox cbSelect =(CheckBox)view.findViewById(R.id.cbSelect);
			cbSelect.setVisibility(View.VISIBLE);
			txtCoupon4.setVisibility(View.GONE);
			// achieve and give are numeric strings that are parsed as doubles and floored, so
			// "99.5" is shown as 99; a non-numeric value throws NumberFormatException.
			int achieveValue=(int)Math.floor(Double.valueOf(model.achieve));
			int giveValue=(int)Math.floor(Double.valueOf(model.give));
			txtCoupon1.setText(giveValue+"");
			txtCoupon2.setText(achieveValue+"");
			txtCoupon3.setText(achieveValue+"");
			txtCoupon4.setText(giveValue+"");
			SimpleDateFormat dateFormat1=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			SimpleDateFormat dateFormat2=new SimpleDateFormat("MM月dd日");
			Date date;
			String s1 = "",s2="";
			// Both timestamps must match "yyyy-MM-dd HH:mm:ss" and are reformatted as month and
			// day. If the first parse fails, both parts stay empty; if only the second fails, only
			// s1 is filled.
			try {
				date = dateFormat1.parse(model.createtime);
				s1 = dateFormat2.format(date);
				date=dateFormat1.parse(model.expiress);
				s2 = dateFormat2.format(date);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			txtCoupon5.setText(s1+"-"+s2);
			System.err.println(s1+"-"+s2);
			txtCoupon6.setText(giveValue+"");
			((ViewPager) container).addView(view);
			// The plain tag holds the model, and the R.id.tag_holder tag holds the ViewHolder that
			// onClick reads.
			view.setTag(model);
			// onClick acts only when the clicked view's id is R.id.couponItem and the view has a
			// holder tag.
			view.setOnClickListener(HeadCouponFragment.this);
			ViewHolder holder = new ViewHolder();
			holder.mCbselect=cbSelect;
			holder.mModel=model;
			view.setTag(R.id.tag_holder, holder);
			if (model.preferentialid.equals(mCurrentCouponID)) { // 重建的页面保持选中
				cbSelect.setChecked(true);
				mHolder = holder;
			}
			
			return view;
		}
	}

	/**
	 * Pairs a page's checkbox with its coupon, so a click can toggle the check mark and read the
	 * ID without looking up views again.
	 */
	private static class ViewHolder {
		public PreferEntialModel mModel;
		public CheckBox mCbselect;
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch(v.getId()){
		case R.id.couponItem:
			if (v.getTag(R.id.tag_holder) == null) {
				return;
			}
			ViewHolder holder = (ViewHolder) v.getTag(R.id.tag_holder);
			if(mHolder!=null){
				// clicking the selected coupon again clears the selection
				if(mHolder==holder){
					mHolder.mCbselect.setChecked(false);
					mHolder = null;
					mCurrentCouponID="";
					mPreferEntialModel= null;
					Intent intent = new Intent("CouponChange");
					intent.putExtra("Result",true);
					LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(
							intent);
					return;
				}else{
					// Switching coupons unchecks the old page and checks the new one; mHolder is
					// moved to the new holder after the if.
					mHolder.mCbselect.setChecked(false);
					holder.mCbselect.setChecked(true);
					mCurrentCouponID=holder.mModel.preferentialid;
					mPreferEntialModel= holder.mModel;
					Intent intent = new Intent("CouponChange");
					intent.putExtra("Result",true);
					LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(
							intent);
				}
				
			}else{
				holder.mCbselect.setChecked(true);
				mCurrentCouponID=holder.mModel.preferentialid;
				mPreferEntialModel= holder.mModel;
				Intent intent = new Intent("CouponChange");
				intent.putExtra("Result",true);
				LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(
						intent);
			}
			// Reached only from the two branches that select a coupon, because the deselect branch
			// has already returned.
			mHolder = holder;
			break;
		}
		
	}
}
