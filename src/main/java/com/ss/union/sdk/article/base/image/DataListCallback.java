/*
 * Callback receiving a list of images and the index to show first.
 */
package com.ss.union.sdk.article.base.image;

import com.ss.union.sdk.article.base.data.ImageItem;

import java.util.List;

public interface DataListCallback {
    public abstract void showDataList(List<ImageItem> images, int index);
}
