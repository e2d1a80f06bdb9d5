package com.fenrorex.monoocr.utils;

import java.util.Base64;

/**
 * Base64 text of bytes, as Baidu's OCR takes the picture.
 */
public class Base64Util {

    public static String encode(byte[] data) {
        // Standard alphabet, with padding and no line breaks.
        return Base64.getEncoder().encodeToString(data);
    }
}
