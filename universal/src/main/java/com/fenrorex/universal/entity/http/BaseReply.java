package com.fenrorex.universal.entity.http;

/**
 * A reply of the maker's server: its code (8000 is success) and its body.
 */
public class BaseReply<T> {
    /**
     * Without setters these are only filled reflectively; otherwise 0 and null.
     */
    private int code;
    private T body;

    public int getCode() {
        return code;
    }

    public T getBody() {
        return body;
    }
}
