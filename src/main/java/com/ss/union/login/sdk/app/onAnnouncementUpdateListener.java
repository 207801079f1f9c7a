package com.ss.union.login.sdk.app;

import com.ss.union.login.sdk.model.AnnounceInfo;

import java.util.ArrayList;

/**
 * Receives the updated list of announcements.
 */
public interface onAnnouncementUpdateListener {

public void updateAnnounce(ArrayList<AnnounceInfo> announceList);
}
