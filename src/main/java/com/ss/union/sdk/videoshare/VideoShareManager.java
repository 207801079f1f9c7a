package com.ss.union.sdk.videoshare;

/**
 * The video share features. Screen recording and sharing to the video app are not part of this
 * build, so it holds nothing; RecordScreenSettings locks on this class.
 */
public class VideoShareManager {
}
