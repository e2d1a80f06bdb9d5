/*
 * Token reply from HanWang's token call, decoded for HttpAPI.hwAiOauth. It has only getters, so
 * callers read it but never change it.
 */
package com.fenrorex.monoocr.entity;

import com.alibaba.fastjson.JSON;

/**
 * HanWang's token reply.
 */
public class HWOauthResponse {
    private String access_token;
    private String token_type;
    private long expires_in;

    public String getAccess_token() {
        return access_token;
    }

    public String getToken_type() {
        return token_type;
    }

    public long getExpires_in() {
        return expires_in;
    }

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
