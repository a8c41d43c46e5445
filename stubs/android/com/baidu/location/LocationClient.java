// Stand-in for the Baidu location SDK's client; the device's location service cannot be had here.
// After start() it reports, once and on the main thread, the location given by the setting
// (Java system property) baidu.location = "lat,lng" to its listeners; none when it is unset.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> mListeners = new ArrayList<BDLocationListener>();
    private LocationClientOption mOption = new LocationClientOption();
    private boolean mStarted;

    public LocationClient(Context context) {
    }

    public void registerLocationListener(BDLocationListener listener) {
        mListeners.add(listener);
    }

    public void setLocOption(LocationClientOption option) {
        mOption = option;
    }

    public void start() {
        mStarted = true;
        final BDLocation location = readLocation();
        if (location == null) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mStarted) {
                    return;
                }
                for (BDLocationListener listener : new ArrayList<BDLocationListener>(mListeners)) {
                    listener.onReceiveLocation(location);
                }
            }
        });
    }

    public void stop() {
        mStarted = false;
        mHandler.removeCallbacksAndMessages(null);
    }

    private static BDLocation readLocation() {
        String value = System.getProperty("baidu.location");
        if (value == null) {
            return null;
        }
        String[] parts = value.split(",");
        try {
            return new BDLocation(Double.parseDouble(parts[0].trim()),
                    Double.parseDouble(parts[1].trim()), 0f);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
