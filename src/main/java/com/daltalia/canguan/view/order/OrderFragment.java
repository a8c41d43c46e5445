/*
 * Shows the user's orders in two tabs, pending receipt and history, inside a view pager with a tab
 * indicator. layout1 is shown when logged in and layout2 when not. From the logged-out view, the
 * login image opens LoginFragment and waits on a local "Action_Login" broadcast to switch to the
 * order view. Selecting a tab stores its index and refreshes just that child fragment.
 * onDestroyView unregisters any receiver still registered.
 */
package com.daltalia.canguan.view.order;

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
import com.daltalia.canguan.view.sign.SignHistoryFragment;
import com.daltalia.canguan.view.sign.SignInboundFragment;
import com.daltalia.view.BaseFragment;
import com.daltalia.view.adapter.CommonPagerAdapter;
import com.daltalia.view.custom.ScrollViewPager;
import com.daltalia.view.third.indicator.TabPageIndicator;

import java.util.ArrayList;
import java.util.List;

public class OrderFragment extends BaseResFragment implements ViewPager.OnPageChangeListener {
    private TabPageIndicator mIndicator;
    private ScrollViewPager mViewPager;
    private List<Fragment> mFragments = new ArrayList<Fragment>();
    /**
     * Titles are indexed by pager position and match the order in which init adds the child
     * fragments.
     */
    private String[] mTitles = {"待收货", "历史订单"};

    /**
     * Selected tab index; refresh uses it to pick which child to refresh.
     */
    private int mIndex = 0;
    private ImageView gotologin;
    private LinearLayout layout1;
    private LinearLayout layout2;
    /**
     * Kept so a later click or onDestroyView can unregister it.
     */
    private BroadcastReceiver mReceiver;
    @Override
    protected int getLayoutID() {
        return R.layout.fragment_order;
    }

    @Override
    protected int getTitleResID() {
        return (R.string.myorder);
    }

    @Override
    protected void init() {
        super.init();

        mIndicator = (TabPageIndicator) findViewById(R.id.orderTabPageIndicator);
        mIndicator.setOnPageChangeListener(this);

        mViewPager = (ScrollViewPager) findViewById(R.id.orderViewPager);
        // Adding order fixes the tab indices: 0 is pending receipt, 1 is history.
        mFragments.add(SignInboundFragment.create(R.id.orderHeadContainer));
        mFragments.add(new SignHistoryFragment());
        mViewPager.setAdapter(new CommonPagerAdapter(getFragmentManager(), mFragments) {
            @Override
            public CharSequence getPageTitle(int position) {
                return mTitles[position];
            }
        });
        mIndicator.setViewPager(mViewPager);
        layout1 = (LinearLayout)findViewById(R.id.storeCollectLayout1);
        layout2 = (LinearLayout)findViewById(R.id.storeCollectLayout2);

        gotologin = (ImageView)findViewById(R.id.gotologin);
        gotologin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new receiver is made per click, in place of the last one. It removes itself on the
                // first Action_Login, whatever the flag.
                if (mReceiver != null) {
                    LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReceiver);
                }
                mReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if (intent.getAction().equals("Action_Login")) {
                            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReceiver);
                            // A flag of 1 switches to the order view; any other value, or a
                            // missing extra read as -1, leaves the logged-out view shown.
                            if(intent.getIntExtra("flag",-1)==1){
                                layout1.setVisibility(View.VISIBLE);
                                layout2.setVisibility(View.GONE);
                            }
                        }
                    }
                };
                // The filter is registered before the jump, so the broadcast can arrive while
                // LoginFragment is on screen.
                LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mReceiver, new IntentFilter("Action_Login"));
                jumpTo(new LoginFragment());
            }
        });
        // When already logged in at init, the order view is shown and the current tab is refreshed
        // at once.
        if(App.getInstance().getUserService().isLogin()){
            layout1.setVisibility(View.VISIBLE);
            layout2.setVisibility(View.GONE);
            refresh();
        }else {
            layout1.setVisibility(View.GONE);
            layout2.setVisibility(View.VISIBLE);
        }


    }

    @Override
    public void onDestroyView() {
        if (mReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReceiver);
        }
        super.onDestroyView();
    }

    @Override
    public void refresh() {
        super.refresh();

        // Child refresh is skipped when logged out.
        if (App.getInstance().getUserService().isLogin()) {
            try {
                // Refreshes only the tab at mIndex: after the user selects history, mIndex is 1
                // and SignHistoryFragment is refreshed.
                if (mFragments != null && mFragments.size() > 0) {
                    ((BaseFragment) mFragments.get(mIndex)).refresh();
                }
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Stored before refresh so that refresh targets the newly selected page.
        mIndex = position;
        refresh();
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
