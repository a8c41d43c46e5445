/*
 * Receives the WeChat response through its intent, in onCreate for a new instance or onNewIntent
 * for a running one, and lets the WeChat API call back onResp. onResp copies the response into a
 * Bundle, sends it as "Action_WeixinPay" through LocalBroadcastManager, and closes the activity.
 */
package com.daltalia.canguan.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * WeChat hands the payment result to this activity. It is passed on to the screens as the global
 * broadcast "Action_WeixinPay" with the response's bundle as extra "pay_wx_data"
 * (_wxapi_baseresp_errcode, _wxapi_payresp_extdata).
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI mApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApi = WXAPIFactory.createWXAPI(this, null);
        // An intent the API does not handle closes the activity at once, as there is no response
        // to pass on.
        if (!mApi.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return the new intent.
        setIntent(intent);
        if (!mApi.handleIntent(intent, this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        Bundle bundle = new Bundle();
        // toBundle writes the response's fields under the SDK's keys, which receivers read from
        // the "pay_wx_data" bundle.
        resp.toBundle(bundle);
        Intent intent = new Intent("Action_WeixinPay");
        intent.putExtra("pay_wx_data", bundle);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        // Finishing after each response keeps this screen from staying over the app.
        finish();
    }
}
