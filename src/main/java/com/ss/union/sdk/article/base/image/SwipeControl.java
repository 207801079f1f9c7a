package com.ss.union.sdk.article.base.image;

/**
 * A screen whose swipe-to-close gesture pages may switch on and off.
 */
public interface SwipeControl {
    /**
     * Turns the swipe-to-close gesture on; pages pair it with disableSwipe.
     */
    void enableSwipe();

    void disableSwipe();
}
