/*
 * Forms the top level of the tree below OCRRespond.regions, with a list of OCRLine under each
 * region. Its fields are plain, so all three stay null until set.
 */
package com.fenrorex.universal.entity.ocr;

import java.util.List;

/**
 * A block of lines with its box.
 */
public class OCRRegion {
    /**
     * Nothing here keeps this text in step with the text of the lines.
     */
    private String text;
    private List<OCRLine> lines;
    private OCRItemRect regionRect;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public List<OCRLine> getLines() {
        return lines;
    }

    public void setLines(List<OCRLine> lines) {
        this.lines = lines;
    }

    public OCRItemRect getRegionRect() {
        return regionRect;
    }

    public void setRegionRect(OCRItemRect regionRect) {
        this.regionRect = regionRect;
    }
}
