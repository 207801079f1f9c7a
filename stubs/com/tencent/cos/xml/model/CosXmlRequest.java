/*
 * Stand-in for the Tencent cloud storage (COS) SDK (not available here): a storage request.
 */
package com.tencent.cos.xml.model;

public class CosXmlRequest {
}
