package com.ss.union.sdk.videoshare;

/**
 * Process-wide holder of the video share features. Screen recording and sharing to the video app
 * are not part of this build, so it holds nothing; RecordScreenSettings locks on this class.
 */
public class VideoShareManager {
    private static VideoShareManager instance;

    private VideoShareManager() {
    }

    public static synchronized VideoShareManager getInstance() {
        if (instance == null) {
            instance = new VideoShareManager();
        }
        return instance;
    }
}
