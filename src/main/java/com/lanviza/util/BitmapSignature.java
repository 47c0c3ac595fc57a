package com.lanviza.util;

import android.graphics.Bitmap;

/**
 * A hash over all pixels of a bitmap, to tell whether a new screenshot shows anything new.
 */
public class BitmapSignature {

    private final int width;
    private final int height;
    private final long hash;

    public BitmapSignature(Bitmap bitmap) {
        this.width = bitmap.getWidth();
        this.height = bitmap.getHeight();
        this.hash = hash(bitmap);
    }

    public boolean differsFrom(Bitmap bitmap) {
        return bitmap.getWidth() != width || bitmap.getHeight() != height || hash(bitmap) != hash;
    }

    private static long hash(Bitmap bitmap) {
        int[] row = new int[bitmap.getWidth()];
        long h = 1125899906842597L;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            bitmap.getPixels(row, 0, row.length, 0, y, row.length, 1);
            for (int pixel : row) {
                h = 31 * h + pixel;
            }
        }
        return h;
    }
}
