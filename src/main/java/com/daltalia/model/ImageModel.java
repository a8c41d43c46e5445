package com.daltalia.model;

/**
 * An uploaded image, or a banner.
 */
public class ImageModel {
    public String mImgUrl;
    public String mImgId;
    public String mTag;
}
