/*
 * An immutable holder of the game's client and pay keys plus a debug flag, copied from a Builder
 * when build is called. Builder setters return the builder so calls can be chained. A key that was
 * never set stays null, and debug_mode starts as false.
 */
package com.ss.union.game.sdk;

/**
 * Keys the game passes to SsGameApi.init; built once through Builder and read by the SDK managers.
 */
public class TTGameConfig {
    private final String clientKey_one;
    private final String payKey_one;
    private final String clientKey_DouYin;
    private final boolean debug_mode;

    /**
     * Copies the builder's fields, so later changes to the builder do not affect a config that was
     * already built.
     */
    private TTGameConfig(Builder builder) {
        this.clientKey_one = builder.clientKey_one;
        this.payKey_one = builder.payKey_one;
        this.clientKey_DouYin = builder.clientKey_DouYin;
        this.debug_mode = builder.debug_mode;
    }

    public String getClientKey_one() {
        return clientKey_one;
    }

    public String getPayKey_one() {
        return payKey_one;
    }

    public String getClientKey_DouYin() {
        return clientKey_DouYin;
    }

    public boolean isDebug_mode() {
        return debug_mode;
    }

    public static class Builder {
        private String clientKey_one;
        private String payKey_one;
        private String clientKey_DouYin;
        private boolean debug_mode = false;

        public Builder buildClientKeyForTouTiao(String clientKey) {
            this.clientKey_one = clientKey;
            return this;
        }

        public Builder buildPayKeyForTouTiao(String payKey) {
            this.payKey_one = payKey;
            return this;
        }

        public Builder buildClientKeyForDouYin(String clientKey) {
            this.clientKey_DouYin = clientKey;
            return this;
        }

        /**
         * Each call makes a new config from the builder's current values. It does not check that
         * any key was set.
         */
        public TTGameConfig build() {
            return new TTGameConfig(this);
        }
    }
}
