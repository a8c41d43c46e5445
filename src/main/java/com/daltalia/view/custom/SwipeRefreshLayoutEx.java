package com.daltalia.view.custom;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;

/**
 * Pull to refresh, plus load more: when the list is scrolled to its end, the footer shows and
 * OnLoadListener.onLoad() is called; setLoadingMore(false) hides the footer again.
 */
public class SwipeRefreshLayoutEx extends SwipeRefreshLayout implements AbsListView.OnScrollListener {

    public interface OnLoadListener {
        void onLoad();
    }

    private ListView mListView;
    private View mFooterView;
    private OnLoadListener mOnLoadListener;
    private boolean mLoading;

    public SwipeRefreshLayoutEx(Context context) {
        super(context);
    }

    public SwipeRefreshLayoutEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFooterView(Context context, ListView listView, int layoutId) {
        mListView = listView;
        // The footer sits in an empty frame, so hiding it leaves no gap at the list's end.
        FrameLayout frame = new FrameLayout(context);
        mFooterView = LayoutInflater.from(context).inflate(layoutId, frame, false);
        mFooterView.setVisibility(View.GONE);
        frame.addView(mFooterView);
        mListView.addFooterView(frame, null, false);
        mListView.setOnScrollListener(this);
    }

    public void setOnLoadListener(OnLoadListener listener) {
        mOnLoadListener = listener;
    }

    public void setLoadingMore(boolean loading) {
        mLoading = loading;
        if (mFooterView != null) {
            mFooterView.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == SCROLL_STATE_IDLE && mOnLoadListener != null && !mLoading && !isRefreshing()
                && view.getLastVisiblePosition() >= view.getCount() - 1 - mListView.getFooterViewsCount()) {
            setLoadingMore(true);
            mOnLoadListener.onLoad();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}
