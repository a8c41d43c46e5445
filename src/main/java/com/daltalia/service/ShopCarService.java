/*
 * Fetches the shop car for one order type, changes a row's quantity and forwards payment reports.
 * getShopCar builds one OrderModel per store group in the reply, filling only the store and its
 * goods. asyncChangeNum changes the given ProductModel only in done. asyncAddPay hands the call to
 * the OrderService obtained from App under "Order_Service".
 */
package com.daltalia.service;

import com.daltalia.App;
import com.daltalia.model.OrderModel;
import com.daltalia.model.ProductModel;

import org.json.JSONArray;
import org.json.JSONObject;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

/**
 * The user's shop car, one list per order type.
 */
public class ShopCarService extends BaseService {
    private static final String SHOPCAR = "https://203.0.113.10:8080/hannong/order/shopcar.hoyip?behavior=";

    /** type 1 self pickup ("ShopCarList_Self"), 2 home delivery ("ShopCarList_Home"). */
    public void getShopCar(int type) {
        String url = HanNongSite.generateRequestUrl(SHOPCAR + "getShopCar",
                join(new String[] { "ordertype", type + "" }, userParams()));
        // Any type other than 1 falls to the home-delivery key and event, although the raw type is
        // still sent.
        String key = type == 1 ? "ShopCarList_Self" : "ShopCarList_Home";
        String event = type == 1 ? "Pro_Type_Shopcar_Self" : "Pro_Type_Shopcar_Home";
        // start is fixed at "0", so the whole car for this type is requested at once.
        send(url, null, new ListReply(key, "0", event) {
            @Override
            protected Object parse(JSONObject json) {
                List<OrderModel> list = new ArrayList<>();
                JSONArray array = data(json);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.optJSONObject(i);
                    if (o != null) {
                        // Only mStoreModel and mProductModels are set. Other order fields keep
                        // their defaults.
                        OrderModel m = new OrderModel();
                        m.mStoreModel = parseStore(o.optJSONObject("store"));
                        m.mProductModels.addAll(parseProducts(o.optJSONArray("merchance")));
                        list.add(m);
                    }
                }
                return list;
            }
        });
    }

    /** Sets the quantity of a car row; on success model.mProductNum is num. */
    public void asyncChangeNum(String shopCarId, final int num, final ProductModel model) {
        String url = HanNongSite.generateRequestUrl(SHOPCAR + "UpdateNum",
                join(new String[] { "shoppingcarid", shopCarId, "nums", num + "" }, userParams()));
        send(url, null, new Reply() {
            @Override
            protected Object parse(JSONObject json) {
                // Nothing is parsed, because done needs only num and msg.
                return null;
            }

            @Override
            protected void done(Object value, String msg) {
                // The local quantity changes here rather than when the request is sent, so the
                // model tracks the value the server was asked to set.
                model.mProductNum = num;
                fire("Pro_ChangeNum_Success", msg);
            }
        });
    }

    /** Reports a payment result, like OrderService.asyncAddPay. */
    public void asyncAddPay(PropertyChangeListener listener, JSONArray orderIds, String payType, String payState) {
        // The caller's listener is passed through, so it receives the "Pro_AddPay_Order" event
        // fired by OrderService.
        App.getInstance().getService("Order_Service", OrderService.class)
                .asyncAddPay(listener, orderIds, payType, payState);
    }
}
