/*
 * Stand-in for the Tencent cloud storage (COS) SDK (not available here): a storage result; the
 * address of the stored object.
 */
package com.tencent.cos.xml.model;

public class CosXmlResult {
    public String accessUrl;
}
