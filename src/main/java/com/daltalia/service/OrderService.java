/*
 * Builds request urls for the order endpoints by appending a behavior to ORDERR and joining the
 * parameters with userParams. Each url goes to send together with a reply: parse turns the JSON
 * into models, and done or the reply type fires an event. Paged lists use ListReply with the
 * caller's listener, a cache key, the start cursor and a success event. Single-value calls
 * override done to fire to the listener given to that call. parseOrder and MsgReply are shared by
 * the methods here.
 */
package com.daltalia.service;

import com.daltalia.model.OrderDeliteModel;
import com.daltalia.model.OrderModel;

import org.json.JSONArray;
import org.json.JSONObject;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

/**
 * The user's orders. Every call fires its events to the listener it is given.
 */
public class OrderService extends BaseService {
    /**
     * Base path only. Each call appends its behavior, e.g. ORDERR + "getOrderList".
     */
    private static final String ORDERR = "https://203.0.113.10:8080/hannong/order/orderr.hoyip?behavior=";

    /**
     * type 0 orders in progress ("OrderWtList"), 1 history ("OrderHisList"). start is "0" or the last
     * order id already loaded.
     */
    public void asyncGeOrdertList(PropertyChangeListener listener, int type, String start) {
        String url = HanNongSite.generateRequestUrl(ORDERR + "getOrderList",
                join(new String[] { "type", type + "", "start", start }, userParams()));
        // Any type other than 1 selects the in-progress key and event, so type 5 behaves like 0,
        // although "5" is still sent.
        String key = type == 1 ? "OrderHisList" : "OrderWtList";
        String event = type == 1 ? "Order_HisList_Success" : "Order_WtList_Success";
        send(url, listener, new ListReply(listener, key, start, event) {
            @Override
            protected Object parse(JSONObject json) {
                List<OrderModel> list = new ArrayList<>();
                JSONArray array = data(json);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.optJSONObject(i);
                    // Entries that are not objects are skipped, so the list can be shorter than
                    // the array.
                    if (o != null) {
                        list.add(parseOrder(o));
                    }
                }
                return list;
            }
        });
    }

    /** Fires "Pro_OrderDelite" with an OrderDeliteModel. */
    public void asyncGetOrder(final PropertyChangeListener listener, String orderid) {
        String url = HanNongSite.generateRequestUrl(ORDERR + "getOrder",
                join(new String[] { "orderid", orderid }, userParams()));
        send(url, listener, new Reply() {
            @Override
            protected Object parse(JSONObject json) {
                // A missing "data" object still gives an OrderModel, because parseOrder(null) sets
                // only mStoreModel, through parseStore(null).
                OrderModel order = parseOrder(json.optJSONObject("data"));
                OrderDeliteModel m = new OrderDeliteModel();
                // mOrderType comes from the order's state, and mTotalPrice comes from cusprice
                // rather than totalprice.
                m.mOrderType = order.mState;
                m.mStoreID = order.mStoreModel.mStoreId;
                m.mDeliveryMethods = order.mDeliveryMethods;
                m.mReservationDiscount = order.mDiscount;
                m.mBeginTime = order.mBeginTime;
                m.mEndTime = order.mEndTime;
                m.mTotal = order.mTotal;
                m.mTotalPrice = order.mCusprice;
                m.mListProductModel.addAll(order.mProductModels);
                return m;
            }

            @Override
            protected void done(Object value, String msg) {
                // Fired to this call's listener, so only the caller that asked for the detail
                // hears it.
                fire(listener, "Pro_OrderDelite", value);
            }
        });
    }

    /** Fires "GetStoreInfo" with a StoreModel. */
    public void asycGetStoreInfo(PropertyChangeListener listener, String storeid) {
        // Shares getStoreInfo with StoreService.asyncGetStoreInfo, which passes a null listener
        // instead.
        getStoreInfo(listener, storeid);
    }

    /** Fires "Order_MrList_Success" with the order's goods (List of ProductModel). */
    public void asyncGetOrderMrList(final PropertyChangeListener listener, String orderid) {
        String url = HanNongSite.generateRequestUrl(ORDERR + "getOrderMr",
                join(new String[] { "orderid", orderid }, userParams()));
        send(url, listener, new Reply() {
            @Override
            protected Object parse(JSONObject json) {
                // The "data" array is turned into products by the shared parseProducts.
                return parseProducts(data(json));
            }

            @Override
            protected void done(Object value, String msg) {
                fire(listener, "Order_MrList_Success", value);
            }
        });
    }

    /**
     * Reports a payment result. payType "0" Alipay, "1" WeChat, "2" UnionPay; payState "3" success,
     * "2" cancelled, "1" failed. Fires "Pro_AddPay_Order".
     */
    public void asyncAddPay(PropertyChangeListener listener, JSONArray orderIds, String payType, String payState) {
        // orderIds is serialized to JSON text, e.g. ["12","13"], and encoded, so all ids travel as
        // one "orderid" parameter.
        String url = HanNongSite.generateRequestUrl(ORDERR + "addPay",
                join(new String[] { "orderid", encode(orderIds.toString()), "paytype", payType,
                        "paystate", payState }, userParams()));
        // MsgReply fires the server's msg, because this request returns no data worth parsing.
        send(url, listener, new MsgReply(listener, "Pro_AddPay_Order"));
    }

    /** Fires "Order_Delete_Success". */
    public void asyncDelOrder(PropertyChangeListener listener, String orderid) {
        String url = HanNongSite.generateRequestUrl(ORDERR + "delOrder",
                join(new String[] { "orderid", orderid }, userParams()));
        send(url, listener, new MsgReply(listener, "Order_Delete_Success"));
    }

    /**
     * With null input, only mStoreModel is set and every other field keeps the OrderModel default.
     * When a field is missing from the JSON, totalprice and cusprice become "0", discount becomes
     * "1.0", and other strings become empty.
     */
    private OrderModel parseOrder(JSONObject o) {
        OrderModel m = new OrderModel();
        if (o == null) {
            m.mStoreModel = parseStore(null);
            return m;
        }
        m.mOrderID = o.optString("orderid");
        m.mStoreModel = parseStore(o.optJSONObject("store"));
        m.mDeliveryMethods = o.optInt("deliverymethods");
        m.mState = o.optInt("state");
        m.mTotalPrice = o.optString("totalprice", "0");
        m.mCusprice = o.optString("cusprice", "0");
        m.mTotal = o.optInt("total");
        m.mProductCount = o.optInt("productcount");
        m.mCreatetime = o.optString("createtime");
        m.mBeginTime = o.optString("begintime");
        m.mEndTime = o.optString("endtime");
        m.mDiscount = o.optString("discount", "1.0");
        m.mProductModels.addAll(parseProducts(o.optJSONArray("merchance")));
        return m;
    }

    /** A reply with no data: fires event with the msg. */
    private class MsgReply extends Reply {
        private final PropertyChangeListener mListener;
        /**
         * Each instance fires one fixed event to one listener, which lets a single class serve
         * both addPay and delOrder.
         */
        private final String mEvent;

        MsgReply(PropertyChangeListener listener, String event) {
            mListener = listener;
            mEvent = event;
        }

        @Override
        protected Object parse(JSONObject json) {
            // Nothing is parsed, because done reports only msg.
            return null;
        }

        @Override
        protected void done(Object value, String msg) {
            fire(mListener, mEvent, msg);
        }
    }
}
