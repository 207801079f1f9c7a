package com.ss.union.gamecommon.util;

/**
 * Receives download progress, 0 to 100, for the download named by key.
 */
public interface IDownloadPublisher<T> {
    /**
     * downloadFile calls this only when the percentage changes, and with 100 once a download
     * succeeds.
     */
    void publishProgress(int progress, T key);
}
