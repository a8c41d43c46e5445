/*
 * Turns a server prepay reply into a WeChat PayReq and sends it through the WeChat API, using the
 * activity of the fragment that started the payment. The result does not come back to this class;
 * handleResult does nothing.
 */
package com.daltalia.canguan.pay;

import android.support.v4.app.Fragment;

import com.daltalia.log.Log;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONObject;

public class WeiXinPay extends BasePay {

    public WeiXinPay(Fragment fragment) {
        super(fragment);
    }

    /**
     * data is the "data" object of the server's WeChat prepay reply (a JSONObject or its text).
     * WeChat answers to WXPayEntryActivity, which sends the global broadcast "Action_WeixinPay".
     */
    @Override
    public void pay(int type, Object data) {
        if (data != null) {
            try {
                // A JSONObject is used as is; anything else is turned to text with data + "" and
                // parsed, so malformed text throws and is only logged.
                JSONObject json = data instanceof JSONObject ? (JSONObject) data
                        : new JSONObject(data + "");
                PayReq req = new PayReq();
                // optString gives "" for a missing key, so a missing field is sent empty instead
                // of failing here.
                req.appId = json.optString("appid");
                req.partnerId = json.optString("partnerid");
                req.prepayId = json.optString("prepayid");
                req.packageValue = json.optString("package");
                req.nonceStr = json.optString("noncestr");
                req.timeStamp = json.optString("timestamp");
                req.sign = json.optString("sign");
                IWXAPI msgApi = WXAPIFactory.createWXAPI(getActivity(), null);
                // The app is registered under the appid from the same reply just before the
                // request is sent.
                msgApi.registerApp(req.appId);
                msgApi.sendReq(req);
            } catch (Exception e) {
                Log.e("WeiXinPay", e);
            }
        }
    }

    @Override
    public void handleResult(int type, String result) {
    }
}
