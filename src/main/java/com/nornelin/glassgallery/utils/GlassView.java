/*
 * Draws colour fills of image regions, plus optional light and reflection overlays, on top of the
 * image shown beneath it. applyGlassEffect clips the source image to the DrawView outline, layers
 * every earlier fill over it, and flood-fills from the touched point. It then appends the masked
 * bitmap and the filled-pixel bitmap to two paired lists. onDraw stacks the masked bitmaps in
 * order, then adds lights through drawLights, then a reflection masked by saved images.
 * removeGlassEffect undoes the last fill by popping both lists, and maskEditingCompleted records a
 * fill count that countListMaskedBitmaps compares against.
 */
package com.nornelin.glassgallery.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Toast;

import com.nornelin.glassgallery.R;
import com.nornelin.glassgallery.model.GlassModel;
import com.nornelin.glassgallery.model.ImageModel;

import java.util.ArrayList;
import java.util.List;

/**
 * GlassView
 * This class serves to display the Glass effect over the underlying image
 */
public class GlassView extends View {

	private Context mContext;
	private Activity mActivity;
	private Paint mMaskPaint, mPaintBase, mPaintClear, mPaintLights, mPaintReflection;
	private DrawView mMainMaskView;
	private List<EliminateView> mListSubtractViews;
	private Bitmap mReflectionBitmap, mImgLightTop, mImgLightCorner;
	private List<Path> mListMaskPaths = new ArrayList<>();
	/**
	 * Paired lists: applyGlassEffect appends one entry to each, and removeGlassEffect pops one
	 * from each, so equal indices belong to the same fill.
	 */
	private List<Bitmap> mListMaskedBitmaps, mListChangedBitmaps = new ArrayList<>();
	/**
	 * Each of these uses -1 for unset: no light chosen, or no fill count recorded by
	 * maskEditingCompleted.
	 */
	private int mSelectedLightIndex = -1, mSelectedLightNumberOfSources = -1, mSelectedLightSize = -1, mMultipleMasksIndex = -1;

	public GlassView(Context context) {
		super(context);
		init(context);
	}

	public GlassView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public GlassView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	private void init(Context context) {
		setFocusable(false);
		mContext = context;

		// The cast requires the view to be created with an Activity context, or construction
		// throws ClassCastException.
		mActivity = (Activity) mContext;

		mMaskPaint = new Paint();
		mMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

		mPaintBase=new Paint();
		mPaintBase.setColor(Color.parseColor("#00000000"));
		mPaintBase.setStyle(Paint.Style.FILL);

		mPaintClear=new Paint();
		mPaintClear.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		mPaintClear.setStyle(Paint.Style.FILL);

		mPaintLights = new Paint();
		mPaintLights.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.OVERLAY));

		mPaintReflection = new Paint();
		// Alpha 0x88 is 136 of 255, about 53 percent opacity for the reflection.
		mPaintReflection.setAlpha(0x88);
		mPaintReflection.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

		// A software layer makes the transfer modes set on the paints above apply in software
		// rather than through hardware acceleration.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		mListMaskedBitmaps = new ArrayList<>();
		setDrawingCacheEnabled(true);
	}

	/**
	 * clearGlassView method
	 * This method rests/clears any view/Bitmap being shown by GlassView
	 */
	public void clearGlassView() {

		for (Bitmap imgBitmap : mListMaskedBitmaps) {
			imgBitmap.recycle();
		}

		for (Bitmap imgBitmap : mListChangedBitmaps) {
			imgBitmap.recycle();
		}

		mListMaskedBitmaps.clear();
		mListChangedBitmaps.clear();
		// After this call both lists are null; onDraw checks for that before drawing.
		mListMaskedBitmaps = null;
		mListChangedBitmaps = null;

		setDrawingCacheEnabled(false);
		System.gc();
	}

	/**
	 * applyGlassEffect method
	 * This method actually applys the glass effect to the currently displayed view/image
	 *
	 * @param mainMaskView mask with add points
	 * @param listSubtractViews mask with subtract points
	 * @param srcBitmap source image
	 * @param touch point touched in the image region
	 */
	public void applyGlassEffect(final GlassModel glassModel, DrawView mainMaskView,
	                             List<EliminateView> listSubtractViews, Bitmap srcBitmap, Point touch) {

		System.gc();

		try {
			// ARGB_4444 uses 2 bytes per pixel instead of 4, so a 2000 by 1500 image needs 6 MB
			// rather than 12 MB.
			Bitmap maskedBitmap = Bitmap.createBitmap(srcBitmap.getWidth(), srcBitmap.getHeight(), Bitmap.Config.ARGB_4444);
			Canvas maskCanvas = new Canvas(maskedBitmap);
			Paint dstPaint = new Paint();
			dstPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

		/* Draw add mask */
			Path addPath = makePathAdd(mainMaskView);
			// The path drawn with an opaque default paint becomes the alpha that the SRC_IN draw
			// below keeps, so source pixels survive only inside the outline.
			maskCanvas.drawPath(addPath, new Paint());

		/* Draw source image */
			if (mListMaskedBitmaps.size() ==  0) {
				maskCanvas.drawBitmap(srcBitmap, 0, 0, dstPaint);
			} else {
				Bitmap srcMaskedBitmap = Bitmap.createBitmap(srcBitmap.getWidth(), srcBitmap.getHeight(), Bitmap.Config.ARGB_4444);
				Canvas srcMaskedCanvas = new Canvas(srcMaskedBitmap);
				srcMaskedCanvas.drawBitmap(srcBitmap, 0, 0, new Paint());

				for (Bitmap bmpMask : mListMaskedBitmaps) {
					srcMaskedCanvas.drawBitmap(bmpMask, 0, 0, new Paint());
				}

				maskCanvas.drawBitmap(srcMaskedBitmap, 0, 0, dstPaint);
			}

		/* Filling color inside material */
			Bitmap maskedBmp = maskedBitmap.copy(Bitmap.Config.ARGB_4444, true);
			// The seed colour is the pixel under the touch; a touch outside the bitmap makes
			// getPixel throw IllegalArgumentException, which the generic catch below handles.
			QueueLinearFloodFiller filler = new QueueLinearFloodFiller(maskedBmp, maskedBmp.getPixel(touch.x,
					touch.y), Color.parseColor(glassModel.getColorCode()));
			filler.setTolerance(20);
			filler.floodFill(touch.x, touch.y);
			Bitmap changedBitmap = filler.getPixelsChangedBitmap();
			// Both adds come after every allocation, so a failure before them leaves the two lists
			// unchanged and still paired.
			mListChangedBitmaps.add(changedBitmap);
			mListMaskedBitmaps.add(maskedBmp);
			mPaintBase.setColor(Color.parseColor(glassModel.getColorCode()));

		/* Update glass view with the color changes*/
			invalidate();

		} catch (OutOfMemoryError e) {
			e.printStackTrace();

			if(mActivity != null) {
				// The toast is posted through runOnUiThread, so it is shown on the UI thread even
				// when this method runs on another thread.
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(mContext, "Cache memory exceeded. Please reduce fill area and retry.", Toast.LENGTH_SHORT).show();
					}
				});

			}

			System.gc();
		} catch (Exception e){
			e.printStackTrace();
		}
	}

	public void maskEditingCompleted() {
		// Only the first completion records the count; later calls keep it. For example,
		// completing after 3 fills records 3.
		if(mListMaskedBitmaps.size() > 0 && mMultipleMasksIndex == -1) {
			mMultipleMasksIndex = mListMaskedBitmaps.size();
		}

		invalidate();
	}

	public int countListMaskedBitmaps() {
		// Returns 0 when there are no fills, 1 when the fill count equals the recorded count, 2
		// when fills exist beyond it, and -1 otherwise. With a recorded 3, four fills give 2 and
		// three give 1; with none recorded (-1) and two fills, every test fails and the result is
		// -1.
		return mListMaskedBitmaps.size() > mMultipleMasksIndex && mMultipleMasksIndex != -1 ? 2 :
				mListMaskedBitmaps.size() > 0 && mListMaskedBitmaps.size() == mMultipleMasksIndex ? 1 :
						mListMaskedBitmaps.size() == 0 ? 0 :
								-1;
	}

	public List<Bitmap> getListMaskedBitmaps() {
		return mListMaskedBitmaps;
	}

	/**
	 * Builds a closed path through the handles in list order, adding a line from the last handle
	 * back to the first; an empty list gives an empty path.
	 */
	private Path makePathAdd(DrawView view) {
		Path addPath = new Path();

		for (int i=0; i < view.getColorballs().size(); i++) {
			ColorBall colorBall = view.getColorballs().get(i);
			if(i == 0){ //If this is the first color ball then moveTo
				addPath.moveTo(colorBall.getX(), colorBall.getY());
			}
			else if(i< view.getColorballs().size()){
				addPath.lineTo(colorBall.getX(), colorBall.getY());
				if(i == view.getColorballs().size()-1){
					addPath.lineTo(view.getColorballs().get(0).getX(),
							view.getColorballs().get(0).getY());
				}
			}
		}

		return addPath;
	}

	private Path makePathClear(EliminateView view) {
		Path clearPath = new Path();

		for (int i=0; i< view.getColorballs().size(); i++) {
			ColorBall ball = view.getColorballs().get(i);

			if(i == 0) { //If this is the first color ball then moveTo
				clearPath.moveTo(ball.getX(), ball.getY());
			}
			else if(i< view.getColorballs().size()){
				clearPath.lineTo(ball.getX(), ball.getY());
				if(i == view.getColorballs().size()-1){
					clearPath.lineTo(view.getColorballs().get(0).getX(),
							view.getColorballs().get(0).getY());
				}
			}
		}

		return clearPath;
	}

	/**
	 * removeGlassEffect method
	 * This method perform the undo operation upon being called
	 */
	public void removeGlassEffect() {
		if (mListMaskedBitmaps != null && mListMaskedBitmaps.size() > 0) {
			mListMaskedBitmaps.remove(mListMaskedBitmaps.size() - 1);
		}

		if (mListChangedBitmaps != null && mListChangedBitmaps.size() > 0) {
			mListChangedBitmaps.remove(mListChangedBitmaps.size() - 1);
		}

		// When undo drops below the recorded count, the record is cleared so the next
		// maskEditingCompleted stores a new one. For example, recorded 3 with fills undone to 2
		// gives -1.
		if(mListMaskedBitmaps.size() < mMultipleMasksIndex) {
			mMultipleMasksIndex = -1;
		}

		System.gc();
		invalidate();
	}

	/**
	 * applyLightEffect method
	 * This method adds light to the image being shown to the user
	 *
	 * @param selectedLightIndex index selected from the adapter
	 */
	public void applyLightEffect(int selectedLightIndex, int selectedLightNumberofSources, int selectedLightSize) {
		mSelectedLightIndex = selectedLightIndex;
		// A -1 from the caller becomes one light source and size 0, the small bitmaps.
		mSelectedLightNumberOfSources = selectedLightNumberofSources == -1 ? 1 : selectedLightNumberofSources;
		mSelectedLightSize = selectedLightSize == -1 ? 0 : selectedLightSize;
		invalidate();
	}

	/**
	 * removeLightEffect method
	 * This method removes the light previously added to the iamge
	 */
	public void removeLightEffect() {
		mSelectedLightIndex = -1;
		invalidate();
	}

	/**
	 * removeReflectionEffect method
	 * This method removes the reflection previously added to the iamge
	 */
	public void removeReflectionEffect() {
		mReflectionBitmap = null;
		invalidate();
	}

	/**
	 * applyReflectionEffect method
	 * This method will add the reflection option provided
	 *
	 * @param imageModel reflection image unique key
	 */
	public void applyReflectionEffect(final ImageModel imageModel) {
		mReflectionBitmap = BitmapFactory.decodeResource(mContext.getResources(), mContext.getResources().getIdentifier(
				imageModel.getUrl(), "drawable", mContext.getPackageName()));

		invalidate();
	}

	/**
	 * drawLights method
	 * This method will add the decided lights to the canvas
	 *
	 * @param canvas
	 */
	public void drawLights(Canvas canvas) {
		if(mSelectedLightIndex != -1) {

			// The light bitmaps are decoded again on every draw; a size outside 0 to 2 keeps
			// whatever was decoded before.
			switch (mSelectedLightSize) {
				case 0:
					mImgLightTop = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.img_reflection_light_top_sm);
					mImgLightCorner = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.img_reflection_light_corner_sm);
					break;

				case 1:
					mImgLightTop = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.img_reflection_light_top_md);
					mImgLightCorner = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.img_reflection_light_corner_md);
					break;

				case 2:
					mImgLightTop = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.img_reflection_light_top_lg);
					mImgLightCorner = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.img_reflection_light_corner_lg);
					break;
			}

			Matrix rotateMatrix = new Matrix();
			int layoutWidth = canvas.getWidth();
			int layoutHeight = canvas.getHeight();

			// Positions 0 to 7 go clockwise from the top-left corner.
			switch (mSelectedLightIndex) {

				case 0: /* Top Left */
					canvas.drawBitmap(mImgLightCorner, 0, 0, mPaintLights);
					break;

				case 1: /* Top Middle */
					for (int i = 1; i <= mSelectedLightNumberOfSources; i++) {
						// Sources are spaced evenly across the width. With 3 sources and a width
						// of 1080 the centres fall at 270, 540 and 810, and each bitmap is shifted
						// left by half its width.
						canvas.drawBitmap(mImgLightTop, (i * layoutWidth) / (mSelectedLightNumberOfSources + 1)
										- mImgLightTop.getWidth() / 2,
								0, mPaintLights);
					}
					break;

				case 2: /* Top Right */
					rotateMatrix.reset();
					// Each matrix moves the bitmap's centre to the origin, rotates it about that
					// centre, then moves the centre to its target. Here the target lies half a
					// bitmap in from the right edge and the top.
					rotateMatrix.postTranslate(-mImgLightCorner.getWidth() / 2, -mImgLightCorner.getHeight() / 2);
					rotateMatrix.postRotate(90);
					rotateMatrix.postTranslate(layoutWidth - mImgLightCorner.getWidth() / 2, mImgLightCorner.getHeight()
							/ 2);
					canvas.drawBitmap(mImgLightCorner, rotateMatrix, mPaintLights);
					break;

				case 3: /* Right */
					for(int i = 1; i <= mSelectedLightNumberOfSources; i++) {
						Matrix shapeMatrix = new Matrix();
						shapeMatrix.reset();
						shapeMatrix.postTranslate(-mImgLightTop.getWidth() / 2, -mImgLightTop.getHeight() / 2);
						shapeMatrix.postRotate(90);
						// After a 90-degree turn the bitmap's height runs across, so its centre
						// sits half that height in from the right edge, spaced down the height as
						// the top sources are across.
						shapeMatrix.postTranslate(layoutWidth - mImgLightTop.getHeight() / 2, (i * layoutHeight) /
								(mSelectedLightNumberOfSources + 1));
						canvas.drawBitmap(mImgLightTop, shapeMatrix, mPaintLights);
					}
					break;

				case 4: /* Bottom Right */
					rotateMatrix.reset();
					rotateMatrix.postTranslate(-mImgLightCorner.getWidth() / 2, -mImgLightCorner.getHeight() / 2);
					rotateMatrix.postRotate(180);
					rotateMatrix.postTranslate(layoutWidth - mImgLightCorner.getWidth() / 2, layoutHeight -
							mImgLightCorner.getHeight() / 2);
					canvas.drawBitmap(mImgLightCorner, rotateMatrix, mPaintLights);
					break;

				case 5: /* Bottom Middle */
					for(int i = 1; i <= mSelectedLightNumberOfSources; i++) {
						Matrix shapeMatrix = new Matrix();
						shapeMatrix.reset();
						shapeMatrix.postTranslate(-mImgLightTop.getWidth()/2, -mImgLightTop.getHeight()/2);
						shapeMatrix.postRotate(180);
						shapeMatrix.postTranslate((i * layoutWidth) / (mSelectedLightNumberOfSources + 1),
								layoutHeight - mImgLightTop.getHeight() / 2);
						canvas.drawBitmap(mImgLightTop, shapeMatrix, mPaintLights);
					}
					break;

				case 6: /* Bottom Left */
					rotateMatrix.reset();
					rotateMatrix.postTranslate(-mImgLightCorner.getWidth() / 2, -mImgLightCorner.getHeight() / 2);
					rotateMatrix.postRotate(-90);
					rotateMatrix.postTranslate(mImgLightCorner.getWidth() / 2, layoutHeight -
							mImgLightCorner.getHeight() / 2);
					canvas.drawBitmap(mImgLightCorner, rotateMatrix, mPaintLights);
					break;

				case 7: /* Left */
					for (int i = 1; i <= mSelectedLightNumberOfSources; i++) {
						Matrix shapeMatrix = new Matrix();
						shapeMatrix.reset();
						shapeMatrix.postTranslate(-mImgLightTop.getWidth() / 2, -mImgLightTop.getHeight() / 2);
						shapeMatrix.postRotate(-90);
						shapeMatrix.postTranslate(mImgLightTop.getHeight() / 2, (i * layoutHeight) /
								(mSelectedLightNumberOfSources + 1));
						canvas.drawBitmap(mImgLightTop, shapeMatrix, mPaintLights);
					}
					break;
			}
		}
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		super.onDraw(canvas);

		/* Draw masked image after Glass effect is applied */
		if(mListMaskedBitmaps != null) {
			for (Bitmap bmpMask : mListMaskedBitmaps) {
				canvas.drawBitmap(bmpMask, 0, 0, new Paint());
			}
		}

		/* Draw Lights if any */
		drawLights(canvas);

		/* Draw Reflection if any */
		if(mReflectionBitmap != null) {
			// The reflection is rescaled to the canvas size on every draw, without filtering.
			Bitmap scaledBitmap = Bitmap.createScaledBitmap(mReflectionBitmap, canvas.getWidth(), canvas.getHeight(), false);
			Bitmap reflectionBitmap = Bitmap.createBitmap(scaledBitmap.getWidth(), scaledBitmap.getHeight(),
					Bitmap.Config.ARGB_4444);

			Canvas destCanvas = new Canvas(reflectionBitmap);

			String finalImageSaveMaskStr;

		/* Draw the saved reflection mask once per changed bitmap */
			if(mListChangedBitmaps != null) {
				// The image file at Constant.ReflactionImage is decoded and drawn once per entry
				// in the changed-bitmap list.
				for (Bitmap bitmap : mListChangedBitmaps) {
					finalImageSaveMaskStr = Constant.ReflactionImage;

					Bitmap preFinalMaskUIImg = BitmapFactory.decodeFile(finalImageSaveMaskStr);
					destCanvas.drawBitmap(preFinalMaskUIImg, 0, 0, new Paint());
				}
			}

			// SRC_IN keeps the reflection only where the mask images left pixels, at the paint's
			// reduced alpha; with no changed bitmaps the layer stays empty and no reflection
			// shows.
			destCanvas.drawBitmap(scaledBitmap, 0, 0, mPaintReflection);
			canvas.drawBitmap(reflectionBitmap, 0, 0, new Paint());
		}
	}
}
