package com.fenrorex.monoocr.entity;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.UUID;

/**
 * A YouDao OCR request for the picture file at imagePath, carried in Base64 as img, with YouDao's
 * v3 sign: SHA-256(appKey + input + salt + curtime + key), where input is img when it is 20
 * characters or fewer, else its first 10, its length and its last 10.
 */
public class YouDaoOCRRequest {
    public String img;
    public String langType;
    public String detectType;
    public String imageType = "1";
    public String appKey;
    public String salt = UUID.randomUUID().toString();
    public String sign;
    public String docType = "json";
    /**
     * Seconds since the epoch, fixed when the request is built, so the sign and the sent value
     * match.
     */
    public String curtime = String.valueOf(System.currentTimeMillis() / 1000);
    public String signType = "v3";
    /**
     * The picture is sent unrotated.
     */
    public String angle = "0";

    public YouDaoOCRRequest(String appKey, String imagePath, String langType, String key, String detectType) {
        try {
            // Reads and encodes the whole file. A missing file makes the constructor throw
            // UncheckedIOException.
            this.img = Base64.getEncoder().encodeToString(Files.readAllBytes(Paths.get(imagePath)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        this.appKey = appKey;
        this.langType = langType;
        this.detectType = detectType;
        // A 30-character img gives chars 0-9, then "30", then chars 20-29. Base64 is ASCII, so the
        // char count equals the byte count.
        String input = img.length() <= 20 ? img
                : img.substring(0, 10) + img.length() + img.substring(img.length() - 10);
        // Field initializers run before this body, so salt and curtime are already the values that
        // get sent.
        this.sign = sha256(appKey + input + salt + curtime + key);
    }

    private static String sha256(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                // Two lowercase hex digits per byte: 64 characters for the 32-byte digest.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }
}
