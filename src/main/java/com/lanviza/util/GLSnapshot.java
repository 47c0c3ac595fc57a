package com.lanviza.util;

import android.graphics.Bitmap;
import android.opengl.GLException;

import java.nio.ByteBuffer;

import javax.microedition.khronos.opengles.GL10;

public class GLSnapshot {

    /**
     * Reads the given area of the current GL surface; must run on its GL thread. Null when the
     * read fails.
     */
    public static Bitmap createBitmapFromGLSurface(int x, int y, int w, int h, GL10 gl) {
        try {
            ByteBuffer buffer = ByteBuffer.allocate(w * h * 4);
            gl.glReadPixels(x, y, w, h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, buffer);
            return Bitmap.createBitmap(BitmapUtils.convertPixels(buffer.array(), w, h), w, h, Bitmap.Config.ARGB_8888);
        } catch (GLException e) {
            return null;
        }
    }
}
