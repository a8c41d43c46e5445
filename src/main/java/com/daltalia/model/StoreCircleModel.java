/*
 * Holds one store circle with its kinds of goods. mMerTypes starts as an empty list, so it can be
 * added to and read without a null check.
 */
package com.daltalia.model;

import java.util.ArrayList;
import java.util.List;

public class StoreCircleModel {
    public String mStoreCircleId;
    public String mStoreCircleName;
    public String mStoreCircleUrl;
    public String mStoreCircleAddress;
    public int mDelivers;
    public String mDistance;
    public List<MerTypeModel> mMerTypes = new ArrayList<>();

    /** A kind of goods sold in the circle. */
    public static class MerTypeModel {
        public String mMerName;
    }
}
