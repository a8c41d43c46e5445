/*
 * Hosts two shopping-cart lists as pages of a pager and switches between them with a two-button
 * radio group. `mIndex` is the single record of the current page. Both a radio click and
 * `groupChange` update it and then call `refresh`, which refreshes this fragment and then the
 * child page at `mIndex`.
 */
package com.daltalia.canguan.view.shopcar;

import android.support.v4.app.Fragment;
import android.widget.RadioGroup;

import com.daltalia.canguan.R;
import com.daltalia.canguan.view.BaseResFragment;
import com.daltalia.view.BaseFragment;
import com.daltalia.view.adapter.CommonPagerAdapter;
import com.daltalia.view.custom.ScrollViewPager;

import java.util.ArrayList;
import java.util.List;

public class ShopCarFragment extends BaseResFragment implements RadioGroup.OnCheckedChangeListener {
    private RadioGroup mRadioGroup;

    /**
     * Page index: 0 is the first list added in `init` and 1 is the second.
     */
    private int mIndex = 0;
    private  List<Fragment> mFragments;

    //ViewPager
    private ScrollViewPager mViewPager;

    @Override
    protected int getLayoutID() {
        return R.layout.fragment_shopcar;
    }

    @Override
    protected void init() {
        super.init();

        mRadioGroup = (RadioGroup) findViewById(R.id.segment_text);
        mRadioGroup.setOnCheckedChangeListener(this);

        // The order in which fragments are added fixes the page indices used by `mIndex` and the
        // radio handlers.
        mFragments = new ArrayList<>();
        mFragments.add(new ShopCarHomeListFragment());
        mFragments.add(new ShopCarSelfListFragment());

        mViewPager = (ScrollViewPager) findViewById(R.id.shopcarViewPager);
        mViewPager.setAdapter(new CommonPagerAdapter(getFragmentManager(), mFragments));
    }

    @Override
    public void refresh() {
        super.refresh();
        // Every child page must extend `BaseFragment`, or this cast fails at runtime.
        BaseFragment fragment = (BaseFragment) mFragments.get(mIndex);
        fragment.refresh();
    }

    /**
     * Maps index 0 to 1 and index 1 to 2.
     */
    public int getCurType() {
        return mIndex + 1;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.button_one:
                // The guard skips clicks on the button that is already current, so the page is not
                // refreshed twice.
                if (mIndex != 0) {
                    mIndex = 0;
                    mViewPager.setCurrentItem(0, false);
                    refresh();
                }
                break;
            case R.id.button_two:
                if (mIndex != 1) {
                    mIndex = 1;
                    mViewPager.setCurrentItem(1, false);
                    refresh();
                }
                break;
        }
    }

    /**
     * Switches tab from code; it is ignored if the view has not been set up yet.
     */
    public void groupChange(final int index) {
        if (mRadioGroup != null) {
            // `mIndex` is set before `check`, so the `onCheckedChanged` call that `check` triggers
            // sees no change and does nothing, and the refresh happens here instead. An index
            // other than 0 or 1 is stored but switches nothing.
            mIndex = index;
            if (1 == mIndex) {
                mRadioGroup.check(R.id.button_two);
                refresh();
            } else if (mIndex == 0) {
                mRadioGroup.check(R.id.button_one);
                refresh();
            }
        }
    }
}
