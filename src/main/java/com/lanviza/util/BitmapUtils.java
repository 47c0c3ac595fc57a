package com.lanviza.util;

import android.graphics.Bitmap;

public class BitmapUtils {

    /**
     * RGBA bytes as GL reads them (bottom row first) to ARGB ints, top row first.
     */
    public static int[] convertPixels(byte[] data, int width, int height) {
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            int out = (height - 1 - y) * width;
            for (int x = 0; x < width; x++) {
                int i = (y * width + x) * 4;
                pixels[out + x] = (data[i + 3] & 0xff) << 24 | (data[i] & 0xff) << 16
                        | (data[i + 1] & 0xff) << 8 | (data[i + 2] & 0xff);
            }
        }
        return pixels;
    }

    /**
     * True when every pixel has the same colour (nothing drawn yet, or a black surface).
     */
    public static boolean isBlank(Bitmap bitmap) {
        int[] row = new int[bitmap.getWidth()];
        int first = bitmap.getPixel(0, 0);
        for (int y = 0; y < bitmap.getHeight(); y++) {
            bitmap.getPixels(row, 0, row.length, 0, y, row.length, 1);
            for (int pixel : row) {
                if (pixel != first) {
                    return false;
                }
            }
        }
        return true;
    }
}
