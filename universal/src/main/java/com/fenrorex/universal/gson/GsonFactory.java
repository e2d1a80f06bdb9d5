package com.fenrorex.universal.gson;

import com.google.gson.Gson;

/**
 * Hands out the Gson that the app shares, or a new one.
 */
public class GsonFactory {
    /**
     * Built once at class load; Gson instances are thread-safe to share.
     */
    private static final Gson GSON = newGson();

    public static Gson getGson() {
        return GSON;
    }

    public static Gson newGson() {
        return new Gson();
    }
}
