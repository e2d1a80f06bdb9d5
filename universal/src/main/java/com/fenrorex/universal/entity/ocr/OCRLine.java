/*
 * Sits in the middle of the tree that OCRRespond.regions starts: OCRRegion holds OCRLine objects,
 * and each holds OCRWord objects. Its fields are plain, so all three stay null until set.
 */
package com.fenrorex.universal.entity.ocr;

import java.util.List;

/**
 * A line of text with its words and its box.
 */
public class OCRLine {
    private String text;
    /**
     * Nothing ties text to these words, so callers cannot assume text is the words joined
     * together.
     */
    private List<OCRWord> words;
    private OCRItemRect lineRect;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public List<OCRWord> getWords() {
        return words;
    }

    public void setWords(List<OCRWord> words) {
        this.words = words;
    }

    public OCRItemRect getLineRect() {
        return lineRect;
    }

    public void setLineRect(OCRItemRect lineRect) {
        this.lineRect = lineRect;
    }
}
