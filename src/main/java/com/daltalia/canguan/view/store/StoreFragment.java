/*
 * Hosts two store lists for one district in swipeable tabs, nearest first and best rated first,
 * and titles the screen with the district name. newInstance packs type, district id and name into
 * the arguments. init passes type and district id on to both child lists. Each tab switch records
 * the page index and calls refresh on that child, so the selected list reloads when it comes into
 * view.
 */
package com.daltalia.canguan.view.store;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.daltalia.canguan.R;
import com.daltalia.canguan.view.BaseResFragment;
import com.daltalia.view.BaseFragment;
import com.daltalia.view.adapter.CommonPagerAdapter;
import com.daltalia.view.custom.ScrollViewPager;
import com.daltalia.view.third.indicator.TabPageIndicator;

import java.util.ArrayList;
import java.util.List;

/**
 * 商家列表
 */
public class StoreFragment extends BaseResFragment implements ViewPager.OnPageChangeListener{
    public static String mStoreCircleid="";
    private String[] mTitles = new String[]{"离我最近", "好评优先"};
    private List<Fragment> mFragments;
    private TabPageIndicator mIndicator;
    private ScrollViewPager mViewPager;
    private int mIndex = 0;
    private  TextView txtTitle ;
    @Override
    protected int getLayoutID() {
        return R.layout.fragment_store;
    }

    @Override
    protected void init() {
        super.init();
        mIndicator = (TabPageIndicator)findViewById(R.id.storeTabPageIndicator);
        mIndicator.setOnPageChangeListener(this);

        mViewPager = (ScrollViewPager)findViewById(R.id.storeViewPager);

        mFragments = new ArrayList<Fragment>();
        // The child order must match mTitles, because getPageTitle uses the same index for both.
        mFragments.add(com.daltalia.canguan.view.store.StoreListRecentFragment.newInstance(getArguments().getInt("type"), getArguments().getString("districtid")));
        mFragments.add(com.daltalia.canguan.view.store.StroeListCommentsFragment.newInstance(getArguments().getInt("type"), getArguments().getString("districtid")));

        mViewPager.setAdapter(new CommonPagerAdapter(getChildFragmentManager(), mFragments) {
            @Override
            public CharSequence getPageTitle(int position) {
                return mTitles[position];
            }
        });
        txtTitle=(TextView)findViewById(R.id.txtTitle);
        // The title is set only when a district name was passed; otherwise the layout's own text
        // stays.
        if(getArguments().getString("districtname") != null)
        {
            txtTitle.setText(getArguments().getString("districtname"));
        }
        // The indicator is bound after the pager has its adapter, so it can read page count and
        // titles.
        mIndicator.setViewPager(mViewPager);
    }

    public static Fragment newInstance(int type, String districtid, String districtname){
        Fragment fragment = new StoreFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("type",type);
        bundle.putString("districtid",districtid);
        bundle.putString("districtname",districtname);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int index) {
        mIndex = index;
        refresh();
    }

    @Override
    public void refresh(){
        // mIndex starts at 0 and is updated by onPageSelected, so this refreshes the list on the
        // current tab.
        BaseFragment fragment = (BaseFragment) mFragments.get(mIndex);
        if(fragment != null){
            fragment.refresh();
        }
    }

}
