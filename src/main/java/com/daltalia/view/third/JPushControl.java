package com.daltalia.view.third;

import cn.jpush.android.api.JPushInterface;

import com.daltalia.App;

/**
 * The app's use of JPush: the device's alias ties pushes to the logged-in user.
 */
public class JPushControl {

    public static JPushControl create() {
        return new JPushControl();
    }

    /** Stops pushes for the user who logged out. */
    public void clearAlias() {
        JPushInterface.setAlias(App.getInstance().getContext(), "", null);
    }
}
