/*
 * Stand-in for the Tencent MTA analytics SDK's settings (the analytics service is not available
 * here): each setter stores its value.
 */
package com.tencent.stat;

/**
 * Setters only store their values, which nothing reads; unlike the SDK's settings, none changes
 * logging, crash capture or reporting.
 */
public final class StatConfig {
    private static boolean tLinkStatus;
    private static String installChannel;
    private static String appVersion;
    private static boolean enableStatService;
    private static boolean debugEnable;
    private static boolean autoExceptionCaught;
    private static StatReportStrategy statSendStrategy;
    private static int sendPeriodMinutes;

    private StatConfig() {
    }

    public static void setTLinkStatus(boolean status) {
        tLinkStatus = status;
    }

    public static void setInstallChannel(String channel) {
        installChannel = channel;
    }

    public static void setAppVersion(String version) {
        appVersion = version;
    }

    public static void setEnableStatService(boolean enable) {
        enableStatService = enable;
    }

    public static void setDebugEnable(boolean enable) {
        debugEnable = enable;
    }

    public static void setAutoExceptionCaught(boolean caught) {
        autoExceptionCaught = caught;
    }

    public static void setStatSendStrategy(StatReportStrategy strategy) {
        statSendStrategy = strategy;
    }

    public static void setSendPeriodMinutes(int minutes) {
        sendPeriodMinutes = minutes;
    }
}
