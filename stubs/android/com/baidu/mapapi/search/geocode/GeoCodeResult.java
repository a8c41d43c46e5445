// Stand-in for the Baidu search SDK's geocode result (the SDK is not served by any registry).
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;

public class GeoCodeResult extends SearchResult {

    private String mAddress;
    private LatLng mLocation;

    GeoCodeResult(ERRORNO error, String address, LatLng location) {
        super(error);
        mAddress = address;
        mLocation = location;
    }

    public String getAddress() {
        return mAddress;
    }

    public LatLng getLocation() {
        return mLocation;
    }
}
