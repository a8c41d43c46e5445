package com.daltalia.view.custom;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import com.daltalia.canguan.R;

/**
 * A popup at the bottom of the screen with two buttons, R.id.btnTop and R.id.btnBottom, whose
 * clicks go to the given listener. A touch outside closes it.
 */
public class SlidePopWin extends PopupWindow {
    private Button mBtnTop;
    private Button mBtnBottom;

    public SlidePopWin(Activity activity, View.OnClickListener listener) {
        super(activity.getLayoutInflater().inflate(R.layout.pop_slide, null),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mBtnTop = (Button) getContentView().findViewById(R.id.btnTop);
        mBtnBottom = (Button) getContentView().findViewById(R.id.btnBottom);
        mBtnTop.setOnClickListener(listener);
        mBtnBottom.setOnClickListener(listener);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setOutsideTouchable(true);
    }

    /** visibility is a View visibility (View.VISIBLE is 0). */
    public void setTop(int visibility, String text) {
        mBtnTop.setVisibility(visibility);
        mBtnTop.setText(text);
    }

    public void setBottom(int visibility, String text) {
        mBtnBottom.setVisibility(visibility);
        mBtnBottom.setText(text);
    }
}
