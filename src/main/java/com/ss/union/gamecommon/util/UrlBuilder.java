package com.ss.union.gamecommon.util;

import com.ss.union.gamecommon.netlib.NameValuePair;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects query parameters for a base url. build() and toString() append them as a query
 * string; getUrl() and getParamList() give the url and the parameters apart, for a form POST.
 */
public class UrlBuilder {

    private final String mUrl;
    /**
     * Parameters keep insertion order and duplicates. getParamList returns this same list, so
     * changes made through it show up in build().
     */
    private final List<NameValuePair> mParams = new ArrayList<>();

    public UrlBuilder(String url) {
        mUrl = url;
    }

    public void addParam(String name, String value) {
        mParams.add(new NameValuePair(name, value));
    }

    public void addParam(String name, int value) {
        mParams.add(new NameValuePair(name, String.valueOf(value)));
    }

    public void addParam(String name, long value) {
        mParams.add(new NameValuePair(name, String.valueOf(value)));
    }

    public void addParam(String name, double value) {
        mParams.add(new NameValuePair(name, String.valueOf(value)));
    }

    public List<NameValuePair> getParamList() {
        return mParams;
    }

    /**
     * The base url as given, without the parameters.
     */
    public String getUrl() {
        return mUrl;
    }

    /**
     * Parameters are UTF-8 url-encoded and joined with '&amp;' after '?', or after '&amp;' when
     * the url already has a query.
     */
    public String build() {
        // With no parameters the url comes back unchanged, with no trailing '?'.
        if (mParams.isEmpty()) {
            return mUrl;
        }
        String query = GameSdkUtils.format(mParams, "UTF-8");
        // A url that already has a query gets '&' instead, e.g. "/feed?x=1" plus "a=2" gives
        // "/feed?x=1&a=2".
        if (mUrl.indexOf('?') < 0) {
            return mUrl + "?" + query;
        }
        return mUrl + "&" + query;
    }

    @Override
    public String toString() {
        return build();
    }
}
