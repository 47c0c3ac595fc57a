/*
 * Draws a four-corner selection shape with draggable corner handles and lets the user move one
 * corner or the whole shape while it is editable. onTouchEvent writes new positions into the
 * shared colorballs list. onDraw then calls adjustPoint, which compares those positions with a
 * snapshot kept in the temp fields and moves the corners that share edges with a dragged corner,
 * so edges stay vertical and horizontal. After clearFillColor, the fill and handles disappear,
 * editing stops, and taps inside the shape are reported through OnUpCallback, either on ACTION_UP
 * or through processTouchInside. Callbacks receive the live list, so changes made there alter what
 * is drawn.
 */
package com.nornelin.glassgallery.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.nornelin.glassgallery.R;
import com.nornelin.glassgallery.model.Polygon;

import java.util.ArrayList;

public class DrawView extends View {

    private Paint mRectPaint;
    private Paint mRectPaintOutline;
    private Context mContext;
    private OnUpCallback mCallback = null;
    /**
     * Each ball's list index must equal its ID, because onTouchEvent indexes the list with
     * activeBallID. isInsidePolygon, onDraw and adjustPoint read indices 0 to 3 directly, so at
     * least four corners are required.
     */
    private ArrayList<ColorBall> colorballs = new ArrayList<ColorBall>();


    /**
     * Snapshot of each corner as of the last adjustPoint run; onDraw reads temp0x equal to 0 as
     * meaning no snapshot has been taken yet.
     */
    int temp0x,temp0y,temp1x,temp1y,temp2x,temp2y,temp3x,temp3y;
    /**
     * Per-axis flags for setXPath and setYPath, cleared again at the end of every adjustPoint.
     */
    Boolean isupdatedx=false;
    Boolean isupdatedy=false;
    /**
     * -1 while no corner is grabbed; otherwise the ID, which is also the list index, of the
     * dragged corner.
     */
    private int activeBallID = 0;
    private Boolean mMovePolygon = false;
    /**
     * In editable mode, the position of the previous down or move event, so that each move yields
     * an increment rather than a total offset.
     */
    private int touchDownX = -1;
    private int touchDownY = -1;

    /**
     * In non-editable mode, where the last touch went down; processTouchInside reads it.
     */
    private int lastTouchDownX = -1;
    private int lastTouchDownY = -1;

    /**
     * Both flags change only in clearFillColor, and nothing in this class sets them back.
     */
    private boolean mClearFill = false;
    private boolean mIsEditable = true;

    public DrawView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public DrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DrawView(Context context) {
        super(context);
        init(context);
    }


    private void init(Context context) {
        setFocusable(true);
        mContext = context;

        if (colorballs.size() == 0) {

            // The default rectangle spans 160,120 to 360,270 dp, which at 320 dpi is 320,240 to
            // 720,540 px. Corners are added clockwise from top-left with IDs equal to their index,
            // and adjustPoint's corner pairings depend on that order.
            int startX= CoreUtils.sharedInstace(context).dpToPx(160);
            int startY= CoreUtils.sharedInstace(context).dpToPx(120);
            int endX= CoreUtils.sharedInstace(context).dpToPx(360);
            int endY= CoreUtils.sharedInstace(context).dpToPx(270);
            Log.d(Constant.DEBUG_TAG, "StartingD: "+startX+", "+startY+", "+endX+", "+endY);
            colorballs.add(new ColorBall(context, 0,  R.drawable.reddot, new Point(startX, startY)));
            colorballs.add(new ColorBall(context, 1, R.drawable.reddot, new Point(endX, startY)));
            colorballs.add(new ColorBall(context, 2, R.drawable.reddot, new Point(endX, endY)));
            colorballs.add(new ColorBall(context, 3, R.drawable.reddot, new Point(startX, endY)));

            mRectPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
            mRectPaint.setAntiAlias(true);
            mRectPaint.setFilterBitmap(false);
            mRectPaint.setDither(true);
            // ARGB with alpha 0x44, so the fill stays largely see-through over the content behind
            // it.
            mRectPaint.setColor(Color.parseColor("#44F0954C"));
            mRectPaint.setStyle(Paint.Style.FILL);

            mRectPaintOutline = new Paint(Paint.FILTER_BITMAP_FLAG);
            mRectPaintOutline.setAntiAlias(true);
            mRectPaint.setFilterBitmap(false);
            mRectPaintOutline.setDither(true);
            mRectPaintOutline.setColor(Color.parseColor("#D20000"));
            mRectPaintOutline.setStyle(Paint.Style.STROKE);
            mRectPaintOutline.setStrokeWidth(5);
            float[] intervals = new float[]{0.0f, 0.0f, 0.0f, 0.0f};
            PathEffect effects = new DashPathEffect(intervals, 0);
            mRectPaintOutline.setPathEffect(effects);


            setDrawingCacheEnabled(true);

        }
    }

    public ArrayList<ColorBall> getColorballs() {
        return colorballs;
    }

    /**
     * Ends editing: the fill is no longer drawn, handles are hidden, and touches go to inside-tap
     * reporting instead of dragging.
     */
    public void clearFillColor() {
        mClearFill = true;
        mIsEditable = false;
        invalidate();
    }

    /**
     * Second pointers are refused, so only single-finger gestures act. Editable views grab or move
     * corners; non-editable views only report taps.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {


        int X = (int)event.getX();
        int Y = (int)event.getY();

        int eventaction = event.getAction();


        switch (eventaction & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_POINTER_UP:
                return false;

            case MotionEvent.ACTION_UP:
                    if (!mIsEditable) {
                        // The up event is consumed only when a listener exists and the lift point
                        // lies inside the shape.
                        if (mCallback != null && isInsidePolygon(X, Y)) {

                            mCallback.onTouchInside1(new Point(X, Y), colorballs);
                            return true;
                        }

                        invalidate();
                    }
                    break;

            case MotionEvent.ACTION_DOWN:
                // Each handle is hit-tested as a box the size of its bitmap, centred on the
                // corner. The first match in list order wins, so where handles overlap the lower
                // index takes the touch.
                if (mIsEditable) {

                    touchDownX = X;
                    touchDownY = Y;

                    Log.d(Constant.DEBUG_TAG, "TouchDown: " + X + ", " + Y);
                    activeBallID = -1;
                    mMovePolygon = false;


                    for (ColorBall ball : colorballs) {

                        int ballX = ball.getX();
                        int ballY = ball.getY();
                        double halfWidth = ball.getWidthOfBall() / 2;
                        double halfHeight = ball.getHeightOfBall() / 2;


                        boolean hit = X > (ballX - halfWidth) && X < (ballX + halfWidth) && Y > (ballY - halfHeight) && Y < (ballY + halfHeight);
                        if (hit) {
                            activeBallID = ball.getID();
                            return true;
                        }
                    }

                    // A touch on no handle but inside the shape starts a whole-shape drag; a touch
                    // outside returns false, so the gesture is not claimed.
                    if (activeBallID == -1 && isInsidePolygon(X, Y)) {
                        mMovePolygon = true;
                        return true;
                    }
                    return false;
                } else {
                    // The down event is not consumed in this mode, so the view may get no further
                    // events for this gesture; the stored point lets processTouchInside handle the
                    // tap.
                    lastTouchDownX = X;
                    lastTouchDownY = Y;
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                return false;

            case MotionEvent.ACTION_MOVE:

                if (mIsEditable) {

                    // touchDownX/Y advance on every move, so diffs are per event: a move from
                    // (100,100) to (105,98) adds (5,-2) to every corner.
                    int diffX = X - touchDownX;
                    int diffY = Y - touchDownY;

                    touchDownX = X;
                    touchDownY = Y;

                    // Rules out -1 and any ID beyond the end of the list.
                    if (activeBallID > -1 && activeBallID < colorballs.size()) {
                        // Moves of 1 px or less from the corner's position are ignored to avoid
                        // redrawing on jitter.
                        if (Math.abs(X - colorballs.get(activeBallID).getX()) > 1 || Math.abs(Y - colorballs.get(activeBallID).getY()) > 1) {

                            // The corner centre jumps to the finger itself rather than moving by
                            // the delta, so the offset where the handle was grabbed is dropped.
                            colorballs.get(activeBallID).setX(X);
                            colorballs.get(activeBallID).setY(Y);

                            // Enable anti aliasing when dragging the border
                            mRectPaint.setAntiAlias(true);
                            invalidate();
                        }

                        return true;
                    } else if (mMovePolygon) {
                        Log.d(Constant.DEBUG_TAG, "Move polygon: diffX: " + diffX + ", diffY: " + diffY);
                        for (int i = 0; i < colorballs.size(); i++) {

                            colorballs.get(i).setX(colorballs.get(i).getX() + diffX);
                            colorballs.get(i).setY(colorballs.get(i).getY() + diffY);

                            mRectPaint.setAntiAlias(true);
                        }

                        invalidate();
                        return true;
                    }
                }

                break;
        }

        return false;
    }


    /**
     * Tests the point stored at the last non-editable down against the current shape and reports
     * it to the listener if it is inside; does nothing while editable.
     */
    public void processTouchInside(float X, float Y) {
        if (!mIsEditable) {
            if (mCallback != null && isInsidePolygon(lastTouchDownX, lastTouchDownY)) {

                mCallback.onTouchInside1(new Point(lastTouchDownX, lastTouchDownY), colorballs);
            }

            invalidate();
        }
    }

    /**
     * Rebuilds the polygon from the four corners in list order on every call, so the test always
     * uses current positions.
     */
    private boolean isInsidePolygon(float X, float Y) {
        Polygon polygon = Polygon.Builder().addVertex(new com.nornelin.glassgallery.model.Point(colorballs.get(0).getX(), colorballs.get(0).getY()))
                .addVertex(new com.nornelin.glassgallery.model.Point(colorballs.get(1).getX(), colorballs.get(1).getY()))
                .addVertex(new com.nornelin.glassgallery.model.Point(colorballs.get(2).getX(), colorballs.get(2).getY()))
                .addVertex(new com.nornelin.glassgallery.model.Point(colorballs.get(3).getX(), colorballs.get(3).getY()))
                .build();
        return polygon.contains(new com.nornelin.glassgallery.model.Point(X, Y));
    }
   int countPoint=0;
    @Override
    protected void onDraw(Canvas canvas) {
   countPoint +=1;
        Log.d(Constant.DEBUG_TAG,"Drawing canvas");


        Log.d(Constant.DEBUG_TAG,"Points are ("+colorballs.get(0).getX()+", "+colorballs.get(0).getY()+", "+
                colorballs.get(2).getX()+", "+colorballs.get(2).getY()+")");

        Log.d(Constant.DEBUG_TAG,"Points are ("+colorballs.get(0).getX()+", "+colorballs.get(0).getY()+", "+
                colorballs.get(1).getX()+", "+colorballs.get(1).getY()+", "+
                colorballs.get(2).getX()+", "+colorballs.get(2).getY()+", "+
                colorballs.get(2).getX()+", "+colorballs.get(2).getY()+")");

        // A zero x in corner 0's snapshot counts as no snapshot, so the first draw copies the
        // current positions. A corner 0 that sits at x 0 also triggers this copy.
        if(temp0x==0) {
            temp0x =  colorballs.get(0).getX(); temp0y=  colorballs.get(0).getY();
            temp1x =  colorballs.get(1).getX(); temp1y=  colorballs.get(1).getY();
            temp2x =  colorballs.get(2).getX(); temp2y=  colorballs.get(2).getY();
            temp3x =  colorballs.get(3).getX(); temp3y=  colorballs.get(3).getY();
        }

        // During a whole-shape drag all corners move together, so the snapshot is only refreshed;
        // otherwise adjustPoint carries a single corner's move to its neighbours. mMovePolygon
        // stays true after the drag until the next editable down.
        if(!mMovePolygon) { adjustPoint(); }
       else{
            temp0x =  colorballs.get(0).getX(); temp0y=  colorballs.get(0).getY();
            temp1x =  colorballs.get(1).getX(); temp1y=  colorballs.get(1).getY();
            temp2x =  colorballs.get(2).getX(); temp2y=  colorballs.get(2).getY();
            temp3x =  colorballs.get(3).getX(); temp3y=  colorballs.get(3).getY();
        }

        // The path runs through the corners in list order and closes back to corner 0, so the
        // corners must be ordered around the outline or the edges cross.
        Path addPath = new Path();
        for (int i = 0; i < this.colorballs.size(); i++) {
            ColorBall ball = colorballs.get(i);

            if (i == 0) {
                addPath.moveTo(ball.getX(), ball.getY());
            }
            else if (i < this.colorballs.size()) {
                addPath.lineTo(ball.getX(), ball.getY());
                if (i == this.colorballs.size() - 1) {
                    addPath.lineTo(colorballs.get(0).getX(), colorballs.get(0).getY());
                }
            }



        }
        // The fill is skipped after clearFillColor, the outline is drawn in every state, and
        // handles are drawn only while editable, each bitmap centred on its corner.
        if (!mClearFill)
            canvas.drawPath(addPath, mRectPaint);

        canvas.drawPath(addPath, mRectPaintOutline);

        if (mIsEditable) {
            for (ColorBall ball : this.colorballs) {
                Bitmap icon = ball.getBitmap();
                canvas.drawBitmap(icon,ball.getX() - (ball.getWidthOfBall() / 2),
                        ball.getY() - (ball.getHeightOfBall() / 2), new Paint());
            }
        }
    }


    // Moves the corner that shares an edge with a dragged corner so the edges stay aligned
    public void adjustPoint(){

        // setXPath and setYPath copy the moved corner's coordinate to its partner in the snapshot,
        // and then every corner is reset from the snapshot. Example: dragging corner 0 from
        // (320,240) to (300,230) sets corner 3's x to 300 and corner 1's y to 230, and corner 2
        // stays where it was.
        setXPath();
        setYPath();

        colorballs.get(0).setX(temp0x); colorballs.get(0).setY(temp0y);
        colorballs.get(1).setX(temp1x); colorballs.get(1).setY(temp1y);
        colorballs.get(2).setX(temp2x); colorballs.get(2).setY(temp2y);
        colorballs.get(3).setX(temp3x); colorballs.get(3).setY(temp3y);

        // Clearing the flags lets the next draw check both axes again.
        isupdatedy=false;isupdatedx=false;countPoint=0;
    }


    /**
     * Scans x in the order 0, 3, 1, 2. At the first corner that differs from the snapshot, it
     * copies that x to the corner sharing its vertical edge (0 with 3, 1 with 2). Only one change
     * is handled per call, which matches a single dragged corner.
     */
    public Boolean setXPath(){

            if (!isupdatedx) {

                    if (colorballs.get(0).getX() != temp0x) {
                        temp3x = colorballs.get(0).getX();
                        temp0x = colorballs.get(0).getX();
                        return true;
                    } else if (colorballs.get(3).getX() != temp3x) {
                        temp0x = colorballs.get(3).getX();
                        temp3x = colorballs.get(3).getX();
                        return true;
                    } else if (colorballs.get(1).getX() != temp1x) {
                        temp2x = colorballs.get(1).getX();
                        temp1x = colorballs.get(1).getX();
                        return true;
                    } else if (colorballs.get(2).getX() != temp2x) {
                        temp1x = colorballs.get(2).getX();
                        temp2x = colorballs.get(2).getX();
                        return true;
                    }
                    isupdatedx = true;
            }
        return false;
    }

    /**
     * Does the same for y in the order 0, 3, 1, 2, pairing corners along horizontal edges: 0 with
     * 1, and 3 with 2.
     */
    public Boolean setYPath(){

        if (!isupdatedy) {

            isupdatedy=true;

            if (colorballs.get(0).getY()!= temp0y) {
                temp1y = colorballs.get(0).getY();
                temp0y = colorballs.get(0).getY();
                return true;
            } else if (colorballs.get(3).getY() != temp3y) {
                temp2y = colorballs.get(3).getY();
                temp3y = colorballs.get(3).getY();
                return true;
            } else if (colorballs.get(1).getY() != temp1y) {
                temp0y = colorballs.get(1).getY();
                temp1y = colorballs.get(1).getY();
            }

            else if (colorballs.get(2).getY() != temp2y) {
                temp3y = colorballs.get(2).getY();
                temp2y = colorballs.get(2).getY();
                return true;
            }

        }

        return false;
    }

    
    /**
     * Holds a single listener; a later call replaces it, and null stops reporting.
     */
    public void setOnUpCallback(OnUpCallback callback) {
        mCallback = callback;
    }

    /**
     * The view reports inside taps through onTouchInside1, passing the tap point and the live
     * corner list, so a listener sees, and can change, the corners the view draws.
     */
    public interface OnUpCallback {
        void onTouchInside(Point point, ArrayList<ColorBall> colorBalls);
        void onTouchInside1(Point point, ArrayList<ColorBall> colorBalls);
    }
}
