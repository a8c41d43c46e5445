/*
 * Gives each service shared request plumbing: send runs an HTTP GET on a new thread, reads
 * "status" and "msg", lets a Reply parse the body in the background, then posts to the main
 * thread, where the Reply's done runs or a failure event fires. Events go through
 * PropertyChangeSupport, either to one listener or to all registered ones. List replies are merged
 * into DataCacheService by putList, under the caller's key and paged by the start value. Static
 * helpers build request parameters and turn JSON into StoreModel and ProductModel.
 */
package com.daltalia.service;

import android.os.Handler;
import android.os.Looper;

import com.daltalia.App;
import com.daltalia.log.Log;
import com.daltalia.model.ProductModel;
import com.daltalia.model.StoreModel;
import com.daltalia.model.User;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the services: listeners, and requests sent off the main thread whose events
 * fire on the main thread.
 */
public abstract class BaseService {
    /**
     * Event names send fires when status is not 1; the event value is the reply's msg.
     */
    public static final String PRO_FAIL = "Pro_Fail";
    public static final String PRO_TOKEN_TIMEOUT = "Pro_TokenTimeout";

    protected static final String GET_STORE = "https://203.0.113.10:8080/hannong/search/GetStore.hoyip?behavior=";

    /**
     * Holds the listeners added through addPropertyChangeListener; fire(name, value) reaches all
     * of them.
     */
    private final PropertyChangeSupport mSupport = new PropertyChangeSupport(this);
    /**
     * Bound to the main looper, so everything posted through it, including done and the failure
     * events, runs on the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        mSupport.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        mSupport.removePropertyChangeListener(listener);
    }

    public void fire(String name, Object value) {
        // The old value is always null, and PropertyChangeSupport only drops events whose old and
        // new values are equal and non-null, so every event is delivered, even when the same value
        // is fired twice.
        mSupport.firePropertyChange(new PropertyChangeEvent(this, name, null, value));
    }

    /** Fires to the given listener, or to all listeners when it is null. */
    protected void fire(PropertyChangeListener listener, String name, Object value) {
        if (listener == null) {
            fire(name, value);
        } else {
            // A single listener is called directly, bypassing PropertyChangeSupport, so it need
            // not be registered.
            listener.propertyChange(new PropertyChangeEvent(this, name, null, value));
        }
    }

    /** What a request does with a reply whose status is 1. */
    protected abstract static class Reply {
        /** Turns the reply into models; runs in the background. */
        protected abstract Object parse(JSONObject json) throws JSONException;

        /** Writes the caches and fires the event; runs on the main thread. */
        protected abstract void done(Object value, String msg);
    }

    /**
     * A list reply: written to the cache entry key (see putList), then event fires with the cached list
     * to listener (all listeners when null).
     */
    protected abstract class ListReply extends Reply {
        private final String mKey;
        private final String mStart;
        private final String mEvent;
        private final PropertyChangeListener mListener;

        protected ListReply(String key, String start, String event) {
            this(null, key, start, event);
        }

        protected ListReply(PropertyChangeListener listener, String key, String start, String event) {
            mListener = listener;
            mKey = key;
            mStart = start;
            mEvent = event;
        }

        @Override
        protected void done(Object value, String msg) {
            // The parsed page is merged into the cache first, and the event carries the whole
            // cached list, not only the page just parsed.
            fire(mListener, mEvent, putList(mKey, mStart, (List) value));
        }
    }

    /** A list of stores. */
    protected class StoresReply extends ListReply {
        protected StoresReply(String key, String start, String event) {
            super(key, start, event);
        }

        @Override
        protected Object parse(JSONObject json) {
            // data() gives an empty array when "data" is missing, so the event then carries the
            // cached list unchanged, or empty when start is "0".
            return parseStores(data(json));
        }
    }

    /** A list of goods. */
    protected class ProductsReply extends ListReply {
        protected ProductsReply(String key, String start, String event) {
            super(key, start, event);
        }

        @Override
        protected Object parse(JSONObject json) {
            return parseProducts(data(json));
        }
    }

    /**
     * Sends the request in the background. Status 1 goes to reply; -991 fires Pro_TokenTimeout
     * with the msg, anything else Pro_Fail, to listener (all listeners when null).
     */
    protected void send(final String url, final PropertyChangeListener listener, final Reply reply) {
        // Each call starts its own thread, so replies to several calls can arrive in any order.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Status starts at 0 so that an exception before it is read ends as Pro_Fail.
                int status = 0;
                String msg = "";
                Object value = null;
                try {
                    JSONObject json = new JSONObject(HanNongSite.getInstance().httpRequest(url));
                    status = json.optInt("status");
                    msg = json.optString("msg");
                    if (status == 1) {
                        // Only status 1 is parsed; for any other status value stays null and reply
                        // is not used.
                        value = reply.parse(json);
                    }
                } catch (Exception e) {
                    Log.e("BaseService", e);
                    // An exception in parse also resets status to 0, so a status-1 reply that
                    // fails to parse fires Pro_Fail with its msg instead of calling done.
                    status = 0;
                }
                // Copied into finals so the posted Runnable can capture them.
                final int s = status;
                final String m = msg;
                final Object v = value;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Example: {"status":-991,"msg":"x"} fires Pro_TokenTimeout with "x";
                        // {"status":2} fires Pro_Fail with "", since optString defaults to "".
                        if (s == 1) {
                            reply.done(v, m);
                        } else if (s == -991) {
                            fire(listener, PRO_TOKEN_TIMEOUT, m);
                        } else {
                            fire(listener, PRO_FAIL, m);
                        }
                    }
                });
            }
        }).start();
    }

    /** Fires "GetStoreInfo" with the StoreModel to listener (all listeners when null). */
    protected void getStoreInfo(final PropertyChangeListener listener, String storeid) {
        // The store id goes in unencoded, followed by userid and tokenid: storeid 7, user 3 and
        // token t give ...behavior=getStoreInfo&storeid=7&userid=3&tokenid=t.
        String url = HanNongSite.generateRequestUrl(GET_STORE + "getStoreInfo",
                join(new String[] { "storeid", storeid }, userParams()));
        send(url, listener, new Reply() {
            @Override
            protected Object parse(JSONObject json) {
                // A missing "data" object yields an empty StoreModel from parseStore, not null.
                return parseStore(json.optJSONObject("data"));
            }

            @Override
            protected void done(Object value, String msg) {
                fire(listener, "GetStoreInfo", value);
            }
        });
    }

    /** Runs on the main thread. */
    protected void post(Runnable r) {
        // Queues r on the main looper; it runs later even when called from the main thread.
        mHandler.post(r);
    }

    protected DataCacheService getCache() {
        return App.getInstance().getDataCacheService();
    }

    /**
     * Start "0" replaces the cached list, any other start appends to it. Returns the cached list.
     */
    @SuppressWarnings("unchecked")
    protected List putList(String key, String start, List list) {
        // Called from ListReply.done on the main thread, where the cache entry is read and
        // changed.
        List cached = (List) getCache().get(key);
        // The first page for a key creates the list and stores it, so later calls append to that
        // same object.
        if (cached == null) {
            cached = new ArrayList();
            getCache().put(key, cached);
        }
        // Example: start "0" with 10 items leaves 10; then start "10" with 10 more leaves 20 in
        // the same list. A null start also appends.
        if ("0".equals(start)) {
            cached.clear();
        }
        cached.addAll(list);
        return cached;
    }

    /** The user id and token id of the logged-in user ("" when none). */
    protected String[] userParams() {
        // With no logged-in user the values are "", so requests still carry userid= and tokenid=.
        User user = App.getInstance().getUserService().getCurrentUser();
        return new String[] { "userid", user == null ? "" : user.mUserID,
                "tokenid", user == null ? "" : user.mTokenID };
    }

    protected static String[] join(String[] a, String[] b) {
        // Concatenates a then b; neither may be null.
        String[] r = new String[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    protected static String encode(String s) {
        try {
            // Null encodes as "". UTF-8 is a charset every Java runtime supports, so the catch
            // branch does not run in practice.
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }

    protected static JSONArray data(JSONObject json) {
        JSONArray array = json.optJSONArray("data");
        // A missing or non-array "data" gives an empty array, so list parsers return empty lists
        // instead of failing.
        return array == null ? new JSONArray() : array;
    }

    protected static StoreModel parseStore(JSONObject o) {
        StoreModel m = new StoreModel();
        // A null element gives an empty model, so parseStores keeps one entry for each array slot.
        if (o == null) {
            return m;
        }
        m.mStoreId = o.optString("storeid");
        m.mStoreName = o.optString("storename");
        m.mStoreUrl = o.optString("imgurl");
        m.mStoreAddress = o.optString("address");
        // Level and distance default to "0" when absent; iscollect defaults to 1, not collected as
        // StoreModel reads it.
        m.mStoreLevel = o.optString("level", "0");
        m.mDistance = o.optString("distance", "0");
        m.mDelivers = o.optInt("delivers");
        m.mContract = o.optString("contract");
        m.mPhone = o.optString("phone");
        // Both phone fields hold the same reply value.
        m.mStorePhone = m.mPhone;
        m.mIsCollect = o.optInt("iscollect", 1);
        return m;
    }

    protected static List<StoreModel> parseStores(JSONArray array) {
        List<StoreModel> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(parseStore(array.optJSONObject(i)));
        }
        return list;
    }

    protected static ProductModel parseProduct(JSONObject o) {
        ProductModel m = new ProductModel();
        m.mTmerID = o.optString("tmerid");
        m.mProductId = o.optString("merchanceid");
        m.mProductName = o.optString("name");
        m.mProductUrl = o.optString("imgurl");
        m.mProductPrice = o.optString("price", "0");
        // Example: a reply with price "12" and no saleprice gives both prices "12"; with neither,
        // both are "0".
        m.mProductSlaePrice = o.optString("saleprice", m.mProductPrice);
        m.mIsspecal = o.optInt("isspecal");
        m.mProductNum = o.optInt("nums");
        m.mProductMount = o.optInt("mount");
        m.mShopCarId = o.optString("shoppingcarid");
        m.mStoreID = o.optString("storeid");
        m.mStoreName = o.optString("storename");
        m.mTypeDelivery = o.optInt("typedelivery");
        m.mDistance = o.optString("distance", "0");
        return m;
    }

    protected static List<ProductModel> parseProducts(JSONArray array) {
        List<ProductModel> list = new ArrayList<>();
        if (array == null) {
            return list;
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            // Unlike parseStores, entries that are not objects are skipped, so the list can be
            // shorter than the array.
            if (o != null) {
                list.add(parseProduct(o));
            }
        }
        return list;
    }
}
