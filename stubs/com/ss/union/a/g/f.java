/*
 * Replacement for the image loader's request options repackaged in the SDK: h() asks for the
 * image cropped to a circle (the only option this project uses, for avatars).
 */
package com.ss.union.a.g;

public class f {
    private boolean circleCrop;

    /** Crop to a circle. */
    public f h() {
        circleCrop = true;
        return this;
    }

    public boolean isCircleCrop() {
        return circleCrop;
    }
}
