// Stand-in for the Baidu map SDK's "my location" data (the SDK is not served by any registry).
package com.baidu.mapapi.map;

public class MyLocationData {

    public final float accuracy;
    public final float direction;
    public final double latitude;
    public final double longitude;

    MyLocationData(Builder builder) {
        accuracy = builder.mAccuracy;
        direction = builder.mDirection;
        latitude = builder.mLatitude;
        longitude = builder.mLongitude;
    }

    public static class Builder {

        private float mAccuracy;
        private float mDirection;
        private double mLatitude;
        private double mLongitude;

        public Builder accuracy(float accuracy) {
            mAccuracy = accuracy;
            return this;
        }

        public Builder direction(float direction) {
            mDirection = direction;
            return this;
        }

        public Builder latitude(double latitude) {
            mLatitude = latitude;
            return this;
        }

        public Builder longitude(double longitude) {
            mLongitude = longitude;
            return this;
        }

        public MyLocationData build() {
            return new MyLocationData(this);
        }
    }
}
