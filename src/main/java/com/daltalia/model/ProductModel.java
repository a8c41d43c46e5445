/*
 * Holds one product as filled by BaseService.parseProduct, plus the check flag the screens set.
 * Being Serializable, it can be passed whole, for instance in a Bundle.
 */
package com.daltalia.model;

import java.io.Serializable;

public class ProductModel implements Serializable {
    private static final long serialVersionUID = 1L;

    public boolean mCheckFlag;
    /** 1 special price, 0 normal. */
    public int mIsspecal;
    /**
     * Falls back to mProductPrice when the reply has no saleprice, as parseProduct does.
     */
    public String mProductSlaePrice;
    public String mProductPrice;
    public int mProductNum;
    /** Stock. */
    public int mProductMount;
    public String mProductName;
    public String mProductUrl;
    public String mShopCarId;
    public String mTmerID;
    public String mProductId;
    public String mStoreID;
    public String mStoreName;
    public int mTypeDelivery;
    public String mDistance;
}
