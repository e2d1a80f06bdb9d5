/*
 * Top level of a Youdao OCR reply: an error code kept as a string, empty by default, and the word
 * result, null until set. toString renders the whole object as JSON through fastjson.
 */
package com.fenrorex.monoocr.entity;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;

public class YouDaoOcrResult implements Serializable {

    String errorCode = "";
    YouDaoWordResult Result = null;

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public YouDaoWordResult getResult() {
        return Result;
    }

    public void setResult(YouDaoWordResult result) {
        Result = result;
    }

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
