// Stand-in for the WeChat SDK's payment response (the SDK is not served by any registry).
package com.tencent.mm.sdk.modelpay;

import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseResp;

public class PayResp extends BaseResp {

    /** Command type of a payment. */
    public static final int TYPE_PAY = 5;

    public String prepayId;
    public String extData;

    public PayResp() {
    }

    public PayResp(Bundle bundle) {
        fromBundle(bundle);
    }

    @Override
    public int getType() {
        return TYPE_PAY;
    }

    @Override
    public void toBundle(Bundle bundle) {
        super.toBundle(bundle);
        bundle.putString("_wxapi_payresp_prepayid", prepayId);
        bundle.putString("_wxapi_payresp_extdata", extData);
    }

    @Override
    public void fromBundle(Bundle bundle) {
        super.fromBundle(bundle);
        prepayId = bundle.getString("_wxapi_payresp_prepayid");
        extData = bundle.getString("_wxapi_payresp_extdata");
    }
}
