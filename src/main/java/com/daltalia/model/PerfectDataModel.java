package com.daltalia.model;

/**
 * What the restaurant fills in before it is verified.
 */
public class PerfectDataModel {
    public String mName;
    public String mContacts;
    public String mIDNum;
    public String mPhone;
    public String mAddress;
    /** Local paths of the photos. */
    public String mImgNumFg;
    public String mImgNumBg;
    public String mImgLicense;
    public String mLongtitude;
    public String mLatitude;
}
