/*
 * Holds the start values given to CertSingleManager.startCertSingle; the already-played and total
 * seconds are read only for minor levels.
 */
package com.baidu.mgame.onesdk.certification;

/**
 * Start data of the local anti-addiction timer. adult: -1 unknown, 1 adult, 2-4 minor levels;
 * times in seconds.
 */
public class CertSingleBean {

    /**
     * Defaults to -1, so a bean from the no-argument constructor means unknown age.
     */
    private int adult = -1;
    private int alreadyTime;
    /**
     * Stays 0 unless set, and a total of 0 never ends the minor's play.
     */
    private int totalTime;

    public CertSingleBean() {
    }

    public CertSingleBean(int adult) {
        this.adult = adult;
    }

    public int getAdult() {
        return adult;
    }

    public void setAdult(int adult) {
        this.adult = adult;
    }

    public int getAlreadyTime() {
        return alreadyTime;
    }

    public void setAlreadyTime(int alreadyTime) {
        this.alreadyTime = alreadyTime;
    }

    public int getTotalTime() {
        return totalTime;
    }

    public void setTotalTime(int totalTime) {
        this.totalTime = totalTime;
    }
}
