/*
 * Shows one product image, loaded from the ImageUrl argument, and closes when the image is tapped.
 * init makes this fragment the image's click listener, and onClick goes back when the clicked view
 * is that image.
 */
package com.daltalia.view;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.daltalia.App;
import com.daltalia.canguan.R;

/**
 * A product image at full size. A tap on the image closes the screen.
 */
public class ShowProductImgFragment extends BaseFragment {

    public static ShowProductImgFragment create(String imageUrl) {
        ShowProductImgFragment fragment = new ShowProductImgFragment();
        Bundle args = new Bundle();
        args.putString("ImageUrl", imageUrl);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutID() {
        return R.layout.fragment_show_product_img;
    }

    @Override
    protected void init() {
        super.init();
        ImageView image = (ImageView) findViewById(R.id.imgProduct);
        image.setOnClickListener(this);
        // The image view comes from this fragment's layout and the url from create's arguments.
        // Fetching and displaying are left to the app's image loader service.
        App.getInstance().getImageLoaderService().load(image, getArguments().getString("ImageUrl"));
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.imgProduct) {
            handleBack();
        }
    }
}
