/*
 * Hands out one shared TokenStore; getToken reads the "token" value from ZIAPInterface's config on
 * each call and returns it as it is.
 */
package com.prinevia.zips;

/**
 * Where the app's login tokens come from.
 */
public class TokenStore {
    public enum TokenSource {
        /** The token built into the native library's config. */
        BUILT_IN
    }

    private static final TokenStore instance = new TokenStore();

    public static TokenStore getInstance() {
        return instance;
    }

    /** Null when the source has none. */
    public String getToken(TokenSource source) {
        return ZIAPInterface.getConfigValue("token");
    }
}
