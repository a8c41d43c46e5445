/*
 * A ViewPager whose swiping is gated by mCanScroll, which is false by default, and which can also
 * change pages on a timer. showAuto posts mAutoRunnable after AUTO_DELAY. Each run moves one page
 * forward, wraps past the last page, and reposts itself, so the cycle continues until stopAuto
 * removes it.
 */
package com.daltalia.view.custom;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager that changes pages by swiping only after setCanScroll(true). showAuto() moves to
 * the next page every few seconds until stopAuto().
 */
public class ScrollViewPager extends ViewPager {
    /**
     * This is the delay in milliseconds between automatic page changes, so 4000 is four seconds.
     */
    private static final long AUTO_DELAY = 4000;

    private boolean mCanScroll;

    private final Runnable mAutoRunnable = new Runnable() {
        @Override
        public void run() {
            // With no adapter or only one page, no page change happens, but the runnable still
            // reposts itself. With 3 pages, item 2 goes to (2+1)%3 = 0.
            if (getAdapter() != null && getAdapter().getCount() > 1) {
                setCurrentItem((getCurrentItem() + 1) % getAdapter().getCount(), true);
            }
            postDelayed(this, AUTO_DELAY);
        }
    };

    public ScrollViewPager(Context context) {
        super(context);
    }

    public ScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCanScroll(boolean canScroll) {
        mCanScroll = canScroll;
    }

    public void showAuto() {
        // Removing the pending run first keeps repeated showAuto calls from starting a second
        // chain that would change pages twice as often.
        removeCallbacks(mAutoRunnable);
        postDelayed(mAutoRunnable, AUTO_DELAY);
    }

    public void stopAuto() {
        removeCallbacks(mAutoRunnable);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When scrolling is off, touches never reach ViewPager's own handling, so a swipe cannot
        // change the page. setCurrentItem from the timer still works.
        return mCanScroll && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return mCanScroll && super.onTouchEvent(ev);
    }
}
