package com.ss.union.gamecommon.util;

/**
 * Thrown when a download grows past its size limit. Not an IOException, so callers that retry on
 * I/O errors do not retry it.
 */
public class DownloadFileTooLargeException extends Exception {

    /**
     * checkHttpRequestException reports this in its own category, separate from I/O errors.
     */
    public DownloadFileTooLargeException(String message) {
        super(message);
    }
}
