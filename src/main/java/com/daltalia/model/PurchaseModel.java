package com.daltalia.model;

/**
 * Goods on the purchase list. Fields carry the reply's names.
 */
public class PurchaseModel {
    public String tmerid;
    public String merchancename;
    public String imgurl;
    /** "0" not in the user's common list. */
    public String isCommon;
    public String commonmerchanceid;
}
