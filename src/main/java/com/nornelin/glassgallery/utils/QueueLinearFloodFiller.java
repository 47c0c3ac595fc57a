package com.nornelin.glassgallery.utils;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Queue-based scan-line flood fill. From the start point it repaints, in the given mutable image,
 * every connected pixel whose red, green and blue are each within the tolerance of the target
 * colour, and keeps a same-size bitmap with only the repainted pixels.
 */
public class QueueLinearFloodFiller {

    private Bitmap mImage;
    private int mTargetColor;
    private int mFillColor;
    private int mTolerance = 0;
    private int mWidth;
    private int mHeight;
    private int[] mPixels;
    private int[] mChangedPixels;
    private boolean[] mChecked;
    // Each range is {startX, endX, y} of a filled run.
    private Queue<int[]> mRanges;

    public QueueLinearFloodFiller(Bitmap img, int targetColor, int newColor) {
        mImage = img;
        mTargetColor = targetColor;
        mFillColor = newColor;
        mWidth = img.getWidth();
        mHeight = img.getHeight();
    }

    public void setTolerance(int tolerance) {
        mTolerance = tolerance;
    }

    public void floodFill(int x, int y) {
        mPixels = new int[mWidth * mHeight];
        mImage.getPixels(mPixels, 0, mWidth, 0, 0, mWidth, mHeight);
        mChangedPixels = new int[mWidth * mHeight];
        mChecked = new boolean[mWidth * mHeight];
        mRanges = new LinkedList<>();

        checkAndFill(x, y);
        while (!mRanges.isEmpty()) {
            int[] range = mRanges.remove();
            for (int i = range[0]; i <= range[1]; i++) {
                if (range[2] > 0) {
                    checkAndFill(i, range[2] - 1);
                }
                if (range[2] < mHeight - 1) {
                    checkAndFill(i, range[2] + 1);
                }
            }
        }
        mImage.setPixels(mPixels, 0, mWidth, 0, 0, mWidth, mHeight);
    }

    /**
     * Transparent everywhere except the repainted pixels.
     */
    public Bitmap getPixelsChangedBitmap() {
        return Bitmap.createBitmap(mChangedPixels, mWidth, mHeight, Bitmap.Config.ARGB_8888);
    }

    private void checkAndFill(int x, int y) {
        if (isFillable(y * mWidth + x)) {
            linearFill(x, y);
        }
    }

    /**
     * Fills the run of fillable pixels left and right of (x, y) and queues it for its neighbours
     * above and below.
     */
    private void linearFill(int x, int y) {
        int row = y * mWidth;
        int left = x;
        while (left > 0 && isFillable(row + left - 1)) {
            left--;
        }
        int right = x;
        while (right < mWidth - 1 && isFillable(row + right + 1)) {
            right++;
        }
        for (int i = left; i <= right; i++) {
            mChecked[row + i] = true;
            mPixels[row + i] = mFillColor;
            mChangedPixels[row + i] = mFillColor;
        }
        mRanges.add(new int[]{left, right, y});
    }

    private boolean isFillable(int index) {
        if (mChecked[index]) {
            return false;
        }
        int color = mPixels[index];
        return Math.abs(Color.red(color) - Color.red(mTargetColor)) <= mTolerance
                && Math.abs(Color.green(color) - Color.green(mTargetColor)) <= mTolerance
                && Math.abs(Color.blue(color) - Color.blue(mTargetColor)) <= mTolerance;
    }
}
