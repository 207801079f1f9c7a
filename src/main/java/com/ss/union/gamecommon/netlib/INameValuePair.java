package com.ss.union.gamecommon.netlib;

/**
 * A named parameter value, as written into forms and query strings.
 */
public interface INameValuePair {
    String getName();

    String getValue();
}
