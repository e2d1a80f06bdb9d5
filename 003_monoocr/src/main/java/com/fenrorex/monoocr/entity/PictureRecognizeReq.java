package com.fenrorex.monoocr.entity;

/**
 * What the maker's server is told of a picture, inside BaseMsg's body: the recognition type and
 * the source language id.
 */
public class PictureRecognizeReq {
    /**
     * Recognition type. Both ints stay 0 if never set.
     */
    private int type;
    private int from;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getFrom() {
        return from;
    }

    public void setFrom(int from) {
        this.from = from;
    }
}
