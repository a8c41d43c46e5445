// Stand-in for the Baidu map SDK's map status change (the SDK is not served by any registry).
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class MapStatusUpdate {

    final LatLng mTarget;

    MapStatusUpdate(LatLng target) {
        mTarget = target;
    }
}
