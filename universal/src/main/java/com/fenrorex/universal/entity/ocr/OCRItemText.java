/*
 * Holds one recognized piece of text as plain fields with no checks, so text and boundingBox stay
 * null and langId stays zero until set.
 */
package com.fenrorex.universal.entity.ocr;

/**
 * A piece of recognized text with its place on the picture.
 */
public class OCRItemText {
    private String text;
    private OCRItemRect boundingBox;
    /**
     * An id of the same kind as OCRRequest.Config.langId and OCRRespond.langId.
     */
    private int langId;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public OCRItemRect getBoundingBox() {
        return boundingBox;
    }

    public void setBoundingBox(OCRItemRect boundingBox) {
        this.boundingBox = boundingBox;
    }

    public int getLangId() {
        return langId;
    }

    public void setLangId(int langId) {
        this.langId = langId;
    }
}
