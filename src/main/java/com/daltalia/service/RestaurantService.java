/*
 * Requests hot stores, the user's restaurant profile and the cuisine list. Hot stores use
 * GET_STORE with StoresReply, and the cuisine list uses ListReply. The profile reply stores its
 * model under "BaseInfo" in getCache before firing, so anything reading that entry on the event
 * sees the new value.
 */
package com.daltalia.service;

import com.daltalia.model.RestaurantModel;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Hot stores, the user's restaurant and the cuisines.
 */
public class RestaurantService extends BaseService {
    private static final String RESTAURANT_INIT = "https://203.0.113.10:8080/hannong/basic/RestaurantInit.hoyip?behavior=";

    public void asyncGetHotStore(String longitude, String latitude, String start) {
        // No userParams: hot stores depend only on position and start.
        String url = HanNongSite.generateRequestUrl(GET_STORE + "getHotStore",
                new String[] { "longitude", longitude, "latitude", latitude, "start", start });
        send(url, null, new StoresReply("HotStoreDataList", start, "GetHotStoreSuccess"));
    }

    /** Caches "BaseInfo" as a RestaurantModel, then fires "GetNowRestaurantInfoSuccess". */
    public void asycGetNowUserResInfo() {
        String url = HanNongSite.generateRequestUrl(RESTAURANT_INIT + "getResInfo", userParams());
        send(url, null, new Reply() {
            @Override
            protected Object parse(JSONObject json) {
                // parse never returns null. A missing "data" object yields a RestaurantModel with
                // its defaults.
                JSONObject o = json.optJSONObject("data");
                RestaurantModel m = new RestaurantModel();
                if (o != null) {
                    m.mRestaurantName = o.optString("restaurantname");
                    m.mAddress = o.optString("address");
                    m.mContract = o.optString("contract");
                    m.mPhone = o.optString("phone");
                    // paytype is read as an int, and a missing value gives 0.
                    m.mPayType = o.optInt("paytype");
                    m.mCaiXiModel.mCaiXiID = o.optString("caixiid");
                    m.mCaiXiModel.mCaiXiName = o.optString("caixiname");
                }
                return m;
            }

            @Override
            protected void done(Object value, String msg) {
                // Stored before firing, so a listener that reads "BaseInfo" on this event gets
                // this model rather than an older one.
                getCache().put("BaseInfo", value);
                fire("GetNowRestaurantInfoSuccess", value);
            }
        });
    }

    /** Caches "CaiXiList" as a list of RestaurantModel.CaiXiModel, then fires "Pro_CaiXiList". */
    public void asycGetCaiXiList() {
        // The raw path is used, without generateRequestUrl or userParams, so the cuisine list is
        // the same for every user.
        String url = RESTAURANT_INIT + "getCaiXi";
        // start is fixed at "0", so the whole list is requested as one first page.
        send(url, null, new ListReply("CaiXiList", "0", "Pro_CaiXiList") {
            @Override
            protected Object parse(JSONObject json) {
                List<RestaurantModel.CaiXiModel> list = new ArrayList<>();
                JSONArray array = data(json);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.optJSONObject(i);
                    if (o != null) {
                        RestaurantModel.CaiXiModel m = new RestaurantModel.CaiXiModel();
                        m.mCaiXiID = o.optString("caixiid");
                        m.mCaiXiName = o.optString("caixiname");
                        list.add(m);
                    }
                }
                return list;
            }
        });
    }
}
