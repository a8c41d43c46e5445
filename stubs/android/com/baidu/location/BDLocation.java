// Stand-in for the Baidu location SDK's location fix (the SDK is not served by any registry).
package com.baidu.location;

public class BDLocation {

    private final double mLatitude;
    private final double mLongitude;
    private final float mRadius;

    BDLocation(double latitude, double longitude, float radius) {
        mLatitude = latitude;
        mLongitude = longitude;
        mRadius = radius;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    /** Accuracy in metres. */
    public float getRadius() {
        return mRadius;
    }
}
