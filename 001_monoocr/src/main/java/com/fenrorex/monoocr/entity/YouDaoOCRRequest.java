package com.fenrorex.monoocr.entity;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * A YouDao OCR request with YouDao's v1 sign, MD5(appKey + img + salt + key); img is the picture
 * in Base64. The secret key only signs: it is no field, so the request's JSON never carries it.
 */
public class YouDaoOCRRequest {
    public String img;
    public String langType;
    public String detectType;
    public String imageType = "1";
    public String appKey;
    /**
     * A fresh random salt per request; field initializers run before the constructor body, so it
     * is set before the sign uses it.
     */
    public String salt = UUID.randomUUID().toString();
    public String sign;
    public String docType = "json";

    public YouDaoOCRRequest(String appKey, String img, String langType, String key, String detectType) {
        this.appKey = appKey;
        this.img = img;
        this.langType = langType;
        this.detectType = detectType;
        // The sign covers img as given here. Changing img, appKey or salt afterwards leaves sign
        // stale.
        this.sign = md5(appKey + img + salt + key);
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                // Two lowercase hex digits per byte, so the 16-byte MD5 gives 32 characters. %02x
                // keeps leading zeros, so 0x0a becomes "0a".
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }
}
