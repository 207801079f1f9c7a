package com.ss.union.sdk.article.base.data;

/**
 * One candidate url of an image, with the download option passed to the downloader.
 */
public class ImageInfo {
    public String url;
    /**
     * Passed to the downloader as is; 0 unless a caller sets it.
     */
    public int downloadOption;

    public ImageInfo(String url) {
        this.url = url;
    }
}
