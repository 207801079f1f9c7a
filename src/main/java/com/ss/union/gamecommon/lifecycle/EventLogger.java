/*
 * Contract for an event logger with init and release calls around integer, long and exception
 * events keyed by event id, plus a lookup of string parameters.
 */
package com.ss.union.gamecommon.lifecycle;

public interface EventLogger {
    
    void init();
    
    void logIntEvent(String eventId, int paramId, int value);
    void logLongEvent(String eventId, int paramId, long value);
    void logException(String eventId, long errorType, long errorLevel, int errorCode, String feature, Throwable e);
    
    String getParam(String paramId);
    
    void release();
    
}
