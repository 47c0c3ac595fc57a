/*
 * Recolours one glass area of a photo. setProcessing flood-fills a grayscale copy of
 * OriginalImage, starting at the touch point or, in full-fill mode, covering the whole image, and
 * keeps only pure white pixels. It intersects that area with the thresholded polygon mask, then
 * replaces hue, saturation and value under it with the HSV form of ColorsGlass from getColorCode.
 * The singleton is set up through its chained setters, OnListener included, before setProcessing
 * runs. Masks from successive runs are ORed into the static matPreFinalMask so earlier selections
 * are kept, and each stage is written out through ImageStore under a label. OriginalImage serves
 * as scratch output for every intermediate bitmap and is replaced by a fresh bitmap of the result
 * at the end.
 */
package com.nornelin.glassgallery.open_cv;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.util.Log;

import com.nornelin.glassgallery.utils.Constant;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class getMaskImageForPolygonForImage {
    /**
     * Single shared instance, so every field below is shared by all callers between runs.
     */
    private static final getMaskImageForPolygonForImage ourInstance = new getMaskImageForPolygonForImage();
    /**
     * Every matToBitmap call draws into OriginalImage, so it must be mutable and match the size of
     * PolygonShapeMaskImage and of each Mat written into it. After a run, resultBitmap holds the
     * recoloured image and OriginalImageReflection holds the first run's result.
     */
    public Bitmap PolygonShapeMaskImage, OriginalImage, OriginalImageReflection, resultBitmap;
    public int ColorsGlass, colorPosition;
    public Point touchPoints;
    public boolean isSet = false;
    public boolean isFullFill = false;
    public OnResult onResult;
    /**
     * Union of the area masks of all runs since it was last null; being static, it is shared by
     * every caller and reassigned at the end of each run.
     */
    public static Mat matPreFinalMask = null;
    /**
     * setProcessing reads this as a primitive, so it must be set through setIsNewAreaSelected
     * before the first run, or unboxing null throws.
     */
    private static Boolean isNewArea;

    public static getMaskImageForPolygonForImage getInstance() {
        return ourInstance;
    }

    private getMaskImageForPolygonForImage() {

    }

    public getMaskImageForPolygonForImage setPolygonShapeMaskImage(Bitmap PolygonShapeMaskImage) {
        this.PolygonShapeMaskImage = PolygonShapeMaskImage;
        return this;
    }

    public static void setIsNewAreaSelected(Boolean isnewAreaSelected) {
        isNewArea = isnewAreaSelected;
    }

    public getMaskImageForPolygonForImage setFullColor(Boolean isFullFill) {
        this.isFullFill = isFullFill;
        return this;
    }

    public getMaskImageForPolygonForImage setOriginalImage(Bitmap OriginalImage) {
        this.OriginalImage = OriginalImage;
        return this;
    }

    public Bitmap getOriginalImage() {
        return OriginalImage;
    }

    public getMaskImageForPolygonForImage setColorGlass(int ColorsGlass) {
        this.ColorsGlass = ColorsGlass;
        return this;
    }

    public getMaskImageForPolygonForImage setColorGlassPosition(int colorPosition) {
        this.colorPosition = colorPosition;
        return this;
    }

    public getMaskImageForPolygonForImage setTouchPoint(Point touchPoints) {
        this.touchPoints = touchPoints;
        return this;
    }

    public getMaskImageForPolygonForImage OnListener(OnResult onResult) {
        this.onResult = onResult;
        return this;
    }

    public void setProcessing() {

        //convert the original bitmap into a BGR mat
        Mat realImageMat = new Mat();
        // bitmapToMat yields four-channel RGBA, which is reduced to three-channel BGR for the gray
        // and HSV conversions that follow.
        Utils.bitmapToMat(OriginalImage, realImageMat);
        Imgproc.cvtColor(realImageMat, realImageMat, Imgproc.COLOR_RGBA2BGR);
        Size realImageSize = new Size();
        realImageSize.height = realImageMat.height();
        realImageSize.width = realImageMat.width();
        Mat realImage = new Mat();
        realImage.create(realImageSize, CvType.CV_8U);
        Imgproc.resize(realImage, realImage, realImageSize, 0.5, 0.5, Imgproc.INTER_AREA);
        Mat mask = new Mat();
        mask.create(realImageSize, CvType.CV_8U);
        Imgproc.resize(mask, mask, realImageSize, 0.5, 0.5, Imgproc.INTER_AREA);
        Mat dest = new Mat(realImageSize, CvType.CV_8U);
        Imgproc.resize(dest, dest, realImageSize, 0.5, 0.5, Imgproc.INTER_AREA);
        //here we are assigning color code that is the B,G,R color threshold: lower(253,253,253)
        // and upper(255,255,255)
        Core.inRange(realImageMat, new Scalar(253, 253, 253), new Scalar(255, 255, 255), realImage);
        realImage.release();

        if (!isFullFill) {
            org.opencv.core.Point touchPoint = new org.opencv.core.Point(touchPoints.x, touchPoints.y);
            //creating GrayScalled MAsk Mat Image
            Imgproc.cvtColor(realImageMat, mask, Imgproc.COLOR_BGR2GRAY);
            // This overwrites the pixels of OriginalImage; the colour data used later comes from
            // realImageMat, not from the bitmap.
            Utils.matToBitmap(mask, OriginalImage);
            new ImageStore("GrayMask", OriginalImage);

            //flood fill image from the touch point with 4-connectivity
            Imgproc.floodFill(mask, new Mat(), touchPoint, new Scalar(255, 255, 255, 0), new Rect(), Scalar.all(6.5), Scalar.all(6.5), 4);
            //floodFilledImages
            Utils.matToBitmap(mask, OriginalImage);
            new ImageStore("FloodFillImage", OriginalImage);
        }
        if (isFullFill) {
            // The seed is the top-left corner instead of the touch point.
            org.opencv.core.Point touchPoint = new org.opencv.core.Point(0, 0);

            //creating GrayScalled MAsk Mat Image
            Imgproc.cvtColor(realImageMat, mask, Imgproc.COLOR_BGR2GRAY);
            Utils.matToBitmap(mask, OriginalImage);
            new ImageStore("GrayMask", OriginalImage);

            //flood fill image for fullfill image
            Imgproc.floodFill(mask, new Mat(), touchPoint, new Scalar(255, 255, 255), new Rect(), Scalar.all(2000), Scalar.all(2000), 4);
            //floodFilledImages
            Utils.matToBitmap(mask, OriginalImage);
            new ImageStore("FloodFillImage", OriginalImage);
        }

        // binarise the mask to black(0) and white(255)
        Imgproc.threshold(mask, mask, 254, 255, Imgproc.THRESH_BINARY);
        Utils.matToBitmap(mask, OriginalImage);
        new ImageStore("ThresholdedMask", OriginalImage);

        //polygon mask image
        Mat polygonMaskedIplImg = new Mat();
        // The polygon image must have the same size as the original, or the bitwise_and below
        // fails.
        Utils.bitmapToMat(PolygonShapeMaskImage, polygonMaskedIplImg);
        Imgproc.cvtColor(polygonMaskedIplImg, polygonMaskedIplImg, Imgproc.COLOR_RGBA2BGR);
        Size polygonImageSize = new Size();
        polygonImageSize.height = polygonMaskedIplImg.height();
        polygonImageSize.width = polygonMaskedIplImg.width();
        Imgproc.resize(polygonMaskedIplImg, polygonMaskedIplImg, polygonImageSize, 0.5, 0.5, Imgproc.INTER_AREA);

        //GrayScalled
        Mat img2gray = new Mat();
        img2gray.create(polygonImageSize, CvType.CV_8U);
        Imgproc.resize(img2gray, img2gray, polygonImageSize, 0.5, 0.5, Imgproc.INTER_AREA);
        Imgproc.cvtColor(polygonMaskedIplImg, img2gray, Imgproc.COLOR_BGR2GRAY);
        Utils.matToBitmap(img2gray, OriginalImage);
        new ImageStore("BeforApplyingThreshold", OriginalImage);

        //applying binary Threshold
        Imgproc.threshold(img2gray, img2gray, 254, 255, Imgproc.THRESH_BINARY);
        Utils.matToBitmap(img2gray, OriginalImage);
        new ImageStore("AfterApplyingThreshold", OriginalImage);


        //MAsk Image and polygon Image (and)
        Core.bitwise_and(mask, img2gray, mask);
        polygonMaskedIplImg.release();
        img2gray.release();
        Utils.matToBitmap(mask, OriginalImage);

        Mat mask2 = new Mat();
        mask2.create(realImageSize, CvType.CV_8U);
        Imgproc.resize(mask2, mask2, realImageSize, 0.5, 0.5, Imgproc.INTER_AREA);



        // On the first run the else branch stores mask. On later runs this branch ORs mask into
        // the stored mask and stores the result, mask2, so every earlier area is kept.
        if (matPreFinalMask != null) {
            Mat finalMask = matPreFinalMask;
            // create does nothing when the stored mask already has this size and type; otherwise
            // it reallocates and the earlier contents are lost.
            finalMask.create(realImageSize, CvType.CV_8U);
            Imgproc.resize(finalMask, finalMask, realImageSize, 0.5, 0.5, Imgproc.INTER_AREA);

            // combine the current mask into the final mask
            Core.bitwise_or(mask, finalMask, mask2);
            finalMask.release();
            Utils.matToBitmap(mask2, OriginalImage);
            matPreFinalMask = mask2;

            // When a reflection image exists on disk and decodes, the saved ReflectionMask is that
            // image's gray form ORed with this run's mask; otherwise it is the accumulated union
            // mask2.
            String finalReflectiomMaskStr = Constant.ReflactionImage;
            File imgFile = new File(finalReflectiomMaskStr);
            if (imgFile.exists()) {
                BitmapFactory.Options bmOptions2 = new BitmapFactory.Options();
                Bitmap finalReflectiomMaskUIImg = null;
                finalReflectiomMaskUIImg = BitmapFactory.decodeFile(finalReflectiomMaskStr, bmOptions2);
                if (finalReflectiomMaskUIImg != null) {
                    finalReflectiomMaskUIImg = Bitmap.createScaledBitmap(finalReflectiomMaskUIImg, (finalReflectiomMaskUIImg.getWidth()), (finalReflectiomMaskUIImg.getHeight()), true);
                }
                if (finalReflectiomMaskUIImg != null) {

                    Mat finalReflectiomMask = new Mat();
                    finalReflectiomMask.create(realImageSize, CvType.CV_8U);
                    Imgproc.resize(finalReflectiomMask, finalReflectiomMask, realImageSize, 0.5, 0.5, Imgproc.INTER_AREA);
                    Bitmap maskCopy = finalReflectiomMaskUIImg.copy(Bitmap.Config.ARGB_8888, true);
                    Utils.bitmapToMat(maskCopy, finalReflectiomMask);

                    Mat finalReflectiomMaskGrayImg = new Mat();
                    finalReflectiomMaskGrayImg.create(realImageSize, CvType.CV_8U);
                    Imgproc.resize(finalReflectiomMaskGrayImg, finalReflectiomMaskGrayImg, realImageSize, 0.5, 0.5, Imgproc.INTER_AREA);
                    Imgproc.cvtColor(finalReflectiomMask, finalReflectiomMaskGrayImg, Imgproc.COLOR_BGR2GRAY);
                    Core.bitwise_or(mask, finalReflectiomMaskGrayImg, finalReflectiomMaskGrayImg);
                    Utils.matToBitmap(finalReflectiomMaskGrayImg, OriginalImage);
                    new ImageStore("ReflectionMask", OriginalImage);

                    finalReflectiomMask.release();
                    finalReflectiomMaskGrayImg.release();
                } else {
                    Utils.matToBitmap(mask2, OriginalImage);
                    new ImageStore("ReflectionMask", OriginalImage);
                }
            } else {
                Utils.matToBitmap(mask2, OriginalImage);
                new ImageStore("ReflectionMask", OriginalImage);
            }

            // OriginalImage now shows only this run's mask, and that is what ReflectionMask2
            // receives below.
            Utils.matToBitmap(mask, OriginalImage);
            matPreFinalMask = mask2;
        } else {
            // First run, or first after matPreFinalMask was reset: this run's mask alone becomes
            // the stored union.
            Utils.matToBitmap(mask, OriginalImage);
            matPreFinalMask = mask;
            new ImageStore("ReflectionMask", OriginalImage);
        }

        if (isNewArea) {
            new ImageStore("ReflectionMask2", OriginalImage);
        }

        Mat hsvImage = new Mat();
        hsvImage.create(realImageSize, CvType.CV_8U);
        Imgproc.resize(hsvImage, hsvImage, realImageSize, 0.5, 0.5, Imgproc.INTER_AREA);
        // OpenCV's 8-bit HSV stores hue in 0 to 180, the same scale getColorCode returns.
        Imgproc.cvtColor(realImageMat, hsvImage, Imgproc.COLOR_BGR2HSV);
        Utils.matToBitmap(hsvImage, OriginalImage);
        new ImageStore("hsvImage", OriginalImage);

        List<Mat> hsvChannels = new ArrayList<Mat>();
        Core.split(hsvImage, hsvChannels);
        Core.split(hsvImage, hsvChannels);
        Utils.matToBitmap(hsvImage, OriginalImage);
        new ImageStore("hsvSplitImage", OriginalImage);

        hsvImage.release();
        realImageMat.release();
        List<Double> cList = getColorCode();

        // Only pixels inside this run's mask are changed, not the accumulated union. Every masked
        // pixel gets the same H, S and V, so the area is painted in one flat colour.
        hsvChannels.get(0).setTo(new Scalar(cList.get(0), 0, 0, 0), mask);
        hsvChannels.get(1).setTo(new Scalar(cList.get(1), 0, 0, 0), mask);
        hsvChannels.get(2).setTo(new Scalar(cList.get(2), 0, 0, 0), mask);
        Utils.matToBitmap(mask, OriginalImage);
        new ImageStore("AfterSplitMaskImage", OriginalImage);
        Core.merge(hsvChannels, dest);
        hsvChannels.get(0).release();
        hsvChannels.get(1).release();
        hsvChannels.get(2).release();

        // Converted to RGB because matToBitmap reads a three-channel Mat as RGB.
        Imgproc.cvtColor(dest, dest, Imgproc.COLOR_HSV2RGB);
        Utils.matToBitmap(dest, OriginalImage);
        new ImageStore("finalImages", OriginalImage);

        // onResult must have been set through OnListener. setProcessing does not release dest, so
        // the receiver owns it.
        onResult.OnMat(dest);
        // resultBitmap keeps the bitmap object that now holds the recoloured image. OriginalImage
        // is then replaced with a new bitmap of the same pixels, so later runs draw their scratch
        // images into the new one.
        setResultBitmap(OriginalImage);
        OriginalImage = Bitmap.createBitmap(dest.cols(), dest.rows(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(dest, OriginalImage);

        // Set only on the first run, so later runs leave OriginalImageReflection unchanged.
        if (isSet == false) {
            OriginalImageReflection = Bitmap.createBitmap(dest.cols(), dest.rows(), Bitmap.Config.ARGB_8888);
            Utils.matToBitmap(dest, OriginalImageReflection);
            isSet = true;
        }

    }

    public getMaskImageForPolygonForImage setResultBitmap(Bitmap resultBitmap) {
        this.resultBitmap = resultBitmap;
        return this;
    }


    /**
     * Converts ColorsGlass to OpenCV's 8-bit HSV scale. Android's hue in degrees is halved to 0 to
     * 180, and saturation and value, given as 0 to 1, are multiplied by 255. For pure blue
     * (0,0,255), hue 240 becomes 120 and saturation 1 and value 1 become 255, giving [120, 255,
     * 255] in H, S, V order; alpha has no effect.
     */
    public List<Double> getColorCode() {
        Double hColor = 0.0;
        Double sColor = 0.0;
        Double bColor = 0.0;
        List<Double> store = new ArrayList<Double>();
        int color = ColorsGlass;
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        int a = Color.alpha(color);

        Log.d("openCv", "colors : " + String.valueOf(r) + " , " + String.valueOf(g) + " , " + String.valueOf(b));

        float[] hsv = new float[3];

        Color.RGBToHSV(r, g, b, hsv);
        float h2 = (hsv[0] / 360) * 180;
        float s2 = hsv[1];
        float v2 = hsv[2];

        Log.d("openCv", "colors : " + String.valueOf(h2) + " , " + String.valueOf(s2) + " , " + String.valueOf(v2));

        double mu_hue = h2;
        double mu_sat = (double) s2 * 255;
        double mu_val = (double) v2 * 255;


        Log.d("openCv", "colors : " + String.valueOf(mu_hue * 0.299) + " , " + String.valueOf(mu_sat) + " , " + String.valueOf(mu_val));


        hColor = mu_hue;
        sColor = mu_sat;
        bColor = mu_val;
        store.add(hColor);
        store.add(sColor);
        store.add(bColor);

        return store;
    }

    /**
     * Receives the recoloured RGB Mat at the end of setProcessing.
     */
    public interface OnResult {
        void OnMat(Mat mat);
    }

}
