package com.daltalia.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Details of one order.
 */
public class OrderDeliteModel {
    public List<ProductModel> mListProductModel = new ArrayList<>();
    /** The order's state: 0 unpaid, 2 paid, 4 received, 5 evaluated. */
    public int mOrderType;
    public String mStoreID;
    public int mDeliveryMethods;
    public String mReservationDiscount;
    public String mBeginTime;
    public String mEndTime;
    public int mTotal;
    public String mTotalPrice;
}
