// Stand-in for the Baidu map SDK's marker on the map (the SDK is not served by any registry).
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class Marker {

    final LatLng mPosition;
    final BitmapDescriptor mIcon;
    final boolean mDraggable;

    Marker(MarkerOptions options) {
        mPosition = options.mPosition;
        mIcon = options.mIcon;
        mDraggable = options.mDraggable;
    }

    public LatLng getPosition() {
        return mPosition;
    }
}
