package com.fenrorex.universal.entity.http;

/**
 * A request to the maker's server: who sends it, from which app version and system, and its body.
 */
public class BaseMsg<T> {
    private String token = "";
    private String version = "";
    private String platform = "Android";
    private String osVersion = "";
    private int userId;
    private T body;

    /**
     * Token, version and osVersion stay empty, platform stays "Android" and userId stays 0.
     */
    public BaseMsg(T body) {
        this.body = body;
    }

    /**
     * Nothing is checked, so a null argument replaces its default as it is.
     */
    public BaseMsg(String token, String version, String platform, String osVersion, int userId, T body) {
        this.token = token;
        this.version = version;
        this.platform = platform;
        this.osVersion = osVersion;
        this.userId = userId;
        this.body = body;
    }
}
