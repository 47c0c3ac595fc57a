/*
 * Builds a black-and-white mask the size of the set bitmap, with the quadrilateral through the
 * first four ColorBall points filled white. The singleton is configured with setBitmap and
 * setPoint before getBlackWhitePolygonImages is called. Only the bitmap's dimensions are read, not
 * its pixels.
 */
package com.nornelin.glassgallery.open_cv;

import android.graphics.Bitmap;

import com.nornelin.glassgallery.utils.ColorBall;

import java.util.ArrayList;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class startReplacingColorInImage {
    private static final startReplacingColorInImage ourInstance = new startReplacingColorInImage();
    /**
     * Must hold at least four points in the bitmap's pixel coordinates; entries after the fourth
     * are ignored.
     */
    public ArrayList<ColorBall> colorBalls;
    public Bitmap bitmap;


    public static startReplacingColorInImage getInstance() {
        return ourInstance;
    }

    private startReplacingColorInImage() {
    }


    public startReplacingColorInImage setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        return this;
    }

    public startReplacingColorInImage setPoint(ArrayList<ColorBall> polyListCoOrdinate) {
        this.colorBalls = polyListCoOrdinate;
        return this;
    }

    public Bitmap getBlackWhitePolygonImages() {

        // The Mat constructor takes rows and then columns, so this starts as width rows by height
        // columns. Resizing to Size(width, height) gives height rows and width columns, which
        // matToBitmap needs in order to match the bitmap.
        Mat cvImage = new Mat(bitmap.getWidth(), bitmap.getHeight(), CvType.CV_8U);
        Imgproc.resize(cvImage, cvImage, new Size(bitmap.getWidth(), bitmap.getHeight()), 0.5, 0.5, Imgproc.INTER_AREA);

        Imgproc.threshold(cvImage, cvImage, 254, 255, Imgproc.THRESH_TRUNC);
        Imgproc.threshold(cvImage, cvImage, 254, 255, Imgproc.THRESH_BINARY);
        // On this single-channel Mat only the first scalar value applies, so pixels of 254 or 255
        // become 255 and all others become 0.
        Core.inRange(cvImage, new Scalar(254.0, 254.0, 254.0), new Scalar(255.0, 255.0, 255.0), cvImage);
        cvImage.setTo(new Scalar(255, 255, 255), cvImage);


        MatOfPoint matOfPoint = new MatOfPoint(
                new Point(colorBalls.get(0).getX(), colorBalls.get(0).getY()),
                new Point(colorBalls.get(1).getX(), colorBalls.get(1).getY()),
                new Point(colorBalls.get(2).getX(), colorBalls.get(2).getY()),
                new Point(colorBalls.get(3).getX(), colorBalls.get(3).getY())
        );

        // The four points are joined in list order, and fillConvexPoly expects them to trace a
        // convex outline.
        Imgproc.fillConvexPoly(cvImage, matOfPoint, new Scalar(255, 255, 255));

        Bitmap bm = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        // The single-channel mask is written into the ARGB bitmap as gray, so the shape appears
        // white on black.
        Utils.matToBitmap(cvImage, bm);
        cvImage.release();
        matOfPoint.release();
        return bm;
    }


}
