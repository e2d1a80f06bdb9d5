/*
 * Carries one picture and its settings into IOCRRecognizer.recognize. The tests fill in a session,
 * a file path and the language "auto". Its fields are plain values with no checks, so nothing here
 * requires exactly one of imagePath and imgData to be set.
 */
package com.fenrorex.universal.entity.ocr;

/**
 * One picture to recognize: by its file path or its bytes, with the languages to read.
 */
public class OCRRequest {
    /**
     * IOCRCallback.onError and IOCRRecognizer.cancle take a session int, and OCRRespond carries
     * one too.
     */
    private int session;
    private String imagePath;
    /**
     * The field stores the caller's array itself, so later changes to that array show up here.
     */
    private byte[] imgData;
    private int mode;
    /**
     * It starts as a new Config, so getConfig().setLanguage works on a new request;
     * setConfig(null) would undo that.
     */
    private Config config = new Config();

    public int getSession() {
        return session;
    }

    public void setSession(int session) {
        this.session = session;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public byte[] getImgData() {
        return imgData;
    }

    public void setImgData(byte[] imgData) {
        this.imgData = imgData;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public Config getConfig() {
        return config;
    }

    public void setConfig(Config config) {
        this.config = config;
    }

    /**
     * The language of the picture: the app's language id and the service's language name.
     */
    public static class Config {
        private int langId;
        /**
         * Passed along as free text, such as the "auto" the tests use, and null until set.
         */
        private String language;
        private int type;

        public int getLangId() {
            return langId;
        }

        public void setLangId(int langId) {
            this.langId = langId;
        }

        public String getLanguage() {
            return language;
        }

        public void setLanguage(String language) {
            this.language = language;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }
    }
}
