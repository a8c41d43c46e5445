/*
 * Only supplies its layout id to BaseFragment, with nothing else to do.
 */
package com.daltalia.view.person;

import com.daltalia.canguan.R;
import com.daltalia.view.BaseFragment;

/**
 * Settings' "使用须知" page: text only.
 */
public class NoteFragment extends BaseFragment {

    @Override
    protected int getLayoutID() {
        return R.layout.fragment_note;
    }
}
