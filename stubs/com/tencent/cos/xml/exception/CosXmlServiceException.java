/*
 * Stand-in for the Tencent cloud storage (COS) SDK (not available here): a failure reported by
 * the storage service.
 */
package com.tencent.cos.xml.exception;

public class CosXmlServiceException extends Exception {
    public CosXmlServiceException(String message) {
        super(message);
    }
}
