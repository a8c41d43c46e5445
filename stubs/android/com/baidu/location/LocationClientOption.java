// Stand-in for the Baidu location SDK's client options (the SDK is not served by any registry).
package com.baidu.location;

public class LocationClientOption {

    boolean mOpenGps;
    String mCoorType;
    int mScanSpan;

    public void setOpenGps(boolean openGps) {
        mOpenGps = openGps;
    }

    public void setCoorType(String coorType) {
        mCoorType = coorType;
    }

    public void setScanSpan(int scanSpan) {
        mScanSpan = scanSpan;
    }
}
