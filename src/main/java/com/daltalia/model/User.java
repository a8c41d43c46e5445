package com.daltalia.model;

/**
 * The logged-in user, kept by UserService.
 */
public class User {
    public String mUserID;
    public String mTokenID;
    public String mUserName;
    public String mNickName;
    public String mPhone;
    /** 0 boy, 1 girl, 2 unknown. */
    public int mSex = 2;
    /** 0 Alipay, 1 WeiXin, 2 UnionPay. */
    public int mPayType;
    /** Avatar URL, or a local file path after a change. */
    public String mAvatar;
}
