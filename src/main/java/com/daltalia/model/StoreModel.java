package com.daltalia.model;

public class StoreModel {
    public String mStoreId;
    public String mStoreName;
    public String mStoreUrl;
    public String mStoreAddress;
    /** Level as text, e.g. "4". */
    public String mStoreLevel;
    /** Distance in metres as text. */
    public String mDistance;
    /** 1 self pickup, 2 home delivery. */
    public int mDelivers;
    public String mContract;
    public String mPhone;
    public String mStorePhone;
    /** 1 not collected, 2 collected. */
    public int mIsCollect;
}
