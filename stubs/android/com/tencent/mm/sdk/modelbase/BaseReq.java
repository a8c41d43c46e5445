// Stand-in for the WeChat SDK's request base class (the SDK is not served by any registry).
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {

    public String transaction;

    public abstract int getType();

    public abstract boolean checkArgs();
}
