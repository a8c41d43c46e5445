package com.daltalia.model;

/**
 * A coupon. Fields carry the reply's names.
 */
public class PreferEntialModel {
    public String preferentialid;
    /** "0" needs achieve spent first. */
    public String preferentialtype;
    public String achieve;
    public String give;
    public String createtime;
    public String expiress;
    /** "0" unused, "1" used, "2" expired. */
    public String state;
}
