/*
 * Blends a reflection picture into an edited photo, but only inside a stored mask. The singleton
 * is configured through chained setters for the editing bitmap, a Context and an ImageModel, and
 * all three must be set before ReflectionProcessing runs. That method loads the reflection as a
 * drawable, scales it to the photo's size, copies it through a grayscale mask, adds a weighted
 * share of it onto the photo and hands the resulting Mat to the callback. The editing bitmap is
 * written into at several steps and ends up holding the blended image.
 */
package com.nornelin.glassgallery.open_cv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.nornelin.glassgallery.model.ImageModel;
import com.nornelin.glassgallery.utils.Constant;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class AddReflectionImage {
    private static final AddReflectionImage ourInstance = new AddReflectionImage();
    public Bitmap editingUIImg;
    public Context mContext;
    public ImageModel imageModel;

    public interface CallBack {
        void onReflectionMat(Mat editingIplImg);
    }

    public static AddReflectionImage getInstance() {
        return ourInstance;
    }

    private AddReflectionImage() {
    }

    public AddReflectionImage setEditingUIImage(Bitmap image) {
        editingUIImg = image;
        return AddReflectionImage.this;
    }

    public AddReflectionImage setContext(Context context) {
        mContext = context;
        return AddReflectionImage.this;
    }

    public AddReflectionImage setImageModel(ImageModel imageModel) {
        this.imageModel = imageModel;
        return AddReflectionImage.this;
    }


    /////////////// Ref Process Started
    public void ReflectionProcessing(CallBack mCallBack) {
        Mat editingIplImg, finals, reflectionIplImg, prefinalGrayIplImage, resizedReflectionIplImg;
        editingIplImg = new Mat();
        Utils.bitmapToMat(editingUIImg, editingIplImg);//convert bitmap to Mat
        Imgproc.cvtColor(editingIplImg, editingIplImg, Imgproc.COLOR_RGBA2BGR);
        // Together the two conversions leave a 3-channel Mat in the bitmap's own RGB order with
        // alpha dropped, which is the layout addWeighted needs on both of its inputs.
        Imgproc.cvtColor(editingIplImg, editingIplImg, Imgproc.COLOR_BGR2RGB);
        Utils.matToBitmap(editingIplImg, editingUIImg);
        new ImageStore("Ref0_ConvertedRGB", editingUIImg);//post step 01
        // reflection image is looked up as a drawable by the model's url
        Bitmap reflectionUIImg = BitmapFactory.decodeResource(mContext.getResources(), mContext.getResources().getIdentifier(imageModel.getUrl(), "drawable", mContext.getPackageName()));
        reflectionIplImg = new Mat();
        Utils.bitmapToMat(reflectionUIImg, reflectionIplImg);//convert bitmap to Mat
        Imgproc.cvtColor(reflectionIplImg, reflectionIplImg, Imgproc.COLOR_RGBA2BGR);

        Size cvSizeEditingIplImg = new Size();
        cvSizeEditingIplImg.height = editingIplImg.height();
        cvSizeEditingIplImg.width = editingIplImg.width();
        resizedReflectionIplImg = new Mat();
        resizedReflectionIplImg.create(cvSizeEditingIplImg, CvType.CV_8U);
        // When a target size is given, OpenCV uses it rather than the 0.5 factors, so the
        // reflection always comes out at exactly the editing image's size.
        Imgproc.resize(reflectionIplImg, resizedReflectionIplImg, cvSizeEditingIplImg, 0.5, 0.5, Imgproc.INTER_AREA);//resize the reflection image
        Utils.matToBitmap(resizedReflectionIplImg, editingUIImg);
        reflectionIplImg.release();

        final String finalImageSaveMaskStr = Constant.ReflactionImage;
        Bitmap preFinalMaskUIImg = BitmapFactory.decodeFile(finalImageSaveMaskStr); // load the stored mask image
        Mat prefinalInvertedMaskIplImg = new Mat();

        prefinalInvertedMaskIplImg.create(cvSizeEditingIplImg, CvType.CV_8U);

        Utils.bitmapToMat(preFinalMaskUIImg, prefinalInvertedMaskIplImg);
        prefinalGrayIplImage = new Mat();
        prefinalGrayIplImage.create(cvSizeEditingIplImg, CvType.CV_8U);
        Imgproc.cvtColor(prefinalInvertedMaskIplImg, prefinalGrayIplImage, Imgproc.COLOR_BGR2GRAY);
        Utils.matToBitmap(prefinalGrayIplImage, editingUIImg);
        preFinalMaskUIImg = Bitmap.createBitmap(editingUIImg.getWidth(), editingUIImg.getHeight(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(prefinalGrayIplImage, preFinalMaskUIImg);
        prefinalInvertedMaskIplImg.release();
        new ImageStore("preFinalMaskUIImg", preFinalMaskUIImg);//post step 03

        Bitmap resizedReflectionUIImg = Bitmap.createBitmap(editingUIImg.getWidth(), editingUIImg.getHeight(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(resizedReflectionIplImg, resizedReflectionUIImg);
        new ImageStore("resizedReflectionUIImg", resizedReflectionUIImg);//post step 04

        Mat outFrame = new Mat();
        outFrame.create(cvSizeEditingIplImg, CvType.CV_8U);
        Mat inFrame = new Mat();
        inFrame.create(cvSizeEditingIplImg, CvType.CV_8U);
        Utils.bitmapToMat(resizedReflectionUIImg, inFrame);
        Mat mask = new Mat();
        mask.create(cvSizeEditingIplImg, CvType.CV_8U);
        Utils.bitmapToMat(preFinalMaskUIImg, mask);

        // outFrame is reallocated to inFrame's type, and OpenCV zero-fills a reallocated
        // destination before a masked copy. Pixels where the mask is zero therefore stay black and
        // add nothing in the blend.
        inFrame.copyTo(outFrame, mask);//     copy the in Frame to out frame using mask
        Bitmap outFrameBitmap = Bitmap.createBitmap(editingUIImg.getWidth(), editingUIImg.getHeight(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(outFrame, outFrameBitmap);
        new ImageStore("outFrame", outFrameBitmap);


        finals = new Mat();
        Utils.bitmapToMat(outFrameBitmap, finals);
        // The reflection was converted to BGR before it went through matToBitmap, which swapped
        // red and blue; this conversion swaps them back, so finals lines up with editingIplImg.
        Imgproc.cvtColor(finals, finals, Imgproc.COLOR_RGBA2BGR);
        Double alphaValue = 0.4;
        // A model named "1" gets a fainter reflection. Example for one channel: photo 150 and
        // reflection 100 give 150 + 0.4 × 100 = 190, or 170 with 0.2; any sum above 255 saturates
        // to 255.
        if (imageModel.getName().equalsIgnoreCase("1")) {
            alphaValue = 0.2;
        }
        // Output goes into resizedReflectionIplImg; it is handed to the callback, which keeps it in
        // history, so it is not released here.
        Core.addWeighted(editingIplImg, 1.0, finals, alphaValue, 0, resizedReflectionIplImg);
        Utils.matToBitmap(resizedReflectionIplImg, editingUIImg);
        new ImageStore("Ref3_AddWeighted", editingUIImg);
        mCallBack.onReflectionMat(resizedReflectionIplImg);
        //// Ref Process End

        editingIplImg.release();
        outFrame.release();
        prefinalGrayIplImage.release();
        inFrame.release();
        mask.release();
        finals.release();
    }

}
