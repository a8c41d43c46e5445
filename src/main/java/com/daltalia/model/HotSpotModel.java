/*
 * Plain holder for a hot spot's id, name and time text, with no logic.
 */
package com.daltalia.model;

public class HotSpotModel {
    public String mHotSpotId;
    public String mHotSpotNameString;
    /** "yyyy-MM-dd HH:mm:ss". */
    public String mHotSpotTimeString;
}
