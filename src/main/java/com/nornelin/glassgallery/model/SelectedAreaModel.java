/*
 * Plain public-field holder for one selection: its skip flags, chosen glass, color balls, touch
 * point and step count.
 */
package com.nornelin.glassgallery.model;

import android.graphics.Point;

import com.nornelin.glassgallery.utils.ColorBall;

import java.util.ArrayList;

public class SelectedAreaModel {
    public Boolean isWallSkipped;
    public Boolean isSkipped;
    public GlassModel selectedColor;
    public ArrayList<ColorBall> selectedColorBallList;
    public Point selectedTouchPoint;
    public int totalSteps;

}
