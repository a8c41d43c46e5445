// Stand-in for the Baidu map SDK's marker image (the SDK is not served by any registry).
package com.baidu.mapapi.map;

import android.graphics.Bitmap;

public class BitmapDescriptor {

    final Bitmap mBitmap;

    BitmapDescriptor(Bitmap bitmap) {
        mBitmap = bitmap;
    }
}
