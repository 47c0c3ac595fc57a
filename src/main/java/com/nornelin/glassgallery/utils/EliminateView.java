/*
 * Shows a four-cornered outline with a draggable round handle at each corner over the view, and
 * lets the user reshape or move it by touch. The constructors call init, which places the four
 * handles as a rectangle in dp units and creates the outline paint. onTouchEvent reads and writes
 * the shared handle list and the touch state: a down either grabs the nearest handle or, if none
 * is hit, starts moving the whole shape when the touch is inside it. A move then drags that handle
 * or shifts every handle, and an up inside the shape is reported to the callback. onDraw draws the
 * edges in list order and each handle bitmap centred on its point.
 */
package com.nornelin.glassgallery.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.nornelin.glassgallery.R;
import com.nornelin.glassgallery.model.Polygon;

import java.util.ArrayList;

public class EliminateView extends View {

	/**
	 * Handles in list order: top-left, top-right, bottom-right, bottom-left at start. This order
	 * defines the edges in onDraw and the shape in isInsidePolygon, and each ball's ID equals its
	 * index, which onTouchEvent relies on when it indexes the list by activeBallID.
	 */
	private ArrayList<ColorBall> colorballs = new ArrayList<ColorBall>(); 
	/**
	 * Index of the handle being dragged, or -1 when none is grabbed; chosen afresh on each
	 * ACTION_DOWN.
	 */
	private int activeBallID = 0;
	private Paint			    		mRectPaint;
	private DrawView.OnUpCallback 		mCallback;
	private Context mContext;
	private Boolean mMovePolygon = false;
	/**
	 * Reference finger position for moving the whole shape; each move updates it, so every offset
	 * is measured from the previous event.
	 */
	private int touchDownX = -1, touchDownY = -1;

	public EliminateView(Context context) {
		super(context);
		init(context);
	}

	public static interface OnUpCallback {
		void onTouchInside(Point touch, ArrayList<ColorBall> colorBalls);
	}

	public EliminateView(Context context, AttributeSet attrs) {
		super(context, attrs);

		init(context);
	}

	public EliminateView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		init(context);
	}

	private void init(Context context) {
		mCallback = null;
		setFocusable(true);

		mContext = context;

		// The outline paint is only created in this branch, so onDraw depends on it having run.
		if(colorballs.size() == 0){

			// The start rectangle spans 200 to 320 dp across and 180 to 260 dp down; at a density
			// of 2 that is 400,360 to 640,520 px.
			int startX = CoreUtils.sharedInstace(mContext).dpToPx(200), 
					startY = CoreUtils.sharedInstace(mContext).dpToPx(180), 
					endX = CoreUtils.sharedInstace(mContext).dpToPx(320), 
					endY = CoreUtils.sharedInstace(mContext).dpToPx(260);

			Log.d("SGGlassDebug", "Starting: " + startX+", " + startY + ", " + endX + ", " +
					endY);

			colorballs.add(new ColorBall(context, 0, R.drawable.red_circle, new Point(startX, startY)));

			colorballs.add(new ColorBall(context,1, R.drawable.red_circle, new Point(endX, startY)));

			colorballs.add(new ColorBall(context,2, R.drawable.red_circle, new Point(endX, endY)));

			colorballs.add(new ColorBall(context,3, R.drawable.red_circle, new Point(startX, endY)));

			mRectPaint = new Paint();
			mRectPaint.setAntiAlias(true);
			mRectPaint.setDither(true);
			mRectPaint.setColor(Color.parseColor("#DB0027"));
			mRectPaint.setStyle(Paint.Style.STROKE);
			mRectPaint.setStrokeWidth(5);
			setDrawingCacheEnabled(true);
		}
	}
	
	public ArrayList<ColorBall> getColorballs(){
		return this.colorballs;
	} 

	@Override
	public boolean onTouchEvent(MotionEvent event){
		int X = (int)event.getX();
		int Y = (int)event.getY();

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:

			this.touchDownX = X;
			this.touchDownY = Y;
			
			Log.d("SGGlassDebug", "TouchDown: " + X + ", " + Y);
			
			// Resetting both per gesture keeps a move after a missed touch from dragging an
			// earlier handle or the shape.
			activeBallID = -1;
			mMovePolygon = false;

			for (ColorBall ball : colorballs) {
				// Hit test uses the ball's position as the centre, where onDraw draws it, and
				// accepts touches within the ball width plus 10 dp of it.
				int centerX = ball.getX();
				int centerY = ball.getY();
				double distance = Math.sqrt( (((centerX-X)*(centerX-X)) + (centerY-Y)*(centerY-Y)));
				// The break takes the first handle in list order when hit areas overlap.
				if(distance < (ball.getWidthOfBall()+ CoreUtils.sharedInstace(mContext).dpToPx(10))){
					activeBallID = ball.getID();
					invalidate();
					break;
				}
			}
			//Check if user is trying to move polygon
			if(activeBallID == -1){
				if(isInsidePolygon(X, Y)){
					this.mMovePolygon = true;
				}
			}
			break;

		case MotionEvent.ACTION_MOVE:
			// The break inside this branch keeps a handle drag from also moving the whole shape.
			if (activeBallID >-1 && activeBallID < colorballs.size()) {
				colorballs.get(activeBallID).setX(X);
				colorballs.get(activeBallID).setY(Y);
				invalidate();
				break;
			}
			if(mMovePolygon){
				//Move polygon to a new position
				int diffX = X - this.touchDownX;
				int diffY = Y - this.touchDownY;
				
				Log.d("SGGlassDebug", "Move polygon: diffX: " + diffX + ", diffY: " + diffY);
				
				for(int i = 0; i < colorballs.size(); i++){
					// Each ball is shifted by the finger's offset, e.g. a move of 10 px right moves
					// every ball 10 px right.
					colorballs.get(i).setX(colorballs.get(i).getX() + diffX);
					colorballs.get(i).setY(colorballs.get(i).getY() + diffY);
				}
				
				// Without this reset the full offset since the down would be added again on every
				// move. For example, down at x 100, then moves to 105 and 110, shift the shape by
				// 5 and then 5, not 5 and then 10.
				this.touchDownX = X;
				this.touchDownY = Y;
				
				invalidate();
				break;
			}
			break;

		case MotionEvent.ACTION_UP:
			// The test uses the handles' current positions, and the callback receives the live
			// handle list.
			if ((mCallback != null) && (isInsidePolygon(X, Y))) {
				mCallback.onTouchInside(new Point(X, Y), colorballs);
			}
			
			invalidate();
			break;
		}

		return true;
	}

	/**
	 * Builds the shape from the first four handles in list order, so the list must hold at least
	 * four balls.
	 */
	private boolean isInsidePolygon(float x, float y){
		Polygon polygon = 
				Polygon.Builder()
				.addVertex(new com.nornelin.glassgallery.model.Point(colorballs.get(0).getX(), colorballs.get(0).getY()))
				.addVertex(new com.nornelin.glassgallery.model.Point(colorballs.get(1).getX(),colorballs.get(1).getY()))
				.addVertex(new com.nornelin.glassgallery.model.Point(colorballs.get(2).getX(),colorballs.get(2).getY()))
				.addVertex(new com.nornelin.glassgallery.model.Point(colorballs.get(3).getX(),colorballs.get(3).getY()))
				.build();

		return polygon.contains(new com.nornelin.glassgallery.model.Point(x,y));
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		Log.d("SGGlassDebug", "Drawing canvas");

		Log.d("SGGlassDebug", "Points are ("+colorballs.get(0).getX() + ", " +colorballs.get(0).getY() + ", "+colorballs.get(2).getX()+", "+colorballs.get(2).getY()+")");

		// Four edges, the last closing from handle 3 back to handle 0.
		canvas.drawLine(colorballs.get(0).getX(), colorballs.get(0).getY(), colorballs.get(1).getX(), colorballs.get(1).getY(), mRectPaint);
		canvas.drawLine(colorballs.get(1).getX(), colorballs.get(1).getY(), colorballs.get(2).getX(), colorballs.get(2).getY(), mRectPaint);
		canvas.drawLine(colorballs.get(2).getX(), colorballs.get(2).getY(), colorballs.get(3).getX(), colorballs.get(3).getY(), mRectPaint);
		canvas.drawLine(colorballs.get(3).getX(), colorballs.get(3).getY(), colorballs.get(0).getX(), colorballs.get(0).getY(), mRectPaint);

		for (ColorBall ball : colorballs) {
			// Offsetting by half the bitmap size centres it on the handle point, the same centre
			// the touch hit test uses.
			canvas.drawBitmap(ball.getBitmap(),    //Bitmap
					ball.getX()-ball.getWidthOfBall()/2, //Left
					ball.getY()-ball.getHeightOfBall()/2, //Top
					new Paint());
		}
	}

	public void setOnUpCallback(DrawView.OnUpCallback callback) {
		mCallback = callback;
	}
}
