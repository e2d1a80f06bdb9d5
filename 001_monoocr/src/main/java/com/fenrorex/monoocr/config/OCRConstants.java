/*
 * Holds settings shared by the two recognition paths: timeouts, type and language values for the
 * Youdao request, engine selector strings, and two service base URLs. Each base URL is read from a
 * JVM system property once, when the class loads, and falls back to a built-in default.
 */
package com.fenrorex.monoocr.config;

public class OCRConstants {

    public static final String YOUDAO_OCR = "youdaoocr";
    public static final int YOUDAO_OCR_TIMEOUT = 100 * 1000;

    public static final String YOUDAO_OCR_TYPE = "10012"; //有道OCR类型
    public static final String YOUDAO_OCR_LANGUAGE_TYPE = "auto"; // 语种类型基于OCR类型由算法自动判定

    //图片翻译参数(两种引擎)
    public static final String PICTURE_RECOGNIZE_MONO = "0";
    public static final String PICTURE_RECOGNIZE_YOUDAO = "1";

    public static final int NETWORK_CONN_TIMEOUT_S = 6; // 单位是s 网络连接超时时间
    //线上地址
    public static final String HTTP_BASE_URL = System.getProperty("ocr.mono.url", "https://www.ocr-server.example/webapi/");
    public static final String PATH_PICTURE_TRANSLATE = "/mono-biz-app/translation/imgTextTranslate.shtml";

    public static final String YOUDAO_OCR_BASE_URL = System.getProperty("ocr.youdao.url", "https://openapi.youdao.com/");
}
