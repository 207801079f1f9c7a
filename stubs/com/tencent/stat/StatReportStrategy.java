/*
 * Stand-in for the Tencent MTA analytics SDK (the analytics service is not available here): when
 * reports are sent.
 */
package com.tencent.stat;

public enum StatReportStrategy {
    INSTANT,
    PERIOD
}
