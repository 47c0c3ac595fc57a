/*
 * Recolors a masked region of a photo to one chosen color and passes the rest through an HSV round
 * trip. The singleton is fed the original bitmap, a mask bitmap marking the region and an ARGB
 * color through setters. setProcessing then builds a binary mask, converts the photo to HSV,
 * overwrites hue, saturation and value inside the mask with the values from getColorCode, and
 * converts back. The result ends up in resultBitmap, while mOriginalImage is overwritten with
 * intermediate images along the way; state persists across calls on the shared instance.
 */
package com.nornelin.glassgallery.open_cv;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class StartReplacingWallColor {
    private static final StartReplacingWallColor ourInstance = new StartReplacingWallColor();
    public Bitmap resultBitmap;
    public boolean isSet = false;
    Bitmap mOriginalImage;
    Bitmap mMaskedImage;
    int mColor;
    int mType;
    Mat matPreFinalMask = null;
    public OnResult onResult;

    public interface OnResult {
        void OnMat(Mat preFinalMaskIplImg);
    }

    public static StartReplacingWallColor getInstance() {
        return ourInstance;
    }

    private StartReplacingWallColor() {
    }

    public void setOriginalImage(Bitmap originalImage) {
        mOriginalImage = originalImage;
    }

    public void setmMaskedImage(Bitmap maskedImage) {
        mMaskedImage = maskedImage;
    }

    public void setmColor(int color) {
        mColor = color;
    }

    public void setType(int type) {
        mType = type;
    }

    /**
     * mOriginalImage and mMaskedImage must be set first, and the mask bitmap must be the same size
     * as the original, because the masks are ANDed and every result is written back into
     * mOriginalImage with matToBitmap.
     */
    public void setProcessing() {
        Mat image, nearWhiteMask, gray;
        Mat dest;

        image = new Mat();
        Utils.bitmapToMat(mOriginalImage, image);
        Imgproc.cvtColor(image, image, Imgproc.COLOR_RGBA2BGR);

        Size cvImageSize = new Size();
        cvImageSize.height = image.height();
        cvImageSize.width = image.width();
        nearWhiteMask = new Mat();
        nearWhiteMask.create(cvImageSize, CvType.CV_8U);
        // When a target size is given, OpenCV ignores the 0.5 factors, so this resize and the
        // similar ones below keep each Mat at the full image size.
        Imgproc.resize(nearWhiteMask, nearWhiteMask, cvImageSize, 0.5, 0.5, Imgproc.INTER_AREA);
        gray = new Mat();
        gray.create(cvImageSize, CvType.CV_8U);
        Imgproc.resize(gray, gray, cvImageSize, 0.5, 0.5, Imgproc.INTER_AREA);
        dest = new Mat(cvImageSize, CvType.CV_8U);
        Imgproc.resize(dest, dest, cvImageSize, 0.5, 0.5, Imgproc.INTER_AREA);

        // Pixels whose three channels all lie in 253..255 are set to 254; for example (255, 253,
        // 254) becomes (254, 254, 254).
        Core.inRange(image, new Scalar(253, 253, 253), new Scalar(255, 255, 255), nearWhiteMask);// mark the near-white pixels
        image.setTo(new Scalar(254, 254, 254), nearWhiteMask);

        nearWhiteMask.release();
        Point touchPoint = new Point(0, 0);
        Imgproc.cvtColor(image, gray, Imgproc.COLOR_BGR2GRAY);
        Utils.matToBitmap(gray, mOriginalImage);
        new ImageStore("GrayMask", mOriginalImage);//post step 01

        // Seeds the fill at the top-left corner with 4-connectivity and no mask. Tolerances of
        // 2000 exceed the whole 0..255 range, so every pixel joins the fill and becomes 255, and
        // the threshold below keeps values above 254.
        Imgproc.floodFill(gray, new Mat(), touchPoint, new Scalar(255, 255, 255), new Rect(), Scalar.all(2000), Scalar.all(2000), 4);

        Utils.matToBitmap(gray, mOriginalImage);
        new ImageStore("FloodFillImage", mOriginalImage);//post step 02
        Imgproc.threshold(gray, gray, 254, 255, Imgproc.THRESH_BINARY);// Masking the pixels inside the bright grayscaled Image to smaller value so that we have the mask ready !
        Utils.matToBitmap(gray, mOriginalImage);
        new ImageStore("ThresholdedMask", mOriginalImage);//post step 03

        Mat polygonMaskedIplImg = new Mat();
        Utils.bitmapToMat(mMaskedImage, polygonMaskedIplImg);
        Imgproc.cvtColor(polygonMaskedIplImg, polygonMaskedIplImg, Imgproc.COLOR_RGBA2BGR);

        Size cvImagePolygonSize = new Size();
        cvImagePolygonSize.height = polygonMaskedIplImg.height();
        cvImagePolygonSize.width = polygonMaskedIplImg.width();
        Imgproc.resize(polygonMaskedIplImg, polygonMaskedIplImg, cvImagePolygonSize, 0.5, 0.5, Imgproc.INTER_AREA);
        Mat grayScaledPolygon = new Mat();
        grayScaledPolygon.create(cvImagePolygonSize, CvType.CV_8U);
        Imgproc.resize(grayScaledPolygon, grayScaledPolygon, cvImagePolygonSize, 0.5, 0.5, Imgproc.INTER_AREA);

        Imgproc.cvtColor(polygonMaskedIplImg, grayScaledPolygon, Imgproc.COLOR_BGR2GRAY);
        Utils.matToBitmap(grayScaledPolygon, mOriginalImage);
        new ImageStore("BeforApplyingThreshold", mOriginalImage);//post step 04

        // Any polygon pixel with a gray value of 2 or more becomes 255 and the rest become 0, so
        // even a dim mask color counts as selected.
        Imgproc.threshold(grayScaledPolygon, grayScaledPolygon, 1, 255, Imgproc.THRESH_BINARY);
        Utils.matToBitmap(grayScaledPolygon, mOriginalImage);
        new ImageStore("AfterApplyingThreshold", mOriginalImage);//post step 05

        // The result is 255 only where both masks are 255; this gray Mat is the selection mask
        // used for the color fill below.
        Core.bitwise_and(gray, grayScaledPolygon, gray);//do a bitwise AND operation of the mask in this stage
        Utils.matToBitmap(gray, mOriginalImage);
        new ImageStore("ANDedMask", mOriginalImage);//post step 06

        Mat maskFinal = new Mat();
        maskFinal.create(cvImageSize, CvType.CV_8U);
        Imgproc.resize(maskFinal, maskFinal, cvImageSize, 0.5, 0.5, Imgproc.INTER_AREA);

        // Only the first call on the shared instance saves the mask, because matPreFinalMask is
        // never reset afterwards; "ReflectionMask" is one of the names ImageStore actually writes.
        if (matPreFinalMask == null) {
            Utils.matToBitmap(gray, mOriginalImage);
            matPreFinalMask = maskFinal;
            new ImageStore("ReflectionMask", mOriginalImage);
        }

        Mat hsvImage = new Mat();
        hsvImage.create(cvImageSize, CvType.CV_8U);
        Imgproc.resize(hsvImage, hsvImage, cvImageSize, 0.5, 0.5, Imgproc.INTER_AREA);

        // For 8-bit input OpenCV stores hue as 0..180 and saturation and value as 0..255, which is
        // the scale getColorCode produces.
        Imgproc.cvtColor(image, hsvImage, Imgproc.COLOR_BGR2HSV);//converts the Original image to the HSV Image and stores it in the hsvImage
        Utils.matToBitmap(hsvImage, mOriginalImage);
        new ImageStore("hsvImage", mOriginalImage);//post step 07

        List<Mat> channels = new ArrayList<Mat>();// hue, saturation and value channels of the original image
        Core.split(hsvImage, channels);
        Core.split(hsvImage, channels);

        Utils.matToBitmap(hsvImage, mOriginalImage);
        new ImageStore("hsvSplitImage", mOriginalImage);//post step 08

        hsvImage.release();
        final List<Double> holder = getColorCode(); // getting list of color code
        // Only the first Scalar element applies to a single-channel Mat. Inside the mask each
        // channel becomes a constant, so the region turns one flat color with no shading kept from
        // the photo.
        channels.get(0).setTo(new Scalar(holder.get(0), 0, 0, 0), gray);//hueChannel:The hue channel is selected and this is the selected colour
        channels.get(1).setTo(new Scalar(holder.get(1), 0, 0, 0), gray);// saturation channel
        channels.get(2).setTo(new Scalar(holder.get(2), 0, 0, 0), gray);// value channel

        Utils.matToBitmap(gray, mOriginalImage);
        new ImageStore("AfterSplitMaskImage", mOriginalImage);//post step 09

        Core.merge(channels, dest);
        // The photo was in BGR order before the HSV conversion, so HSV2RGB yields RGB order, which
        // is what matToBitmap expects for a 3-channel Mat.
        Imgproc.cvtColor(dest, dest, Imgproc.COLOR_HSV2RGB);
        Utils.matToBitmap(dest, mOriginalImage);
        new ImageStore("finalImages", mOriginalImage);//post step 10
        // resultBitmap is given the bitmap that the next line replaces, so it keeps the finished
        // image.
        setResultBitmap(mOriginalImage);
        mOriginalImage = Bitmap.createBitmap(dest.cols(), dest.rows(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(dest, mOriginalImage);
        if (!isSet) {
            mOriginalImage = Bitmap.createBitmap(dest.cols(), dest.rows(), Bitmap.Config.ARGB_8888);
            Utils.matToBitmap(dest, mOriginalImage);
            isSet = true;
        }

        File maskFile = new File("/data/data/com.sg.R01A.saintgobaininspire/cache", "ReflectionMask.PNG");
        maskFile.delete();
    }

    public StartReplacingWallColor setResultBitmap(Bitmap resultBitmap) {
        this.resultBitmap = resultBitmap;
        return StartReplacingWallColor.this;
    }

    /**
     * Converts mColor's RGB to OpenCV HSV: Android gives hue as 0..360 and saturation and value as
     * 0..1, which become hue/2 and ×255. Example: pure blue (0, 0, 255) gives hue 240, saturation
     * 1 and value 1, returned as [120.0, 255.0, 255.0]. Alpha does not affect the result.
     */
    public List<Double> getColorCode() {
        Double hColor = 0.0;
        Double sColor = 0.0;
        Double bColor = 0.0;
        List<Double> store = new ArrayList<>();
        int red = Color.red(mColor);
        int green = Color.green(mColor);
        int blue = Color.blue(mColor);
        int alpha = Color.alpha(mColor);
        Log.d("openCv", "colors : " + String.valueOf(red) + " , " + String.valueOf(green) + " , " + String.valueOf(blue));
        float[] hsv = new float[3];
        Color.RGBToHSV(red, green, blue, hsv);
        // OpenCV hue range is 0..180
        float hue = (hsv[0] / 360.0f) * 180.0f;
        float sat = hsv[1];
        float val = hsv[2];
        Log.d("openCv", "colors : " + String.valueOf(hue) + " , " + String.valueOf(sat) + " , " + String.valueOf(val));

        double mu_hue = hue;
        double mu_sat = sat * 255.0;
        double mu_val = val * 255.0;
        Log.d("openCv", "colors : " + String.valueOf(0.299 * mu_hue) + " , " + String.valueOf(mu_sat) + " , " + String.valueOf(mu_val));
        hColor = mu_hue;
        sColor = mu_sat;
        bColor = mu_val;
        store.add(hColor);
        store.add(sColor);
        store.add(bColor);
        return store;
    }

}
