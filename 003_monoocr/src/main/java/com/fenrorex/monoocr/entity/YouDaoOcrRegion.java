/*
 * Holds one text region of an OCR reply: a bounding-box string, empty by default, and its list of
 * lines, which stays null until set. toString serializes the object to JSON with fastjson.
 */
package com.fenrorex.monoocr.entity;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;
import java.util.List;

public class YouDaoOcrRegion implements Serializable {
    String boundingBox = "";
    List<YouDaoOcrLines> lines;

    public String getBoundingBox() {
        return boundingBox;
    }

    public void setBoundingBox(String boundingBox) {
        this.boundingBox = boundingBox;
    }

    public List<YouDaoOcrLines> getLines() {
        return lines;
    }

    public void setLines(List<YouDaoOcrLines> lines) {
        this.lines = lines;
    }

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
