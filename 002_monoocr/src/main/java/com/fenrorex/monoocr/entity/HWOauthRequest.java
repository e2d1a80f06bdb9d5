/*
 * Carries the client id and secret for HanWang's token call under the endpoint's snake_case names.
 */
package com.fenrorex.monoocr.entity;

/**
 * HanWang's token request; it always asks for the client-credentials grant.
 */
public class HWOauthRequest {
    /**
     * Final with an inline value and only a getter, so no caller can change the grant.
     */
    private final String grant_type = "client_credentials";
    private String client_id;
    private String client_secret;

    public String getGrant_type() {
        return grant_type;
    }

    public String getClient_id() {
        return client_id;
    }

    public void setClient_id(String client_id) {
        this.client_id = client_id;
    }

    public String getClient_secret() {
        return client_secret;
    }

    public void setClient_secret(String client_secret) {
        this.client_secret = client_secret;
    }
}
