/*
 * Lazily creates one JSONBuilder that every caller shares; synchronized so that the first
 * concurrent calls get the same instance.
 */
package com.baidu.mgame.onesdk.json;

/**
 * Holds the shared JSONBuilder.
 */
public class JSONManager {

    private static JSONBuilder jsonBuilder;

    public static synchronized JSONBuilder getJsonBuilder() {
        if (jsonBuilder == null) {
            jsonBuilder = new JSONBuilder();
        }
        return jsonBuilder;
    }
}
