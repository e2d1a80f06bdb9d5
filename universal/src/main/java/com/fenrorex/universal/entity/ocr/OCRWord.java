/*
 * Forms the bottom of the region, line and word tree: one word's text and an OCRItemRect, both
 * null until set.
 */
package com.fenrorex.universal.entity.ocr;

/**
 * A word with its box.
 */
public class OCRWord {
    private String word;
    private OCRItemRect lineRect;

    public String getWord() {
        return word;
    }

    public void setWord(String word) {
        this.word = word;
    }

    public OCRItemRect getLineRect() {
        return lineRect;
    }

    public void setLineRect(OCRItemRect lineRect) {
        this.lineRect = lineRect;
    }
}
