/*
 * Sends requests for banners, hot spots, special offers, purchase goods, coupons and messages.
 * Each method appends a behavior to a base path, adds userParams when the data is per user, and
 * calls send with a null listener. The banner reply fires its event without a listener. Paged
 * lists use ListReply with a cache key, the start cursor and an event, and the key is chosen from
 * the type so that each tab keeps its own list. parseCoupons and PurchaseReply are each shared by
 * two methods.
 */
package com.daltalia.service;

import com.daltalia.model.HotSpotModel;
import com.daltalia.model.ImageModel;
import com.daltalia.model.MsgModel;
import com.daltalia.model.PreferEntialModel;
import com.daltalia.model.PurchaseModel;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Banners, hot spots, special offers, the purchase list, coupons and messages.
 */
public class OthersServices extends BaseService {
    private static final String TOER = "https://203.0.113.10:8080/hannong/basic/Toer.hoyip?behavior=";
    private static final String COMMON_MERC = "https://203.0.113.10:8080/hannong/restaurant/commonmerc.hoyip?behavior=";
    /**
     * Same base path as OrderService.ORDERR, because coupons are served from the order path.
     */
    private static final String ORDERR = "https://203.0.113.10:8080/hannong/order/orderr.hoyip?behavior=";

    public void asyncGetBanner(String type) {
        // Sent without userParams, so banners depend only on type.
        String url = HanNongSite.generateRequestUrl(TOER + "getBanner", new String[] { "type", type });
        // A plain Reply rather than a ListReply, so there is no key or start. done fires
        // "Pro_Advertising" with the value it receives.
        send(url, null, new Reply() {
            @Override
            protected Object parse(JSONObject json) {
                List<ImageModel> list = new ArrayList<>();
                JSONArray array = data(json);
                for (int i = 0; i < array.length(); i++) {
                    // Entries that are not objects are skipped.
                    JSONObject o = array.optJSONObject(i);
                    if (o != null) {
                        ImageModel m = new ImageModel();
                        m.mImgId = o.optString("id");
                        m.mImgUrl = o.optString("imgurl");
                        list.add(m);
                    }
                }
                return list;
            }

            @Override
            protected void done(Object value, String msg) {
                fire("Pro_Advertising", value);
            }
        });
    }

    public void asyncGetHotSpot(String type, String start) {
        String url = HanNongSite.generateRequestUrl(TOER + "getHotSpot",
                new String[] { "type", type, "start", start });
        // Hot spots are not per user, so no userParams are joined.
        send(url, null, new ListReply("HotSpotDataList", start, "GetHotSpotSuccess") {
            @Override
            protected Object parse(JSONObject json) {
                List<HotSpotModel> list = new ArrayList<>();
                JSONArray array = data(json);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.optJSONObject(i);
                    if (o != null) {
                        HotSpotModel m = new HotSpotModel();
                        m.mHotSpotId = o.optString("hotspotid");
                        m.mHotSpotNameString = o.optString("title");
                        m.mHotSpotTimeString = o.optString("createtime");
                        list.add(m);
                    }
                }
                return list;
            }
        });
    }

    public void asyncGetSpecialOffer(String start, String key, String latitude, String longitude) {
        // The user's search text is encoded. In the parameter array, longitude comes before
        // latitude, the reverse of the argument order.
        String url = HanNongSite.generateRequestUrl(
                "https://203.0.113.10:8080/hannong/search/GetStore.hoyip?behavior=getSpecialOffer",
                new String[] { "start", start, "key", encode(key), "longitude", longitude, "latitude", latitude });
        // ProductsReply parses the special offers as goods under the given key and event.
        send(url, null, new ProductsReply("SpecialOfferDataList", start, "GetSpecialOfferSuccess"));
    }

    public void asyncGetAllPurchase(String start) {
        String url = HanNongSite.generateRequestUrl(COMMON_MERC + "getAllPurchase",
                join(new String[] { "start", start }, userParams()));
        // The full list and search results share PurchaseReply parsing but use different keys and
        // events, so they are stored apart.
        send(url, null, new PurchaseReply("PurchaseAllDataList", start, "GetAllPurchaseProductSuccess"));
    }

    public void asyncPurchaseSearch(String start, String key) {
        String url = HanNongSite.generateRequestUrl(COMMON_MERC + "searchPurchase",
                join(new String[] { "start", start, "key", encode(key) }, userParams()));
        // The search key is encoded because it is free text.
        send(url, null, new PurchaseReply("PurchaseSearchResult", start, "GetPurchaseSearchResultSuccess"));
    }

    /** type -1 all, 0 unused, 1 used, 2 expired. */
    public void asyncGetCoupon(String start, int type) {
        // Each coupon tab gets its own key. The default covers -1 and any unknown value, e.g. 7
        // maps to "CouponDataListAll", while "7" is still sent as type.
        final String key;
        switch (type) {
        case 0:
            key = "CouponDataListUnused";
            break;
        case 1:
            key = "CouponDataListUsed";
            break;
        case 2:
            key = "CouponDataListOver";
            break;
        default:
            key = "CouponDataListAll";
            break;
        }
        String url = HanNongSite.generateRequestUrl(ORDERR + "getCoupon",
                join(new String[] { "start", start, "type", type + "" }, userParams()));
        send(url, null, new ListReply(key, start, "GetCouponResultSuccess") {
            @Override
            protected Object parse(JSONObject json) {
                return parseCoupons(data(json));
            }
        });
    }

    /** The coupons usable for an order of the given amount. */
    public void asyncGetCouponNow(String amount) {
        String url = HanNongSite.generateRequestUrl(ORDERR + "getCouponNow",
                join(new String[] { "amount", amount }, userParams()));
        // start is fixed at "0", so the coupons usable for one amount come back as a single first
        // page.
        send(url, null, new ListReply("CounponDataList", "0", "Get_Coupon_Success") {
            @Override
            protected Object parse(JSONObject json) {
                return parseCoupons(data(json));
            }
        });
    }

    /** type 0 system, 2 order, 3 special messages. */
    public void asyncGetMsg(String start, int type) {
        final String key;
        final String event;
        // Types 2 and 3 have their own lists. Type 0 and every other value fall to the system list
        // and event.
        if (type == 2) {
            key = "MsgOrderList";
            event = "Pro_Msg_Order";
        } else if (type == 3) {
            key = "MsgSpecialList";
            event = "Pro_Msg_Special";
        } else {
            key = "MsgSystemList";
            event = "Pro_Msg_System";
        }
        String url = HanNongSite.generateRequestUrl(TOER + "getMsg",
                join(new String[] { "start", start, "type", type + "" }, userParams()));
        send(url, null, new ListReply(key, start, event) {
            @Override
            protected Object parse(JSONObject json) {
                List<MsgModel> list = new ArrayList<>();
                JSONArray array = data(json);
                for (int i = 0; i < array.length(); i++) {
                    // Entries that are not objects are skipped. A missing orderid becomes an empty
                    // string.
                    JSONObject o = array.optJSONObject(i);
                    if (o != null) {
                        MsgModel m = new MsgModel();
                        m.mTitle = o.optString("title");
                        m.mContent = o.optString("content");
                        m.mCreatetime = o.optString("createtime");
                        m.mOrderID = o.optString("orderid");
                        list.add(m);
                    }
                }
                return list;
            }
        });
    }

    /**
     * Shared by both coupon requests. When achieve or give is missing it becomes "0", so the
     * amounts are never empty, e.g. {"preferentialid":"9"} gives achieve "0" and give "0". Other
     * missing fields become empty strings.
     */
    private List<PreferEntialModel> parseCoupons(JSONArray array) {
        List<PreferEntialModel> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            if (o != null) {
                PreferEntialModel m = new PreferEntialModel();
                m.preferentialid = o.optString("preferentialid");
                m.preferentialtype = o.optString("preferentialtype");
                m.achieve = o.optString("achieve", "0");
                m.give = o.optString("give", "0");
                m.createtime = o.optString("createtime");
                m.expiress = o.optString("expiress");
                m.state = o.optString("state");
                list.add(m);
            }
        }
        return list;
    }

    /**
     * A ListReply whose parse builds PurchaseModel rows, letting the full purchase list and the
     * search reuse the same parsing.
     */
    private class PurchaseReply extends ListReply {
        PurchaseReply(String key, String start, String event) {
            super(key, start, event);
        }

        @Override
        protected Object parse(JSONObject json) {
            List<PurchaseModel> list = new ArrayList<>();
            JSONArray array = data(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.optJSONObject(i);
                if (o != null) {
                    PurchaseModel m = new PurchaseModel();
                    m.tmerid = o.optString("tmerid");
                    m.merchancename = o.optString("merchancename");
                    m.imgurl = o.optString("imgurl");
                    // When isCommon is missing it becomes "0" rather than empty.
                    m.isCommon = o.optString("isCommon", "0");
                    m.commonmerchanceid = o.optString("commonmerchanceid");
                    list.add(m);
                }
            }
            return list;
        }
    }
}
