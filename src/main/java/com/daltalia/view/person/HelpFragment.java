/*
 * Only supplies its layout id to BaseFragment and has no logic of its own.
 */
package com.daltalia.view.person;

import com.daltalia.canguan.R;
import com.daltalia.view.BaseFragment;

/**
 * Settings' "帮助" page: text only.
 */
public class HelpFragment extends BaseFragment {

    @Override
    protected int getLayoutID() {
        return R.layout.fragment_help;
    }
}
