package com.fenrorex.monoocr.entity;

/**
 * What the maker's server is told of a picture, inside BaseMsg's body: its source language id.
 */
public class PictureRecognizeReq {
    /**
     * No getter, so only a serializer that reads fields directly will send this.
     */
    private int from;

    public void setFrom(int from) {
        this.from = from;
    }
}
