// Stand-in for the Baidu map SDK's map view (the SDK and its map tiles are not served by any
// registry). A plain View: it fills a land colour and draws the markers and my location around
// the centre set through BaiduMap.animateMapStatus, with the centre's coordinates as text.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.baidu.mapapi.model.LatLng;

public class MapView extends View {

    private static final float PIXELS_PER_DEGREE = 20000f;

    private final BaiduMap mMap = new BaiduMap(this);
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public BaiduMap getMap() {
        return mMap;
    }

    // No map engine runs, so there is nothing to resume or pause.
    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
        mMap.clear();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(0xFFE9E5DC);
        LatLng center = mMap.mCenter;
        if (center == null) {
            return;
        }
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        MyLocationData loc = mMap.mMyLocation;
        if (mMap.mMyLocationEnabled && loc != null) {
            mPaint.setColor(0xFF2F7BE5);
            canvas.drawCircle(x(loc.longitude, center, cx), y(loc.latitude, center, cy), 12f, mPaint);
        }
        for (Marker marker : mMap.mMarkers) {
            Bitmap icon = marker.mIcon != null ? marker.mIcon.mBitmap : null;
            if (icon != null && marker.mPosition != null) {
                canvas.drawBitmap(icon, x(marker.mPosition.longitude, center, cx) - icon.getWidth() / 2f,
                        y(marker.mPosition.latitude, center, cy) - icon.getHeight(), null);
            }
        }
        mPaint.setColor(0xFF333333);
        mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14,
                getResources().getDisplayMetrics()));
        canvas.drawText(center.toString(), 8f, getHeight() - 8f, mPaint);
    }

    private float x(double longitude, LatLng center, float cx) {
        return cx + (float) ((longitude - center.longitude) * PIXELS_PER_DEGREE);
    }

    private float y(double latitude, LatLng center, float cy) {
        return cy - (float) ((latitude - center.latitude) * PIXELS_PER_DEGREE);
    }
}
