package com.daltalia.canguan.pay;

import android.app.Activity;
import android.support.v4.app.Fragment;

/**
 * Common part of the payment helpers: the screen that started the payment.
 */
public abstract class BasePay implements Pay {

    private Fragment mFragment;

    public BasePay(Fragment fragment) {
        mFragment = fragment;
    }

    public Activity getActivity() {
        return mFragment.getActivity();
    }
}
