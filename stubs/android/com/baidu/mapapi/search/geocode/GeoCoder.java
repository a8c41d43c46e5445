// Stand-in for the Baidu search SDK's geocoder, an outside service that cannot be had here.
// Every query is answered, on the main thread, with SearchResult.ERRORNO.RESULT_NOT_FOUND.
package com.baidu.mapapi.search.geocode;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.search.core.SearchResult;

public class GeoCoder {

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private OnGetGeoCoderResultListener mListener;

    private GeoCoder() {
    }

    public static GeoCoder newInstance() {
        return new GeoCoder();
    }

    public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
        mListener = listener;
    }

    public boolean geocode(GeoCodeOption option) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onGetGeoCodeResult(
                            new GeoCodeResult(SearchResult.ERRORNO.RESULT_NOT_FOUND, null, null));
                }
            }
        });
        return true;
    }

    public boolean reverseGeoCode(ReverseGeoCodeOption option) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onGetReverseGeoCodeResult(
                            new ReverseGeoCodeResult(SearchResult.ERRORNO.RESULT_NOT_FOUND, null));
                }
            }
        });
        return true;
    }

    public void destroy() {
        mListener = null;
        mHandler.removeCallbacksAndMessages(null);
    }
}
