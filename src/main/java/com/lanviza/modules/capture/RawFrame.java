package com.lanviza.modules.capture;

/**
 * Pixels as read from a GL surface: RGBA bytes, bottom row first. pixels is filled in later with
 * the converted ARGB values.
 */
public class RawFrame {

    private final int width;
    private final int height;
    private final byte[] data;
    public int[] pixels;

    public RawFrame(int width, int height, byte[] data) {
        this.width = width;
        this.height = height;
        this.data = data;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public byte[] getData() {
        return data;
    }
}
