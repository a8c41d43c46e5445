/*
 * Sets up process-wide state when the application starts: onCreate stores the instance for the
 * static getInstance, creates the user service and eight other services in a map under fixed
 * names, then starts the location client. Screens and services reach services through getInstance
 * and the typed getters, which look up the map by the same names onCreate uses, so a name changed
 * in one place must change in the other. The location listener writes the static longitude and
 * latitude, which read as 0 until the first report.
 */
package com.daltalia;

import android.app.Application;
import android.content.Context;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.daltalia.service.DataCacheService;
import com.daltalia.service.ImageLoaderService;
import com.daltalia.service.OrderService;
import com.daltalia.service.OthersServices;
import com.daltalia.service.RestaurantService;
import com.daltalia.service.ShopCarService;
import com.daltalia.service.StoreService;
import com.daltalia.service.UpLoadImageService;
import com.daltalia.service.UserService;

import java.util.HashMap;
import java.util.Map;

/**
 * The application: holds the services, the login flags and the last known location.
 */
public class App extends Application {
    /** Set while a login screen is open, so a second one is not stacked. */
    public static boolean IsOpenLogin;
    /** Set while the restaurant's base info is being edited. */
    public static boolean isEditInfo;
    /** The last location the location client reported (0 until it reports). */
    public static double longitude;
    public static double latitude;

    /**
     * Set in onCreate, so getInstance returns null until the application object has been created.
     */
    private static App sInstance;

    /**
     * Filled once in onCreate; the keys must match the names the getters below pass to getService.
     */
    private final Map<String, Object> mServices = new HashMap<String, Object>();
    /**
     * Kept outside the map and returned directly by getUserService.
     */
    private UserService mUserService;
    private LocationClient mLocClient;

    public static App getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before any service is created, so getInstance already returns this object while
        // they are built.
        sInstance = this;

        mUserService = new UserService();
        mServices.put("DataCache_Service", new DataCacheService());
        mServices.put("ImageLoader_Service", new ImageLoaderService());
        mServices.put("UpLoadImage_Service", new UpLoadImageService());
        mServices.put("Other_Service", new OthersServices());
        mServices.put("Store_Service", new StoreService());
        mServices.put("Restaurant_Service", new RestaurantService());
        mServices.put("ShopCar_Service", new ShopCarService());
        mServices.put("Order_Service", new OrderService());

        // Location starts after the services exist; reports arrive later through the listener, not
        // during this call.
        startLocation();
    }

    private void startLocation() {
        mLocClient = new LocationClient(this);
        mLocClient.registerLocationListener(new BDLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation location) {
                // A null report leaves the last coordinates unchanged.
                if (location == null) {
                    return;
                }
                longitude = location.getLongitude();
                latitude = location.getLatitude();
            }
        });
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);
        // Coordinates are asked for in the bd09ll system, so longitude and latitude hold values in
        // that system.
        option.setCoorType("bd09ll");
        mLocClient.setLocOption(option);
        mLocClient.start();
    }

    public Context getContext() {
        return this;
    }

    /**
     * Looks the name up in the map and casts the result to c; an unknown name gives null, and a
     * name bound to another type throws ClassCastException.
     */
    public <T> T getService(String name, Class<T> c) {
        return c.cast(mServices.get(name));
    }

    public UserService getUserService() {
        return mUserService;
    }

    public DataCacheService getDataCacheService() {
        return getService("DataCache_Service", DataCacheService.class);
    }

    public ImageLoaderService getImageLoaderService() {
        return getService("ImageLoader_Service", ImageLoaderService.class);
    }

    public OthersServices getOthersService() {
        return getService("Other_Service", OthersServices.class);
    }

    public RestaurantService getRestaurantService() {
        return getService("Restaurant_Service", RestaurantService.class);
    }

    public StoreService getStoreService() {
        return getService("Store_Service", StoreService.class);
    }
}
