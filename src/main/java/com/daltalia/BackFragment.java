package com.daltalia;

/**
 * A screen that wants the back key first. It returns true when it has handled the key.
 */
public interface BackFragment {
    boolean onBackPressed();
}
