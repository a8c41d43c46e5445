/*
 * Holds a restaurant's name, address, contact, phone, pay type and cuisine. mCaiXiModel starts as
 * an empty instance, so its fields can be set without a null check.
 */
package com.daltalia.model;

public class RestaurantModel {
    public String mRestaurantName;
    public String mAddress;
    public String mContract;
    public String mPhone;
    public int mPayType;
    public CaiXiModel mCaiXiModel = new CaiXiModel();

    /** A cuisine. */
    public static class CaiXiModel {
        public String mCaiXiID;
        public String mCaiXiName;
    }
}
