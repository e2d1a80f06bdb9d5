/*
 * Body of an OCR reply: an orientation string, empty by default, and the list of text regions,
 * which stays null until set or deserialized. toString emits the object as JSON through fastjson.
 */
package com.fenrorex.monoocr.entity;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;
import java.util.List;

public class YouDaoWordResult implements Serializable {
    String orientation = "";
    List<YouDaoOcrRegion> regions;

    public String getOrientation() {
        return orientation;
    }

    public void setOrientation(String orientation) {
        this.orientation = orientation;
    }

    public List<YouDaoOcrRegion> getRegions() {
        return regions;
    }

    public void setRegions(List<YouDaoOcrRegion> regions) {
        this.regions = regions;
    }

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }

}
