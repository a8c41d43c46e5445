// Stand-in for the Baidu map SDK's map controller (the SDK is not served by any registry).
// It keeps the map state (centre, my location, markers) that the stand-in MapView draws.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {

    public interface OnMarkerDragListener {

        void onMarkerDrag(Marker marker);

        void onMarkerDragStart(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    private final MapView mMapView;
    boolean mMyLocationEnabled;
    MyLocationData mMyLocation;
    LatLng mCenter;
    final List<Marker> mMarkers = new ArrayList<Marker>();
    private OnMarkerDragListener mMarkerDragListener;

    BaiduMap(MapView mapView) {
        mMapView = mapView;
    }

    public void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
        mMapView.invalidate();
    }

    public void setMyLocationData(MyLocationData data) {
        mMyLocation = data;
        mMapView.invalidate();
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        mMarkerDragListener = listener;
    }

    public void animateMapStatus(MapStatusUpdate update) {
        mCenter = update.mTarget;
        mMapView.invalidate();
    }

    public void addOverlay(OverlayOptions options) {
        if (options instanceof MarkerOptions) {
            mMarkers.add(new Marker((MarkerOptions) options));
            mMapView.invalidate();
        }
    }

    public void clear() {
        mMarkers.clear();
        mMapView.invalidate();
    }
}
