package com.daltalia.listener;

/**
 * A list screen that reloads when its refresh flag is set.
 */
public interface Refreshable {
    void setRefresh(boolean val);

    boolean isRefresh();
}
