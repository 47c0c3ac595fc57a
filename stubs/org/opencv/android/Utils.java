// Stand-in for OpenCV's Android-only org.opencv.android.Utils: Bitmap <-> Mat conversion over the Bitmap pixel buffer.
package org.opencv.android;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.opencv.core.Core;
import org.opencv.core.CvException;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfInt;
import org.opencv.imgproc.Imgproc;

import java.nio.ByteBuffer;
import java.util.Collections;

public class Utils {
    /** Byte offsets of R, G, B and A within a pixel of an ARGB_8888 buffer. */
    private static int[] sOrder;

    /** The pixel byte order of copyPixelsToBuffer differs between hosts, so it is read from a probe pixel. */
    private static int[] order() {
        if (sOrder == null) {
            Bitmap probe = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            probe.eraseColor(Color.argb(255, 0, 1, 2));
            ByteBuffer buffer = ByteBuffer.allocate(4);
            probe.copyPixelsToBuffer(buffer);
            int[] order = new int[4];
            for (int i = 0; i < 4; i++) {
                int value = buffer.get(i) & 0xff;
                order[value == 255 ? 3 : value] = i;
            }
            sOrder = order;
        }
        return sOrder;
    }

    /** Fills mat with the bitmap's pixels as CV_8UC4 RGBA, rows x cols = height x width. */
    public static void bitmapToMat(Bitmap bmp, Mat mat) {
        if (bmp.getConfig() != Bitmap.Config.ARGB_8888) {
            bmp = bmp.copy(Bitmap.Config.ARGB_8888, false);
        }
        byte[] bytes = new byte[bmp.getWidth() * bmp.getHeight() * 4];
        bmp.copyPixelsToBuffer(ByteBuffer.wrap(bytes));
        Mat raw = new Mat(bmp.getHeight(), bmp.getWidth(), CvType.CV_8UC4);
        raw.put(0, 0, bytes);
        mat.create(bmp.getHeight(), bmp.getWidth(), CvType.CV_8UC4);
        int[] o = order();
        Core.mixChannels(Collections.singletonList(raw), Collections.singletonList(mat),
                new MatOfInt(o[0], 0, o[1], 1, o[2], 2, o[3], 3));
        raw.release();
    }

    /**
     * Writes a CV_8UC1 (gray), CV_8UC3 (RGB) or CV_8UC4 (RGBA) mat into an ARGB_8888 or RGB_565
     * bitmap of the same size. Like the native original it writes into immutable bitmaps too.
     */
    public static void matToBitmap(Mat mat, Bitmap bmp) {
        Bitmap.Config config = bmp.getConfig();
        if (mat.dims() != 2 || mat.rows() != bmp.getHeight() || mat.cols() != bmp.getWidth()
                || mat.depth() != CvType.CV_8U || mat.channels() == 2 || mat.channels() > 4
                || (config != Bitmap.Config.ARGB_8888 && config != Bitmap.Config.RGB_565)) {
            throw new CvException("matToBitmap: mat " + mat + " does not fit bitmap "
                    + bmp.getWidth() + "x" + bmp.getHeight() + " " + config);
        }
        Mat rgba = mat;
        if (mat.channels() == 1) {
            rgba = new Mat();
            Imgproc.cvtColor(mat, rgba, Imgproc.COLOR_GRAY2RGBA);
        } else if (mat.channels() == 3) {
            rgba = new Mat();
            Imgproc.cvtColor(mat, rgba, Imgproc.COLOR_RGB2RGBA);
        }
        Mat raw = new Mat();
        if (config == Bitmap.Config.ARGB_8888) {
            raw.create(mat.rows(), mat.cols(), CvType.CV_8UC4);
            int[] o = order();
            Core.mixChannels(Collections.singletonList(rgba), Collections.singletonList(raw),
                    new MatOfInt(0, o[0], 1, o[1], 2, o[2], 3, o[3]));
        } else {
            Imgproc.cvtColor(rgba, raw, Imgproc.COLOR_RGBA2BGR565);
        }
        byte[] bytes = new byte[(int) (raw.total() * raw.elemSize())];
        raw.get(0, 0, bytes);
        bmp.copyPixelsFromBuffer(ByteBuffer.wrap(bytes));
        raw.release();
        if (rgba != mat) rgba.release();
    }
}
