package com.daltalia.view.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import java.util.List;

/**
 * Pages for a fixed list of fragments. Subclasses may give page titles. The pages stay attached once shown:
 * the screens keep their page fragments and refresh them at any time.
 */
public class CommonPagerAdapter extends FragmentPagerAdapter {
    private List<Fragment> mFragments;

    public CommonPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        mFragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return mFragments.get(position);
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }

    /** One id per page fragment, so that a screen opened again finds its own pages, not the last one's. */
    @Override
    public long getItemId(int position) {
        return System.identityHashCode(mFragments.get(position));
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
    }
}
