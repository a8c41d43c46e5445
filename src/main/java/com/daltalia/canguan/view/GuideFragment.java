/*
 * Shows three guide pages in a ViewPager, each a TextView inflated from item_guide_page holding
 * one entry of PAGES. The start button is shown only while the last page is selected; pressing it
 * sets the user service's show-guide flag to false and replaces this fragment with MainFragment.
 */
package com.daltalia.canguan.view;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.daltalia.App;
import com.daltalia.canguan.R;
import com.daltalia.view.BaseFragment;

/**
 * Guide pages shown on the first start. The button on the last page opens MainFragment and marks
 * the guide as shown.
 */
public class GuideFragment extends BaseFragment {
    /**
     * The page count and the last-page test both come from this array's length, so adding a text
     * adds a page and moves the button to the new last page.
     */
    private static final String[] PAGES = { "浏览附近的商圈和商家", "选购食材，送货上门或到店自提",
            "在线支付，签收评价" };

    private ViewPager mViewPager;
    private View mBtnStart;

    @Override
    protected int getLayoutID() {
        return R.layout.fragment_guide;
    }

    @Override
    protected void init() {
        super.init();
        mBtnStart = findViewById(R.id.btnStart);
        mBtnStart.setOnClickListener(this);
        mViewPager = (ViewPager) findViewById(R.id.guidePager);
        mViewPager.setAdapter(new GuideAdapter());
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // With three pages the button shows at position 2 only. onPageSelected fires only
                // on a change, so the button's state on the first page comes from the layout.
                mBtnStart.setVisibility(position == PAGES.length - 1 ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.btnStart) {
            // Written before replace, so the flag is already false when MainFragment is shown.
            App.getInstance().getUserService().setShowGuide(false);
            replace(new MainFragment(), MainFragment.Tag);
        }
    }

    private class GuideAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return PAGES.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page is its own key: instantiateItem returns the view it added, so identity is
            // the test.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            TextView page = (TextView) LayoutInflater.from(getActivity()).inflate(
                    R.layout.item_guide_page, container, false);
            page.setText(PAGES[position]);
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the view instantiateItem added, so pages the pager drops do not stay in the
            // container.
            container.removeView((View) object);
        }
    }
}
