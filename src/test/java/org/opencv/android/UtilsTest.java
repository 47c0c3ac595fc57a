package org.opencv.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.robolectric.RobolectricTestRunner;

/** Bitmap <-> Mat conversions of the Utils stand-in, as the OpenCV code of the app relies on them. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    private static Bitmap bitmap(Bitmap.Config config, int... colors) {
        Bitmap bitmap = Bitmap.createBitmap(colors.length, 1, config);
        for (int i = 0; i < colors.length; i++) bitmap.setPixel(i, 0, colors[i]);
        return bitmap;
    }

    /** Writes mat (1x2) into a new bitmap of config and returns its second pixel. */
    private static int written(Mat mat, Bitmap.Config config) {
        Bitmap bitmap = Bitmap.createBitmap(2, 1, config);
        Utils.matToBitmap(mat, bitmap);
        return bitmap.getPixel(1, 0);
    }

    @Test
    public void bitmapToMatGivesRgba() {
        Mat mat = new Mat();
        Utils.bitmapToMat(bitmap(Bitmap.Config.ARGB_8888, Color.rgb(10, 20, 30), Color.rgb(200, 100, 50)), mat);
        assertEquals(CvType.CV_8UC4, mat.type());
        assertEquals(1, mat.rows());
        assertEquals(2, mat.cols());
        assertArrayEquals(new double[]{200, 100, 50, 255}, mat.get(0, 1), 0);
        Utils.bitmapToMat(bitmap(Bitmap.Config.RGB_565, Color.RED, Color.BLUE), mat);
        assertArrayEquals(new double[]{0, 0, 255, 255}, mat.get(0, 1), 0);
    }

    @Test
    public void matToBitmapTakesGrayRgbAndRgba() {
        assertEquals(Color.rgb(77, 77, 77), written(new Mat(1, 2, CvType.CV_8UC1, new Scalar(77)), Bitmap.Config.ARGB_8888));
        assertEquals(Color.rgb(10, 20, 30), written(new Mat(1, 2, CvType.CV_8UC3, new Scalar(10, 20, 30)), Bitmap.Config.ARGB_8888));
        assertEquals(Color.rgb(10, 20, 30), written(new Mat(1, 2, CvType.CV_8UC4, new Scalar(10, 20, 30, 255)), Bitmap.Config.ARGB_8888));
        assertEquals(Color.RED, written(new Mat(1, 2, CvType.CV_8UC3, new Scalar(255, 0, 0)), Bitmap.Config.RGB_565));
    }

    @Test
    public void matToBitmapWritesIntoImmutableBitmap() {
        Bitmap target = bitmap(Bitmap.Config.ARGB_8888, Color.BLACK, Color.BLACK).copy(Bitmap.Config.ARGB_8888, false);
        assertFalse(target.isMutable());
        Utils.matToBitmap(new Mat(1, 2, CvType.CV_8UC3, new Scalar(10, 20, 30)), target);
        assertEquals(Color.rgb(10, 20, 30), target.getPixel(0, 0));
    }
}
