package com.daltalia.service;

import java.util.HashMap;
import java.util.Map;

/**
 * Data the services load, kept in memory under names the screens read.
 */
public class DataCacheService extends BaseService {
    private final Map<String, Object> mData = new HashMap<>();

    public Object get(String key) {
        return mData.get(key);
    }

    public void put(String key, Object value) {
        mData.put(key, value);
    }

    public void clear() {
        mData.clear();
    }
}
