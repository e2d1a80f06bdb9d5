package com.fenrorex.monoocr.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Base64;

/**
 * Picture helpers for the recognizers.
 */
public class ImageUtils {

    /**
     * The file's bytes as Base64 text.
     */
    public static String loadAsBase64(File file) throws IOException {
        // Holds the whole file in memory, and Base64 adds a third: 3 MB becomes 4 MB of text.
        return Base64.getEncoder().encodeToString(Files.readAllBytes(file.toPath()));
    }
}
