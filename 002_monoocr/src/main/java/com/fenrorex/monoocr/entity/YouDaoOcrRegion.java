/*
 * Holds one region of a YouDao OCR result (a bounding box string, a language string and the
 * recognized lines) and renders itself as JSON text through fastjson.
 */
package com.fenrorex.monoocr.entity;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;
import java.util.List;

public class YouDaoOcrRegion implements Serializable {
    private String boundingBox = "";
    /**
     * Unlike the two strings, which start empty, the line list stays null until set, so readers
     * must handle a missing list.
     */
    private List<YouDaoOcrLines> lines;
    private String lang = "";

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

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    @Override
    public String toString() {
        // fastjson reads the three getters, so the output mirrors exactly these properties.
        return JSON.toJSONString(this);
    }
}
