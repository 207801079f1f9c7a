/*
 * Replacement for Glide's RequestManager (see Glide): starts a load.
 */
package com.bumptech.glide;

public class RequestManager {
    RequestManager() {
    }

    public RequestBuilder load(String url) {
        return new RequestBuilder(url);
    }
}
