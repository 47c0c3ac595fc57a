package com.nornelin.glassgallery.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;

/**
 * A draggable corner handle of a selection area. The position is the centre of the handle; the
 * width and height are those of its bitmap.
 */
public class ColorBall {

    private Bitmap bitmap;
    private Point point;
    private int id;

    public ColorBall(Context context, int id, int resourceId, Point point) {
        this.id = id;
        this.point = point;
        bitmap = BitmapFactory.decodeResource(context.getResources(), resourceId);
    }

    public int getWidthOfBall() {
        return bitmap.getWidth();
    }

    public int getHeightOfBall() {
        return bitmap.getHeight();
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public int getX() {
        return point.x;
    }

    public int getY() {
        return point.y;
    }

    public void setX(int x) {
        point.x = x;
    }

    public void setY(int y) {
        point.y = y;
    }

    public int getID() {
        return id;
    }

    @Override
    public String toString() {
        return "ColorBall{id=" + id + ", x=" + point.x + ", y=" + point.y + "}";
    }
}
