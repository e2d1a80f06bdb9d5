/*
 * Holds what a recognizer returns for one request in two shapes: a flat list of OCRItemText, and a
 * tree of OCRRegion, OCRLine and OCRWord. Its fields are plain values with no checks, so both
 * lists stay null until set.
 */
package com.fenrorex.universal.entity.ocr;

import java.util.List;

/**
 * The text read from one picture; also the body of the maker's server's reply.
 */
public class OCRRespond {
    /**
     * The only session number that reaches IOCRCallback.onResult, which takes just this object.
     */
    private int session;
    private int langId;
    /**
     * The tests read this list one item per text and trim each text, so check it for null before
     * looping over it.
     */
    private List<OCRItemText> words;
    /**
     * Nothing here ties this tree to words, so either one may be filled while the other stays
     * null.
     */
    private List<OCRRegion> regions;
    private int multiples;
    private String orientation;
    private int textAngle;

    public int getSession() {
        return session;
    }

    public void setSession(int session) {
        this.session = session;
    }

    public int getLangId() {
        return langId;
    }

    public void setLangId(int langId) {
        this.langId = langId;
    }

    public List<OCRItemText> getWords() {
        return words;
    }

    public void setWords(List<OCRItemText> words) {
        this.words = words;
    }

    public List<OCRRegion> getRegions() {
        return regions;
    }

    public void setRegions(List<OCRRegion> regions) {
        this.regions = regions;
    }

    public int getMultiples() {
        return multiples;
    }

    public void setMultiples(int multiples) {
        this.multiples = multiples;
    }

    public String getOrientation() {
        return orientation;
    }

    public void setOrientation(String orientation) {
        this.orientation = orientation;
    }

    public int getTextAngle() {
        return textAngle;
    }

    public void setTextAngle(int textAngle) {
        this.textAngle = textAngle;
    }
}
