// Stand-in for the Baidu search SDK's reverse geocode result (the SDK is not served by any registry).
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.SearchResult;

public class ReverseGeoCodeResult extends SearchResult {

    private String mAddress;

    ReverseGeoCodeResult(ERRORNO error, String address) {
        super(error);
        mAddress = address;
    }

    public String getAddress() {
        return mAddress;
    }
}
