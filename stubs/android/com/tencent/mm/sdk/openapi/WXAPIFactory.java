// Stand-in for the WeChat SDK's factory and API (the SDK is not served by any registry).
// No payment is made: sendReq(PayReq) hands the app's <package>.wxapi.WXPayEntryActivity a
// PayResp with errCode sPayErrCode, -2 (cancelled) unless a test sets it, e.g.
// WXAPIFactory.sPayErrCode = 0. The request's extData is kept in the response.
package com.tencent.mm.sdk.openapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.modelpay.PayResp;

public class WXAPIFactory {

    /** errCode the payment answers; only tests change it. */
    public static volatile int sPayErrCode = -2;

    public static IWXAPI createWXAPI(Context context, String appId) {
        return new WXApi(context, appId);
    }

    private static class WXApi implements IWXAPI {

        private Context mContext;
        private String mAppId;

        WXApi(Context context, String appId) {
            mContext = context;
            mAppId = appId;
        }

        @Override
        public boolean registerApp(String appId) {
            mAppId = appId;
            return true;
        }

        @Override
        public boolean sendReq(BaseReq req) {
            if (!(req instanceof PayReq)) {
                return false;
            }
            PayResp resp = new PayResp();
            resp.errCode = sPayErrCode;
            resp.transaction = req.transaction;
            resp.prepayId = ((PayReq) req).prepayId;
            resp.extData = ((PayReq) req).extData;
            Bundle bundle = new Bundle();
            resp.toBundle(bundle);

            String pkg = mContext.getPackageName();
            Intent intent = new Intent();
            intent.setClassName(pkg, pkg + ".wxapi.WXPayEntryActivity");
            intent.putExtras(bundle);
            if (!(mContext instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            mContext.startActivity(intent);
            return true;
        }

        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            if (intent == null || handler == null
                    || intent.getIntExtra("_wxapi_command_type", 0) != PayResp.TYPE_PAY) {
                return false;
            }
            handler.onResp(new PayResp(intent.getExtras()));
            return true;
        }
    }
}
