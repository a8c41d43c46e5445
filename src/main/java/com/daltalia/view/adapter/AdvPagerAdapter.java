/*
 * Feeds a ViewPager with one AdvFragment per ImageModel, each filling its page with the model's
 * mImgUrl. setAdvModels swaps the list. getItemPosition always returns POSITION_NONE, so a
 * notifyDataSetChanged after the swap rebuilds every page from the new list instead of keeping old
 * pages.
 */
package com.daltalia.view.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.daltalia.App;
import com.daltalia.model.ImageModel;

import java.util.ArrayList;
import java.util.List;

/**
 * The home banner: one page per ad, showing the ad's image.
 */
public class AdvPagerAdapter extends FragmentStatePagerAdapter {
    private List<ImageModel> mAdvModels = new ArrayList<ImageModel>();

    public AdvPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public void setAdvModels(List<ImageModel> advModels) {
        // A null list becomes an empty one, so getCount returns 0 instead of throwing. The given
        // list is kept without copying, so the caller's later changes to it appear at the next
        // rebuild.
        mAdvModels = advModels != null ? advModels : new ArrayList<ImageModel>();
    }

    @Override
    public Fragment getItem(int position) {
        // The pager asks only for positions from 0 to getCount()-1. Only the url is passed,
        // through arguments, which the framework keeps when it recreates the fragment.
        return AdvFragment.create(mAdvModels.get(position).mImgUrl);
    }

    @Override
    public int getCount() {
        return mAdvModels.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // New ads replace every page.
        return POSITION_NONE;
    }

    /**
     * The class is public and static with the default constructor because the framework recreates
     * fragments through that constructor.
     */
    public static class AdvFragment extends Fragment {

        static AdvFragment create(String url) {
            Bundle bundle = new Bundle();
            bundle.putString("Url", url);
            AdvFragment fragment = new AdvFragment();
            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            ImageView imageView = new ImageView(getActivity());
            // CENTER_CROP fills the whole page and crops any part of the image whose aspect ratio
            // differs from the page's.
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            App.getInstance().getImageLoaderService().load(imageView, getArguments().getString("Url"));
            return imageView;
        }
    }
}
