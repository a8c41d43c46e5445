package com.daltalia.model;

import java.util.ArrayList;
import java.util.List;

/**
 * An order, or a store's part of the shop car.
 */
public class OrderModel {
    public String mOrderID;
    public StoreModel mStoreModel;
    public List<ProductModel> mProductModels = new ArrayList<>();
    public boolean mCheckFlag;
    public String mTotalPrice;
    public String mCusprice;
    public int mProductCount;
    public int mTotal;
    /** 1 self pickup, 2 home delivery. */
    public int mDeliveryMethods;
    /** 0 unpaid, 2 paid, 4 received, 5 evaluated. */
    public int mState;
    public String mCreatetime;
    public String mBeginTime;
    public String mEndTime;
    public String mDiscount;
}
