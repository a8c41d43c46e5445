// Stand-in for the Baidu search SDK's geocoder, an outside service that cannot be had here.
// It knows no places: a typed address is found at the stand-in device's own location, the setting
// (Java system property) baidu.location = "lat,lng"; it is not found when that is unset or the
// address is empty. Reverse lookups answer SearchResult.ERRORNO.RESULT_NOT_FOUND. Answers come
// on the main thread.
package com.baidu.mapapi.search.geocode;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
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
        final String address = option.mAddress;
        final LatLng location = readLocation();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener == null) {
                    return;
                }
                if (location == null || address == null || address.trim().isEmpty()) {
                    mListener.onGetGeoCodeResult(
                            new GeoCodeResult(SearchResult.ERRORNO.RESULT_NOT_FOUND, null, null));
                } else {
                    mListener.onGetGeoCodeResult(
                            new GeoCodeResult(SearchResult.ERRORNO.NO_ERROR, address, location));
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

    private static LatLng readLocation() {
        String value = System.getProperty("baidu.location");
        if (value == null) {
            return null;
        }
        String[] parts = value.split(",");
        try {
            return new LatLng(Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()));
        } catch (RuntimeException e) {
            return null;
        }
    }

    public void destroy() {
        mListener = null;
        mHandler.removeCallbacksAndMessages(null);
    }
}
