/*
 * Reply of Microsoft's OCR call, nested regions, then lines, then words. Each level has its own
 * boundingBox string, and only words carry text. A line's text has to be rebuilt by joining its
 * words, and a key missing from the reply leaves that list null.
 */
package com.fenrorex.monoocr.entity;

import java.util.List;

/**
 * Microsoft's OCR reply: regions of lines of words, each with its box.
 */
public class MicrosoftOcrResult {
    /**
     * language is the code the service reports for the text it read.
     */
    private String language;
    private double textAngle;
    private String orientation;
    private List<RegionsBean> regions;

    public String getLanguage() {
        return language;
    }

    public double getTextAngle() {
        return textAngle;
    }

    public String getOrientation() {
        return orientation;
    }

    public List<RegionsBean> getRegions() {
        return regions;
    }

    public static class RegionsBean {
        private String boundingBox;
        private List<LinesBean> lines;

        public String getBoundingBox() {
            return boundingBox;
        }

        public List<LinesBean> getLines() {
            return lines;
        }
    }

    /**
     * Lines and words are declared beside RegionsBean, not inside it, and are reached only through
     * getLines and getWords.
     */
    public static class LinesBean {
        private String boundingBox;
        private List<WordsBean> words;

        public String getBoundingBox() {
            return boundingBox;
        }

        public List<WordsBean> getWords() {
            return words;
        }
    }

    public static class WordsBean {
        private String boundingBox;
        private String text;

        public String getBoundingBox() {
            return boundingBox;
        }

        public String getText() {
            return text;
        }
    }
}
