/*
 * Holds shared constants for the OCR module. They cover the Youdao OCR settings, the two
 * recognizer selector values, the connect timeout in seconds, and the base URL and path for the
 * picture translation upload.
 */
package com.fenrorex.monoocr.config;

public class OCRConstants {

    public static final String YOUDAO_OCR               = "youdaoocr";
    public static final int    YOUDAO_OCR_TIMEOUT       = 100_000;
    public static final String YOUDAO_OCR_TYPE          = "10012";
    public static final String YOUDAO_OCR_LANGUAGE_TYPE = "auto";//OCR语言自动检测

    public static final String PICTURE_RECOGNIZE_MONO   = "0";
    public static final String PICTURE_RECOGNIZE_YOUDAO = "1";

    public static final int NETWORK_CONN_TIMEOUT_S = 6;

    /**
     * When the ocr.mono.url system property is set it replaces the default. It is read only once,
     * when the class is first initialized.
     */
    public static final String HTTP_BASE_URL = System.getProperty("ocr.mono.url", "https://www.service.example/webapi/");
    /**
     * 图片翻译提交接口
     */
    public static final String PATH_PICTURE_TRANSLATE = "/mono-biz-app/translation/imgTextTranslate.shtml";
}
