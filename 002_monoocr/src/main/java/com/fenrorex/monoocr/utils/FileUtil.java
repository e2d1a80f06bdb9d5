package com.fenrorex.monoocr.utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * File helpers for the recognizers.
 */
public class FileUtil {

    /**
     * The file's bytes; throws when it can't be read.
     */
    public static byte[] readFileByBytes(String path) throws IOException {
        // Loads the whole file at once. Nothing here limits its size, so callers have to check it.
        return Files.readAllBytes(Paths.get(path));
    }
}
