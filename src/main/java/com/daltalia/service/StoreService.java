/*
 * Requests store circles, stores in two sort orders, favourite stores, one store's info and goods,
 * and a search. Except for asyncGetStoreInfo, each method builds its url from GET_STORE plus a
 * behavior. The store-circle reply parses its own model, including each circle's merchant types,
 * while the other lists reuse StoresReply or ProductsReply. The sort type or search type picks the
 * key and event, so the results land in separate lists.
 */
package com.daltalia.service;

import com.daltalia.App;
import com.daltalia.model.StoreCircleModel;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Store circles, stores, favourite stores, a store's goods and the search.
 */
public class StoreService extends BaseService {

    public void asyncGetStoreCircle(String longitude, String latitude, String start) {
        String url = HanNongSite.generateRequestUrl(GET_STORE + "getStoreCircle",
                new String[] { "longitude", longitude, "latitude", latitude, "start", start });
        send(url, null, new ListReply("StoreCircleList", start, "GetStoreCircleSuccess") {
            @Override
            protected Object parse(JSONObject json) {
                List<StoreCircleModel> list = new ArrayList<>();
                JSONArray array = data(json);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.optJSONObject(i);
                    // Entries that are not objects are skipped.
                    if (o == null) {
                        continue;
                    }
                    StoreCircleModel m = new StoreCircleModel();
                    m.mStoreCircleId = o.optString("districtid");
                    m.mStoreCircleName = o.optString("name");
                    m.mStoreCircleUrl = o.optString("imgurl");
                    m.mStoreCircleAddress = o.optString("address");
                    m.mDelivers = o.optInt("delivers");
                    // When distance is missing it becomes "0" rather than empty.
                    m.mDistance = o.optString("distance", "0");
                    JSONArray types = o.optJSONArray("mertypes");
                    // The null check makes a missing "mertypes" array give a circle with no
                    // merchant types instead of throwing.
                    for (int j = 0; types != null && j < types.length(); j++) {
                        JSONObject t = types.optJSONObject(j);
                        if (t != null) {
                            StoreCircleModel.MerTypeModel type = new StoreCircleModel.MerTypeModel();
                            type.mMerName = t.optString("name");
                            m.mMerTypes.add(type);
                        }
                    }
                    list.add(m);
                }
                return list;
            }
        });
    }

    /** sortType 0 nearest first, 1 best level first. */
    public void asyncGetStore(String longitude, String latitude, String start, String districtid, int sortType) {
        String url = HanNongSite.generateRequestUrl(GET_STORE + "getStore",
                new String[] { "longitude", longitude, "latitude", latitude, "start", start,
                        "districtid", districtid == null ? "" : districtid, "sort", sortType + "" });
        // Any sortType other than 1 uses the recent key and event, although the raw value is still
        // sent as sort.
        if (sortType == 1) {
            send(url, null, new StoresReply("CommentStoreList", start, "Pro_Store_CommentsPriority"));
        } else {
            send(url, null, new StoresReply("RecentStoreList", start, "Pro_Store_Recent"));
        }
    }

    public void asyncStoreCollection(String start) {
        // Position comes from App.longitude and App.latitude rather than from arguments, and
        // userParams are joined because favourites are per user.
        String url = HanNongSite.generateRequestUrl(GET_STORE + "getCollectStore",
                join(new String[] { "longitude", App.longitude + "", "latitude", App.latitude + "", "start", start },
                        userParams()));
        send(url, null, new StoresReply("StoreCollectDataList", start, "GetCollectStoreSuccess"));
    }

    public void asyncGetStoreInfo(String storeid) {
        // The null listener differs from OrderService.asycGetStoreInfo, which passes its caller's
        // listener.
        getStoreInfo(null, storeid);
    }

    public void asyncGetStoreGood(String start, String storeid) {
        String url = HanNongSite.generateRequestUrl(GET_STORE + "getStoreGood",
                new String[] { "start", start, "storeid", storeid });
        send(url, null, new ProductsReply("StoreGoodList", start, "GetStoreGoodSuccess"));
    }

    /** type 0 stores, 1 goods. */
    public void asyncSearch(String longitude, String latitude, String start, int type, String key) {
        String url = HanNongSite.generateRequestUrl(GET_STORE + "search",
                new String[] { "longitude", longitude, "latitude", latitude, "start", start, "type", type + "",
                        "key", encode(key) });
        // Type 0 searches stores. Every other value searches goods, with products parsed under
        // their own key.
        if (type == 0) {
            send(url, null, new StoresReply("SearchStoreList", start, "Pro_Search_Store"));
        } else {
            send(url, null, new ProductsReply("SearchProductList", start, "Pro_Search_Product"));
        }
    }
}
