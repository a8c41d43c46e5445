package com.daltalia.model;

public class MsgModel {
    public String mTitle;
    public String mContent;
    public String mCreatetime;
    /** The order an order message is about, else "". */
    public String mOrderID;
}
