package com.daltalia.canguan;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
    /**
     * Custom permission names declared in the manifest, exposed as string constants.
     */
    public static final class permission {
        public static final String JPUSH_MESSAGE="com.daltalia.canguan.permission.JPUSH_MESSAGE";
    }
}
