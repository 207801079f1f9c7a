package com.ss.union.sdk;

/**
 * Product flavour of the login SDK; it picks the news_* or essay_* strings.
 */
public enum SdkType {
    /**
     * Reordering these constants changes their ordinal() values.
     */
    NEWS,
    ESSAY
}
