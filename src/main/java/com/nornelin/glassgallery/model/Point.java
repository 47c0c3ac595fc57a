package com.nornelin.glassgallery.model;

/**
 * A point of a Polygon; int coordinates widen to float.
 */
public class Point {
    public final float x;
    public final float y;

    public Point(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
