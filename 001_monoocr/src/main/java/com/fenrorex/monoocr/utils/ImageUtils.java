package com.fenrorex.monoocr.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Picture helpers for the recognizers.
 */
public class ImageUtils {

    /**
     * Decodes the picture file into a Bitmap whose longer side is at most limit; null when the
     * file can't be decoded.
     */
    public static Bitmap readBitmapFromFile(String path, int limit) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the size and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int longer = Math.max(options.outWidth, options.outHeight);
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        // This picks the largest power of two that keeps the longer side at least limit. With 4000
        // px and a limit of 1000 it gives 4, which is 1000 px.
        while (longer / (options.inSampleSize * 2) >= limit) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        // A file that can't be decoded gives null here. A sampled result that already fits is
        // returned as is.
        if (bitmap == null || Math.max(bitmap.getWidth(), bitmap.getHeight()) <= limit) {
            return bitmap;
        }
        // Scales the longer side to exactly limit. With 1500x900 and a limit of 1000 the result is
        // 1000x600.
        float scale = (float) limit / Math.max(bitmap.getWidth(), bitmap.getHeight());
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                Math.round(bitmap.getHeight() * scale), true);
    }
}
