package com.fenrorex.monoocr.entity;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;

/**
 * One line of a region: its text and its corner points x1,y1,...,x4,y4 clockwise from top left.
 */
public class YouDaoOcrLines implements Serializable {
    /**
     * Both fields default to "" rather than null, so a reply lacking either still gives a non-null
     * value.
     */
    String boundingBox = "";
    String text = "";

    public String getBoundingBox() {
        return boundingBox;
    }

    public void setBoundingBox(String boundingBox) {
        this.boundingBox = boundingBox;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        // fastjson writes both fields through their public getters.
        return JSON.toJSONString(this);
    }
}
