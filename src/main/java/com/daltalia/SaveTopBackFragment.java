package com.daltalia;

/**
 * Keeps the screen that gets the back key first (null for none).
 */
public interface SaveTopBackFragment {
    void setTopBackFragment(BackFragment fragment);
}
