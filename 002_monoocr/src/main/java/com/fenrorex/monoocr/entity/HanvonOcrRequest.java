/*
 * Mutable holder for five string values of an OCR request, reached only through paired getters and
 * setters. No constructor sets them and no setter checks its argument, so each field stays null
 * until set.
 */
package com.fenrorex.monoocr.entity;

public class HanvonOcrRequest {

    private String uid;
    private String randomflag;
    private String userName;
    private String servicecode;
    /**
     * Kept as a String like the other fields, so any encoding of the image data is left to the
     * caller.
     */
    private String image;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getRandomflag() {
        return randomflag;
    }

    public void setRandomflag(String randomflag) {
        this.randomflag = randomflag;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getServicecode() {
        return servicecode;
    }

    public void setServicecode(String servicecode) {
        this.servicecode = servicecode;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }
}
