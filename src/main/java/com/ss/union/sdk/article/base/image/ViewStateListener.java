/*
 * Callback pair signalling that a view was shown or hidden.
 */
package com.ss.union.sdk.article.base.image;

public interface ViewStateListener {
    public abstract void onShow();

    public abstract void onHide();
}
