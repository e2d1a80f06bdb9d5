package com.youdao.sdk.app;

import java.util.Base64;

/**
 * Stand-in for YouDao's SDK helper, which is not served: only the call the parts make.
 */
public class EncryptHelper {

    /**
     * The bytes as Base64 text with no line breaks, as YouDao's OCR service takes the picture.
     */
    public static String getBase64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }
}
