/*
 * Stand-in for the Tencent MTA analytics SDK (not available here): thrown when the service cannot
 * start.
 */
package com.tencent.stat;

public class MtaSDkException extends Exception {
    public MtaSDkException(String message) {
        super(message);
    }
}
