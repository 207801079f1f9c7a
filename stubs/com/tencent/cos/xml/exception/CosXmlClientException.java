/*
 * Stand-in for the Tencent cloud storage (COS) SDK (not available here): a client-side failure.
 */
package com.tencent.cos.xml.exception;

public class CosXmlClientException extends Exception {
    public CosXmlClientException(String message) {
        super(message);
    }
}
