/*
 * Loads one hot spot article and shows it. create stores the id in the arguments, and init binds
 * the three text views, then starts asyncGetDetail right away. asyncGetDetail requests the detail
 * by that id on a background thread. On status 1 it fills title, createtime and content from the
 * reply's data object. Any other status toasts the server's msg, and an empty or unparsable reply
 * toasts the generic server error.
 */
package com.daltalia.view;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.daltalia.canguan.R;
import com.daltalia.log.Log;
import com.daltalia.service.HanNongSite;
import com.daltalia.util.T;

import org.json.JSONObject;

/**
 * A hot spot article: title, time and text as the server sends them.
 */
public class NewsDetailFragment extends BaseFragment {
    private View mProgressContainer;
    private TextView mTxtNewsTitle, mTxtNewsTime, mTxtNewsContent;

    public static NewsDetailFragment create(String hotSpotId) {
        NewsDetailFragment fragment = new NewsDetailFragment();
        Bundle args = new Bundle();
        args.putString("HotSpotId", hotSpotId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutID() {
        return R.layout.fragment_news_detail;
    }

    @Override
    protected void init() {
        super.init();
        mProgressContainer = findViewById(R.id.progressContainer);
        mTxtNewsTitle = (TextView) findViewById(R.id.txtNewsTitle);
        mTxtNewsTime = (TextView) findViewById(R.id.txtNewsTime);
        mTxtNewsContent = (TextView) findViewById(R.id.txtNewsContent);
        // The request starts only after the text views are bound, because onPostExecute writes
        // into them. Each run of init sends a new request.
        asyncGetDetail();
    }

    private void asyncGetDetail() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
                mProgressContainer.setVisibility(View.VISIBLE);
            }

            @Override
            protected String doInBackground(Void... params) {
                String result = "";
                try {
                    // Any exception while building the url or sending the request is only logged,
                    // which leaves result empty and leads to the server error toast.
                    String url = HanNongSite.generateRequestUrl(
                            "https://203.0.113.10:8080/hannong/basic/Toer.hoyip?behavior=getHotSpotDetail",
                            new String[] { "hotspotid", getArguments().getString("HotSpotId") });
                    result = HanNongSite.getInstance().httpRequest(url);
                } catch (Exception e) {
                    Log.e("NewsDetail", e);
                }
                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                try {
                    JSONObject json = new JSONObject(result);
                    // If status is 1 but data is missing, getJSONObject throws and the server
                    // error toast is shown. optString gives "" for an absent field, so that field
                    // shows as blank text.
                    if (json.getInt("status") == 1) {
                        JSONObject data = json.getJSONObject("data");
                        mTxtNewsTitle.setText(data.optString("title"));
                        mTxtNewsTime.setText(data.optString("createtime"));
                        mTxtNewsContent.setText(data.optString("content"));
                    } else {
                        T.showLong(getActivity(), json.optString("msg"));
                    }
                } catch (Exception e) {
                    Log.e("NewsDetail", e);
                    T.showLong(getActivity(), R.string.server_error);
                } finally {
                    // This runs after an exception too, so the overlay is never left visible.
                    mProgressContainer.setVisibility(View.GONE);
                }
            }
        }.execute();
    }
}
