/*
 * Replacement for Glide's RequestOptions (see com.bumptech.glide.Glide): circleCrop() asks for the
 * image cropped to a circle (the only option this project uses, for avatars).
 */
package com.bumptech.glide.request;

public class RequestOptions {
    private boolean circleCrop;

    public RequestOptions circleCrop() {
        circleCrop = true;
        return this;
    }

    public boolean isCircleCrop() {
        return circleCrop;
    }
}
