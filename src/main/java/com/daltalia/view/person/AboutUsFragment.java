/*
 * A screen with only a layout: getLayoutID is the only thing it overrides from BaseFragment.
 */
package com.daltalia.view.person;

import com.daltalia.canguan.R;
import com.daltalia.view.BaseFragment;

/**
 * Settings' "关于我们" page: text only.
 */
public class AboutUsFragment extends BaseFragment {

    @Override
    protected int getLayoutID() {
        return R.layout.fragment_about_us;
    }
}
