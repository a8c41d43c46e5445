// Stand-in for the WeChat SDK's payment request (the SDK is not served by any registry).
package com.tencent.mm.sdk.modelpay;

import android.text.TextUtils;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class PayReq extends BaseReq {

    public String appId;
    public String partnerId;
    public String prepayId;
    public String packageValue;
    public String nonceStr;
    public String timeStamp;
    public String sign;
    public String extData;

    @Override
    public int getType() {
        return PayResp.TYPE_PAY;
    }

    @Override
    public boolean checkArgs() {
        return !TextUtils.isEmpty(appId) && !TextUtils.isEmpty(partnerId)
                && !TextUtils.isEmpty(prepayId) && !TextUtils.isEmpty(packageValue)
                && !TextUtils.isEmpty(nonceStr) && !TextUtils.isEmpty(timeStamp)
                && !TextUtils.isEmpty(sign);
    }
}
