/*
 * Turns bytes into standard Base64 text with no line breaks, through java.util.Base64.
 */
package com.fenrorex.hutool.core.codec;

/**
 * Base64 text of bytes.
 */
public class Base64 {

    public static String encode(byte[] source) {
        return java.util.Base64.getEncoder().encodeToString(source);
    }
}
