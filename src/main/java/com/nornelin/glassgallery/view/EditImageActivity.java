/*
 * Runs the photo-editing screen. A photo arrives as a URI in the launch intent and is shown in an
 * image view. The user outlines an area and picks a glass colour, which is filled into that area,
 * the whole image or a wall, and may then add a reflection. Each glass, reflection and wall result
 * is pushed as an OpenCV Mat onto UNDO_LIST, whose bottom entry is the original photo, and undo
 * pops it and redraws the new top. A list of SelectedAreaModel entries, one per outlined area,
 * keeps a totalSteps counter that undo walks back one step at a time. Singleton helpers are set up
 * through chained setters and then started, and their callbacks push onto the same stack.
 */
package com.nornelin.glassgallery.view;

import android.Manifest;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.nornelin.glassgallery.R;
import com.nornelin.glassgallery.model.GlassModel;
import com.nornelin.glassgallery.model.ImageModel;
import com.nornelin.glassgallery.model.SelectedAreaModel;
import com.nornelin.glassgallery.open_cv.AddReflectionImage;
import com.nornelin.glassgallery.open_cv.ImageStore;
import com.nornelin.glassgallery.open_cv.StartReplacingWallColor;
import com.nornelin.glassgallery.open_cv.getMaskImageForPolygonForImage;
import com.nornelin.glassgallery.open_cv.startReplacingColorInImage;
import com.nornelin.glassgallery.utils.ColorBall;
import com.nornelin.glassgallery.utils.Constant;
import com.nornelin.glassgallery.utils.CoreUtils;
import com.nornelin.glassgallery.utils.DrawView;
import com.nornelin.glassgallery.utils.EliminateView;
import com.nornelin.glassgallery.utils.GlassView;
import com.nornelin.glassgallery.utils.ZoomableView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Stack;

import org.opencv.android.Utils;
import org.opencv.core.Mat;

/**
 * Extends AppCompatActivity, so getSupportFragmentManager is there for the help dialog and the
 * support AlertDialog builders match the app theme. All editing state lives in the instance fields
 * below and is shared by the click listeners, the area-drawing callback and the image-processing
 * callbacks.
 */
public class EditImageActivity extends AppCompatActivity {
    /**
     * Equal to the 500 ms SlideOutRight duration used for the side panel, so the delayed runnables
     * set the panel GONE only after the slide has finished.
     */
    private final int VIEW_ANIMATION_DELAY = 500;
    /**
     * Photo decoded from the intent URI in loadData. It becomes mBmpImgMain and is recycled in
     * onDestroy.
     */
    Bitmap tempBitmap = null;
    private Activity mActivity;

    private ProgressBar mProgressBar;
    private ZoomableView mZoomableView;
    private ImageView mImgMain;
    private GlassView mImgGlassView;
    private TextView mTxtRevert;
    private TextView mTxtClearAll;

    private RelativeLayout mLayoutMaskView;

    private LinearLayout mLayoutAdditionalControls;

    /**
     * Reflection image picked last in the reflection panel. The fill paths reuse it to put the
     * reflection back after they redo the glass underneath it.
     */
    private ImageModel currentModel;
    private LinearLayout mLayoutSelection;
    private ImageView mImgSelection;
    private LinearLayout mLayoutProducts;
    private ImageView mImgProducts;
    private LinearLayout mLayoutLights;
    private ImageView mImgLights;
    private LinearLayout mLayoutReflection;
    private ImageView mImgReflection;
    private DrawView mMainMaskView;

    private TextView mTxtSelection;
    private TextView mTxtProducts;
    private TextView mTxtLights;
    private TextView mTxtReflection;
    private TextView mTxtCancel;
    private TextView mTxtSave;
    private TextView mTxtWallColor;

    private LinearLayout mCancelHolder;
    private LinearLayout mSaveDoneHolder;
    private LinearLayout mUndoHolder;

    private LinearLayout mLayoutControls;
    private LinearLayout mHelpHolder;

    private ProductSelectView mProductSelectView;
    private LightsSelectView mLightsSelectView;
    private ReflectionSelectView mReflectionSelectView;

    private ProgressBar mMainProgressBar;
    private ImageView mSaveDoneImage;

    SharedPreferences prefs;
    private int previousIndex;
    private Point mLastTouchPoint;
    private ArrayList<ColorBall> mLastColorBalls;
    private GlassModel mSelectedGlassModel;
    /**
     * Cleared by undo and by startWork each time a new area drawing begins.
     */
    private List<EliminateView> mSubtractMaskViews = new ArrayList<>();
    /**
     * Together with the two fields below, -1 means "not chosen yet". Every light callback passes
     * all three to applyLightEffect, and undoMode resets all three to -1 when it removes the light
     * effect.
     */
    private int mSelectedLightIndex = -1;
    private int mSelectedLightNumberOfSources = -1;
    private int mSelectedLightSize = -1;

    private int mActiveModule = 0; // 0 : Selection, 1 : Products, 2 : Lights, 3 : Reflection
    /**
     * Set when a reflection is applied. undoMode reads it to choose between the Reflection and
     * Products modules.
     */
    private Boolean mReflectionSelected = false;
    /**
     * Lets the "apply reflection" hint show only once. startWork also reads it as a sign that an
     * earlier area has been finished.
     */
    private Boolean mReflectionToastShown = false;
    /**
     * Read from shared preferences at start. When true, the Products button starts unclickable and
     * picking a product never reveals the wall button.
     */
    public Boolean isFromGallary;
    /**
     * Content URI string returned by the MediaStore insert. The share action builds its stream
     * extra from it.
     */
    private String mSavedImagePath;

    /**
     * Latest glass result without a reflection. Reflections are drawn onto this Mat, so choosing a
     * second reflection replaces the first instead of layering on it.
     */
    private Mat tempReflcationOriginal;
    private Point tempTouchPoint;
    private List<Point> tempTouchPointList;
    private ArrayList<ColorBall> tempColorBall;
    private List<ArrayList<ColorBall>> tempColorBallList;
    private View mDecorView;
    private TextView mToastAll;
    private Handler handlerToastArea;
    /**
     * Bitmap currently being edited. The wall button reads it back from the image view and passes
     * it as the original to the wall helper.
     */
    private Bitmap mBmpImgMain;

    /**
     * Column and row counts of the first Mat built from the photo in loadData.
     */
    private int ImageWight, ImageHeight;
    private LinearLayout mImageViewFillfull;
    private AddMaskView mAddMaskView;
    private LinearLayout mImageViewFillfullwall;
    /**
     * Mask decoded from the TryItOutMaskfilekey intent extra. The wall button scales it onto the
     * current image, so it must be non-null before that button is tapped.
     */
    private Bitmap mBitMapMaskedImage;

    /**
     * Area model appended by the last Done tap.
     */
    SelectedAreaModel model;

    private Toast mToastFillFullColor;
    private Toast mToastToShow;
    private Toast mToastClickSelectArea;
    /**
     * 1 when the top of UNDO_LIST is a reflection result, 0 otherwise. The fill paths pop that
     * entry first, so new glass goes under the reflection and the reflection is then applied
     * again.
     */
    private int reflection_value = 0;

    /**
     * Filled by setupAnimator in a fixed order: 0 pulses the save/done holder's alpha, while 1, 2
     * and 3 cycle the background of Selection, Products and Reflection. startOrCancelAnimations
     * picks one by that index.
     */
    List<ObjectAnimator> objectAnimators = new ArrayList<>();
    /**
     * History of full-image states. loadData pushes the original photo, and glass, reflection and
     * wall results are pushed on top. Undo never pops below one entry without then clearing the
     * list and reloading.
     */
    private Stack<Mat> UNDO_LIST = new Stack<>();
    /**
     * Drawing-cache capture of the image view, passed to the reflection helper as the image to
     * draw on.
     */
    private Bitmap editingUIImg = null;
    /**
     * One entry per outlined area or wall placeholder. The last entry is always the one that
     * fills, reflections and undo act on.
     */
    private List<SelectedAreaModel> selectedAreaModelList;
    /**
     * True at start and after a wall paint, false after a glass fill. The Reflection button
     * refuses to open while it is true.
     */
    private Boolean isWallcolor = true;
    /**
     * Set by the Selection button and cleared once a point inside the new outline is confirmed. A
     * product pick in that window only records a preference flag and fills nothing.
     */
    private Boolean isNewAreaSelected = false;
    private ArrayList<ColorBall> colorBallsAllCurrent = null;
    private Boolean isUndoClicked = false;

    /**
     * Shows a Picasso-loaded bitmap as the image view's background, with mBmpImgMain as the
     * foreground image drawn over it.
     */
    private final Target mPicassoTarget = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            Log.d("SGGlassDebug", "Picasso bitmap loaded from: " + from);
            // View.setBackground only exists from API 16, so older devices use
            // setBackgroundDrawable for the same result.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                mImgMain.setBackground(new BitmapDrawable(bitmap));
                mImgMain.setImageBitmap(mBmpImgMain);
            } else {
                mImgMain.setBackgroundDrawable(new BitmapDrawable(bitmap));
                mImgMain.setImageBitmap(mBmpImgMain);
            }
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            Log.d("SGGlassDebug", "Picasso bitmap failed");
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
            Log.d("SGGlassDebug", "Picasso prepare load");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, or the framework throws. The flags
        // then make the window fullscreen without a status bar.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_edit_image);
        selectedAreaModelList = new ArrayList<>();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        isFromGallary = prefs.getBoolean(Constant.isFromGallaryKey, false);
        mToastAll = (TextView) findViewById(R.id.text_view_toast_message);

        mActivity = this;
        mToastFillFullColor = new Toast(getApplicationContext());
        mToastClickSelectArea = new Toast(getApplicationContext());

        // The help dialog opens on entry unless the edit_help preference is true.
        if (!CoreUtils.sharedInstace(this).getPrefBoolean(CoreUtils.edit_help)) {
            showHelp();
        }


        mDecorView = this.getWindow().getDecorView();

        // Views must be found before listeners attach to them. loadData needs mImgMain, and
        // startWork needs mImgGlassView and the mask layout, so this order matters.
        setupUI();
        setupListeners();
        loadData();
        startWork(true);
        // Has to follow setupListeners, because setOnClickListener makes a view clickable again.
        if (isFromGallary) {
            mLayoutProducts.setClickable(false);
        }

        // Both fill buttons stay hidden until a confirmed touch inside an area, or a product pick,
        // reveals them.
        mImageViewFillfull.setVisibility(View.GONE);

        mImageViewFillfullwall.setVisibility(View.GONE);

        // Fills the last area's glass colour over the whole image in full-colour mode. It first
        // drops any reflection on top, then applies the reflection again on the new glass and
        // moves the area to step 2.
        mImageViewFillfull.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideToast();
                if (mSelectedGlassModel != null) {
                    Log.d("openCV", "mSelectedGlassModel : " + mSelectedGlassModel.toString());
                    mImgGlassView.setVisibility(View.VISIBLE);
                    mProgressBar.setVisibility(View.VISIBLE);
                    // The top entry is a reflection. Popping it and showing the next entry makes
                    // the drawing cache read below hold the glass without the reflection.
                    if (reflection_value == 1) {
                        UNDO_LIST.pop();
                        Mat matf = UNDO_LIST.lastElement();
                        matToBitmap(matf);
                    }


                    // The drawing cache is the image view as it is drawn, at the view's size, so
                    // the helpers work in view pixels rather than photo pixels.
                    Bitmap mainImage = mImgMain.getDrawingCache(true);
                    if (selectedAreaModelList != null && selectedAreaModelList.size() > 0) {

                        Bitmap mainImage2 = mImgMain.getDrawingCache(true);

                        // Builds a black-and-white polygon mask from the colour balls stored for
                        // the last area.
                        Bitmap polygonMaskedImages = startReplacingColorInImage.getInstance().setBitmap(mainImage2).setPoint(selectedAreaModelList.get(selectedAreaModelList.size() - 1).selectedColorBallList).getBlackWhitePolygonImages();

                        getMaskImageForPolygonForImage instance = getMaskImageForPolygonForImage.getInstance();
                        // The static flag is set to false here, unlike the touch-driven fill,
                        // which passes true.
                        getMaskImageForPolygonForImage.setIsNewAreaSelected(false);
                        // Full-colour mode with a dummy touch point of (0, 0). The colour code is
                        // parsed by Color.parseColor, which throws IllegalArgumentException on a
                        // malformed string.
                        instance.setFullColor(true).setOriginalImage(mainImage).setPolygonShapeMaskImage(polygonMaskedImages)
                                .setColorGlassPosition(selectedAreaModelList.get(selectedAreaModelList.size() - 1).selectedColor.getPosition())
                                .setColorGlass(Color.parseColor(selectedAreaModelList.get(selectedAreaModelList.size() - 1).selectedColor.getColorCode())).setTouchPoint(new Point(0, 0)).OnListener(new getMaskImageForPolygonForImage.OnResult() {
                            @Override
                            public void OnMat(Mat glassMat) {
                                try {
                                    // Each glass result becomes a new undo state and is also kept
                                    // as the base for later reflections.
                                    UNDO_LIST.push(glassMat);
                                    matToBitmap(glassMat);
                                    tempReflcationOriginal = glassMat;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }).setProcessing();
                    }

                    // Still 1 because the earlier pop does not reset it, so the reflection removed
                    // above is applied again on the new glass using currentModel.
                    if (reflection_value == 1) {

                        mLayoutAdditionalControls.removeAllViews();
                        startOrCancelAnimations(1);
                        // A single entry means only the original photo is left, with no glass to
                        // reflect on.
                        if (UNDO_LIST.size() != 1) {
                            setSelection(2);
                            mReflectionSelected = true;
                            // Shows the helper's stored original before capturing the drawing
                            // cache that the reflection is drawn onto.
                            mImgMain.setImageBitmap(getMaskImageForPolygonForImage.getInstance().getOriginalImage());
                            editingUIImg = mImgMain.getDrawingCache(true);
                            AddReflectionImage.getInstance().setContext(getApplicationContext()).setEditingUIImage(editingUIImg).setImageModel(currentModel).ReflectionProcessing(new AddReflectionImage.CallBack() {
                                @Override
                                public void onReflectionMat(Mat resizedReflectionIplImg) {
                                    try {
                                        reflection_value = 1;
                                        UNDO_LIST.push(resizedReflectionIplImg);
                                        matToBitmap(resizedReflectionIplImg);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    }
                    Log.d("openCV", "applyGlassEffect : applyGlassEffect");
                    mProgressBar.setVisibility(View.GONE);
                    // Shows the reflection hint and pulses the Reflection button, index 3, only
                    // the first time.
                    if (!mReflectionToastShown) {
                        Log.d("openCV", "mReflectionToastShown : " + String.valueOf(mReflectionToastShown));
                        makeToast(getResources().getString(R.string.apply_reflection_effect));
                        startOrCancelAnimations(3);
                        mReflectionToastShown = true;
                    } else {
                        Log.d("openCV", "mReflectionToastShown :null  " + String.valueOf(mReflectionToastShown));

                    }
                    // Save is enabled only when the glass view holds at least one masked bitmap.
                    // Otherwise it is left as it was.
                    if (mImgGlassView.getListMaskedBitmaps().size() > 0) {
                        Log.d("openCV", "mImgGlassView : " + String.valueOf(mImgGlassView));
                        if (!mTxtSave.isEnabled()) {
                            mTxtSave.setEnabled(true);
                        }
                    } else {
                        Log.d("openCV", "mImgGlassView : null " + String.valueOf(mImgGlassView));
                    }
                } else {
                    Log.e("openCV", "mSelectedGlassModel : null.......|| No Area Selected");
                }

                changeControlBgColor();

                // Step 2 tells undo to step back to 1 and show the fill-full button again.
                if (selectedAreaModelList != null && selectedAreaModelList.size() > 0) {
                    selectedAreaModelList.get(selectedAreaModelList.size() - 1).totalSteps = 2;
                }


            }
        });

        mImageViewFillfullwall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Paints the chosen colour on a wall through the intent's mask, then records the
                // result as an undo state. The last area reaches step 4 either way.
                mSaveDoneHolder.setEnabled(true);
                tempTouchPoint = null;
                tempColorBall = null;
                reflection_value = 0;

                // After a Selection tap the wall belongs to that area, so it gets step 4 with
                // isWallSkipped false and undo later steps it back to 3. Otherwise a placeholder
                // area with isWallSkipped true is added, and undo removes it whole.
                if (isNewAreaSelected) {
                    if (selectedAreaModelList != null && selectedAreaModelList.size() > 0) {
                        selectedAreaModelList.get(selectedAreaModelList.size() - 1).isWallSkipped = false;
                        selectedAreaModelList.get(selectedAreaModelList.size() - 1).totalSteps = 4;
                    }

                } else {
                    SelectedAreaModel tempWallModel = new SelectedAreaModel();
                    // A new model may leave these Boolean objects null. They are unboxed later,
                    // for example in undo's isSkipped checks, so they are set to false here.
                    if (tempWallModel.isSkipped == null) {
                        tempWallModel.isSkipped = false;
                    }
                    if (tempWallModel.isWallSkipped == null) {
                        tempWallModel.isWallSkipped = false;
                    }
                    selectedAreaModelList.add(tempWallModel);

                    if (selectedAreaModelList != null && selectedAreaModelList.size() > 0) {
                        selectedAreaModelList.get(selectedAreaModelList.size() - 1).isWallSkipped = true;
                        selectedAreaModelList.get(selectedAreaModelList.size() - 1).totalSteps = 4;
                    }
                }
                mImageViewFillfull.setVisibility(View.GONE);
                mImageViewFillfullwall.setVisibility(View.GONE);

                StartReplacingWallColor replaceColorofWall = StartReplacingWallColor.getInstance();
                // The wall is painted on the image shown now, so any glass on it stays. A glass
                // result has the image view's size, so the mask is fitted into it as the view fits
                // the photo.
                mBmpImgMain = ((BitmapDrawable) mImgMain.getDrawable()).getBitmap();
                // Example: a 1000×500 mask fitted into an 800×800 image scales by min(0.8, 1.6) =
                // 0.8 to 800×400 and is centred 200 px down. The rest of wallMask stays
                // transparent.
                Bitmap wallMask = Bitmap.createBitmap(mBmpImgMain.getWidth(), mBmpImgMain.getHeight(), Bitmap.Config.ARGB_8888);
                Matrix fitMask = new Matrix();
                fitMask.setRectToRect(new RectF(0, 0, mBitMapMaskedImage.getWidth(), mBitMapMaskedImage.getHeight()), new RectF(0, 0, wallMask.getWidth(), wallMask.getHeight()), Matrix.ScaleToFit.CENTER);
                new Canvas(wallMask).drawBitmap(mBitMapMaskedImage, fitMask, null);
                replaceColorofWall.setmMaskedImage(wallMask);
                // mSelectedGlassModel is set by the product pick that reveals this button, so it
                // is non-null when this runs.
                replaceColorofWall.setmColor(Color.parseColor(mSelectedGlassModel.getColorCode()));
                replaceColorofWall.setOriginalImage(mBmpImgMain);
                // isSet is cleared before setProcessing is started.
                replaceColorofWall.isSet = false;
                replaceColorofWall.setProcessing();
                // Shows mBmpImgMain again after processing and captures the drawing cache for
                // later reflection work.
                mImgMain.setImageBitmap(mBmpImgMain);
                editingUIImg = mImgMain.getDrawingCache(true);

                // The undo entry is a mutable ARGB_8888 copy of mBmpImgMain converted to a Mat,
                // taken after setProcessing returns.
                Mat mat = new Mat();
                Bitmap bmp32 = mBmpImgMain.copy(Bitmap.Config.ARGB_8888, true);
                Utils.bitmapToMat(bmp32, mat);
                UNDO_LIST.push(mat);
                if (!mTxtSave.isEnabled()) {
                    mTxtSave.setEnabled(true);
                }
                // Sets a literal string, while the other paths use R.string.save, and the Done
                // check compares against R.string.done without regard to case.
                mTxtSave.setText("Save");
                changeControlBgColor();
                mLayoutMaskView.invalidate();
                // Blocks the Reflection button until the next glass fill sets this back to false.
                isWallcolor = true;


            }
        });


        // Save stays disabled until the first edit, the first Selection tap or the wall button
        // enables it.
        mTxtSave.setEnabled(false);
        mSaveDoneHolder.setEnabled(false);

    }


    /**
     * Called from every loadData. It appends four animators each time without clearing the list,
     * so positions 0 to 3 always hold the first four that were created. Each one loops forever,
     * reversing every second.
     */
    private void setupAnimator() {
        setAnimationProperty(mSaveDoneHolder, 0);
        setAnimationProperty(mLayoutSelection, 1);
        setAnimationProperty(mLayoutProducts, 2);
        setAnimationProperty(mLayoutReflection, 3);
        for (ObjectAnimator objectAnimator : objectAnimators) {
            objectAnimator.setRepeatCount(ValueAnimator.INFINITE);
            objectAnimator.setRepeatMode(ValueAnimator.REVERSE);
            objectAnimator.setDuration(1000);
        }
    }

    /**
     * Position 0 animates the view's alpha between 0.3 and 1. Every other position animates its
     * background through ArgbEvaluator.
     */
    private void setAnimationProperty(View view, int position) {

        if (position == 0) {
            objectAnimators.add(ObjectAnimator.ofFloat(view, View.ALPHA, 0.3f, 1f));
        } else {

            // Runs from 0x22FFFFFF (white at alpha 0x22, about 13%) to opaque 0xFF4A4859.
            objectAnimators.add(ObjectAnimator.ofObject(view, "backgroundColor", new ArgbEvaluator(), 0x22FFFFFF, 0xFF4A4859));
        }
    }

    /**
     * Starts the animator at index and ends any other one that is running. Example: index 3 starts
     * the Reflection pulse and stops a running Selection pulse, resetting that view's background.
     * Every pass also sets the save holder back to green at full alpha; a running alpha pulse
     * overrides that alpha on its next frame.
     */
    private void startOrCancelAnimations(int index) {
        for (int i = 0; i < objectAnimators.size(); i++) {
            if (index == i) {
                ObjectAnimator animator = objectAnimators.get(i);
                animator.start();
            } else {
                if (objectAnimators.get(i).isRunning()) {
                    objectAnimators.get(i).end();
                    objectAnimators.get(i).cancel();
                    // Index 0 targets the save holder. The i == 0 block just below sets it back to
                    // green on the same pass.
                    if (i == 0) {
                        ((View) objectAnimators.get(i).getTarget()).setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
                    }
                }
            }
            if (i == 0) {
                mSaveDoneHolder.setBackgroundColor(ContextCompat.getColor(this, R.color.colorGreen));
                mSaveDoneHolder.setAlpha(1);
            }
            changeControlBgColor();
        }


    }

    /**
     * Clears the module highlights, then ends every running animator. The green is set before the
     * running check, so a running save-holder pulse is left colorPrimaryDark here, unlike in
     * startOrCancelAnimations.
     */
    private void stopAnimations() {
        setSelection(5);
        for (int i = 0; i < objectAnimators.size(); i++) {
            if (i == 0) {
                mSaveDoneHolder.setBackgroundColor(ContextCompat.getColor(this, R.color.colorGreen));
                mSaveDoneHolder.setAlpha(1);
            }
            if (objectAnimators.get(i).isRunning()) {
                objectAnimators.get(i).end();
                objectAnimators.get(i).cancel();
                ((View) objectAnimators.get(i).getTarget()).setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
                changeControlBgColor();
                changeControlBgColor();


            }
        }

    }

    /**
     * Sticky immersive mode: both bars hide, a swipe shows them briefly, and the stable layout
     * flags stop the content from resizing when they appear.
     */
    private void hideSystemUI() {
        // Set the IMMERSIVE flag.
        // Set the content to appear under the system bars so that the content
        // doesn't resize when the system bars hide and show.
        mDecorView.setSystemUiVisibility(

                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                        | View.SYSTEM_UI_FLAG_FULLSCREEN); // hide status bar;
    }

    /**
     * Drops the top undo state, shows the one below, and reloads. loadData pushes the original
     * photo again when the intent carries an image path. lastElement throws if the pop empties the
     * stack.
     */
    public void resetScreen() {
        mLayoutAdditionalControls.removeAllViews();
        UNDO_LIST.pop();
        Mat mat = UNDO_LIST.lastElement();
        matToBitmap(mat);
        setSelection(0);
        reflection_value = 0;
        loadData();

    }

    /**
     * Finds every view, sets fonts, and wires the undo button and the three side panels. This must
     * run before setupListeners and loadData, which use these fields.
     */
    private void setupUI() {
        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
        mZoomableView = (ZoomableView) findViewById(R.id.view_zoom);
        // Zoom touch stays off until a product is picked.
        mZoomableView.setTouchEnabled(false);
        mImgMain = (ImageView) findViewById(R.id.img_main);
        // Needed so the getDrawingCache calls used for processing input and for saving return the
        // view's rendered image.
        mImgMain.setDrawingCacheEnabled(true);
        mImgGlassView = (GlassView) findViewById(R.id.img_glass_view);
        mImageViewFillfull = (LinearLayout) findViewById(R.id.image_fill_full);
        mImageViewFillfullwall = (LinearLayout) findViewById(R.id.image_fill_full_wall);

        mTxtRevert = (TextView) findViewById(R.id.txt_revert);
        mTxtRevert.setTypeface(CoreUtils.sharedInstace(this).typeMontSerratRegular);
        mTxtClearAll = (TextView) findViewById(R.id.txt_clear_all);
        mTxtClearAll.setTypeface(CoreUtils.sharedInstace(this).typeMontSerratRegular);

        mTxtSelection = (TextView) findViewById(R.id.txt_selection);
        mTxtSelection.setTypeface(CoreUtils.sharedInstace(this).typeMontSerratRegular);
        mTxtProducts = (TextView) findViewById(R.id.txt_products);
        mTxtProducts.setTypeface(CoreUtils.sharedInstace(this).typeMontSerratRegular);
        mTxtLights = (TextView) findViewById(R.id.txt_lights);
        mTxtLights.setTypeface(CoreUtils.sharedInstace(this).typeMontSerratRegular);
        mTxtReflection = (TextView) findViewById(R.id.txt_reflection);
        mTxtReflection.setTypeface(CoreUtils.sharedInstace(this).typeMontSerratRegular);

        mTxtSave = (TextView) findViewById(R.id.txt_save);
        mTxtSave.setTypeface(CoreUtils.sharedInstace(this).typeMontSerratRegular);
        mTxtCancel = (TextView) findViewById(R.id.txt_cancel);
        mTxtCancel.setTypeface(CoreUtils.sharedInstace(this).typeMontSerratRegular);

        mCancelHolder = (LinearLayout) findViewById(R.id.cancel_holder);

        mLayoutMaskView = (RelativeLayout) findViewById(R.id.layout_mask_views);

        mLayoutAdditionalControls = (LinearLayout) findViewById(R.id.layout_additional_controls);
        mLayoutSelection = (LinearLayout) findViewById(R.id.layout_selection);
        mImgSelection = (ImageView) findViewById(R.id.img_selection);
        mLayoutProducts = (LinearLayout) findViewById(R.id.layout_products);
        mImgProducts = (ImageView) findViewById(R.id.img_products);
        mLayoutLights = (LinearLayout) findViewById(R.id.layout_lights);
        mImgLights = (ImageView) findViewById(R.id.img_lights);
        mLayoutReflection = (LinearLayout) findViewById(R.id.layout_reflection);
        mImgReflection = (ImageView) findViewById(R.id.img_reflection);

        mMainProgressBar = (ProgressBar) findViewById(R.id.img_main_progress);
        mLayoutControls = (LinearLayout) findViewById(R.id.layout_controls);
        mHelpHolder = (LinearLayout) findViewById(R.id.help_holder);
        mUndoHolder = (LinearLayout) findViewById(R.id.undo_holder);
        mSaveDoneHolder = (LinearLayout) findViewById(R.id.save_done_holder);
        mSaveDoneImage = (ImageView) findViewById(R.id.save_done_image);
        // Undo pops one image state, then steps back the last area's totalSteps. For example, with
        // [original, glass] the pop leaves the original alone, so the list is cleared, loadData
        // pushes the original again, and all areas are discarded.
        mUndoHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                isUndoClicked = true;

                tempTouchPoint = null;
                tempColorBall = null;
                if (mToastToShow != null) {
                    mToastToShow.cancel();
                }
                Log.d("openCv", "Total History : " + String.valueOf(UNDO_LIST.size()));
                mSubtractMaskViews.clear();
                // The bottom entry is never popped here. With only the original left, just the
                // reset branch below runs.
                if (UNDO_LIST.size() > 1) {
                    UNDO_LIST.pop();
                    Mat mat = UNDO_LIST.lastElement();
                    matToBitmap(mat);

                }
                // Clearing and then reloading rebuilds the stack with the original as its only
                // entry, so the check below also sees size 1.
                if (UNDO_LIST.size() == 1) {
                    mLayoutMaskView.removeAllViews();
                    UNDO_LIST.clear();
                    mSaveDoneHolder.setEnabled(false);
                    reflection_value = 0;
                    loadData();
                    selectedAreaModelList.clear();

                    mImageViewFillfull.setVisibility(View.GONE);
                    mImageViewFillfullwall.setVisibility(View.GONE);
                }
                reflection_value = 0;
                Log.e("openCv", "Total History : " + String.valueOf(UNDO_LIST.size()));
                // Back at the original photo, the Selection pulse restarts and the button goes
                // back to Save.
                if (UNDO_LIST.size() == 1) {
                    startOrCancelAnimations(1);
                    mTxtSave.setText(R.string.save);
                    mSaveDoneImage.setImageResource(R.drawable.ic_save);

                }
                // Walks the last area back one step: 0 removes it; 1 goes to 0 and removes the
                // mask views; 2 goes to 1; 3 goes to 1 if a reflection was applied at step 1, or
                // to 2 otherwise; 4 removes a wall placeholder or goes to 3.
                if (selectedAreaModelList != null && selectedAreaModelList.size() > 0) {
                    if (selectedAreaModelList.get(selectedAreaModelList.size() - 1).totalSteps == 0) {

                        mImageViewFillfull.setVisibility(View.GONE);
                        selectedAreaModelList.remove(selectedAreaModelList.size() - 1);

                    } else if (selectedAreaModelList.get(selectedAreaModelList.size() - 1).totalSteps == 1) {
                        selectedAreaModelList.get(selectedAreaModelList.size() - 1).totalSteps--;
                        mImageViewFillfull.setVisibility(View.GONE);
                        // A reflection applied straight after the touch fill marks the area
                        // isSkipped, so fill-full is shown again to offer the next step.
                        if (selectedAreaModelList.get(selectedAreaModelList.size() - 1).isSkipped) {
                            mImageViewFillfull.setVisibility(View.VISIBLE);
                        }
                        mLayoutMaskView.removeAllViews();
                    } else if (selectedAreaModelList.get(selectedAreaModelList.size() - 1).totalSteps == 2) {
                        // Creates an ImageStore with the "Replace" tag and no image before
                        // stepping back from the fill-full state.
                        new ImageStore("Replace", null);
                        selectedAreaModelList.get(selectedAreaModelList.size() - 1).totalSteps--;
                        mImageViewFillfull.setVisibility(View.VISIBLE);
                    } else if (selectedAreaModelList.get(selectedAreaModelList.size() - 1).totalSteps == 3) {
                        if (selectedAreaModelList.get(selectedAreaModelList.size() - 1).isSkipped) {
                            selectedAreaModelList.get(selectedAreaModelList.size() - 1).totalSteps = 1;
                        } else {
                            selectedAreaModelList.get(selectedAreaModelList.size() - 1).totalSteps--;
                        }

                        mImageViewFillfull.setVisibility(View.VISIBLE);
                    } else if (selectedAreaModelList.get(selectedAreaModelList.size() - 1).totalSteps == 4) {
                        if (selectedAreaModelList.get(selectedAreaModelList.size() - 1).isWallSkipped) {
                            selectedAreaModelList.remove(selectedAreaModelList.size() - 1);
                        } else {
                            selectedAreaModelList.get(selectedAreaModelList.size() - 1).totalSteps--;
                        }
                    }
                }

                // Resets the reflection base to the state now on top. After a full reset this is
                // the reloaded original, and lastElement throws if loadData pushed nothing.
                tempReflcationOriginal = UNDO_LIST.lastElement();

            }
        });
        // Opens the same help dialog that onCreate shows on first entry.
        mHelpHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showHelp();
            }
        });

        // Picking a glass stores it on the last area, sets the reflection category, enables zoom,
        // closes the panel, and fills at once unless a new outline is waiting for its touch or the
        // area is a wall placeholder.
        mProductSelectView = new ProductSelectView(mLayoutAdditionalControls, this);
        mProductSelectView.setOnProductSelected(new ProductSelectView.OnProductSelectListener() {
            @Override
            public void selectedGlassModel(GlassModel glassModel) {
                isUndoClicked = true;

                // Photos from the gallery never get the wall button, since the wall mask comes
                // from the intent.
                if (!isFromGallary) {
                    mImageViewFillfullwall.setVisibility(View.VISIBLE);
                }

                if (selectedAreaModelList != null && selectedAreaModelList.size() > 0) {
                    selectedAreaModelList.get(selectedAreaModelList.size() - 1).selectedColor = glassModel;
                }

                Log.d("SGGlassDebug", "Select glass model: " + glassModel.getName() + " | " + glassModel.getColorCode());

                mSaveDoneHolder.setBackgroundColor(ContextCompat.getColor(EditImageActivity.this, R.color.colorGreen));
                // Assigns a long information toast naming the apply step to the static field. It
                // is not shown here, and onStop cancels whatever that field holds.
                informationToast = Toast.makeText(EditImageActivity.this, R.string.click_apply_glass, Toast.LENGTH_LONG);
                hideToast();
                mSelectedGlassModel = glassModel;
                mZoomableView.setTouchEnabled(true);


                // Glossy glass gets reflection category 0 and all others category 1.
                if (mReflectionSelectView != null) {
                    if (mSelectedGlassModel.getGlossy()) {
                        mReflectionSelectView.setReflectionImagesCategory(0);
                    } else {
                        mReflectionSelectView.setReflectionImagesCategory(1);
                    }
                }

                // Slides the panel out and hides it once the 500 ms slide is over.
                if (mLayoutAdditionalControls.getVisibility() != View.GONE) {
                    YoYo.with(Techniques.SlideOutRight).duration(500).playOn(mLayoutAdditionalControls);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mLayoutAdditionalControls.setVisibility(View.GONE);
                        }
                    }, VIEW_ANIMATION_DELAY);
                }


                // A wall placeholder has no points: its colour is applied by the wall button.
                if (selectedAreaModelList != null && selectedAreaModelList.size() > 0 && !selectedAreaModelList.get(selectedAreaModelList.size() - 1).isWallSkipped) {

                    if (!isNewAreaSelected) {
                        // Recolours the last area's stored outline with isNewAreaSelected false,
                        // replacing the colour already filled there.
                        fillColorToArea(selectedAreaModelList.get(selectedAreaModelList.size() - 1).selectedTouchPoint, selectedAreaModelList.get(selectedAreaModelList.size() - 1).selectedColorBallList, false);
                    } else {
                        // In new-area mode the fill waits for onTouchInside1, which uses this
                        // glass, and only a preference flag is written here.
                        prefs.edit().putBoolean(Constant.isNewAreaSelected, true).commit();

                    }
                }
            }
        });
        // Each light callback updates one of the three light settings and reapplies the effect
        // with all three. Values not chosen yet reach applyLightEffect as -1.
        mLightsSelectView = new LightsSelectView(mLayoutAdditionalControls, this);
        mLightsSelectView.setOnLightSelectListener(new LightsSelectView.OnLightSelectListener() {
            @Override
            public void selectedLight(int lightIndex, boolean isSelected) {
                Log.d("SGGlassDebug", "Selected light index: " + lightIndex);
                mSelectedLightIndex = lightIndex;
                mImgGlassView.applyLightEffect(mSelectedLightIndex, mSelectedLightNumberOfSources, mSelectedLightSize);
            }

            @Override
            public void selectedNumberOfSources(int numberOfSources) {
                Log.d("SGGlassDebug", "Selected number of sources: " + numberOfSources);
                mSelectedLightNumberOfSources = numberOfSources;
                mImgGlassView.applyLightEffect(mSelectedLightIndex, mSelectedLightNumberOfSources, mSelectedLightSize);
            }

            @Override
            public void selectLightSize(int size) {
                Log.d("SGGlassDebug", "Selected light size: " + size);
                mSelectedLightSize = size;
                mImgGlassView.applyLightEffect(mSelectedLightIndex, mSelectedLightNumberOfSources, mSelectedLightSize);
            }
        });
        // selectedReflection1 draws the reflection into the image and onto the undo stack, while
        // selectedReflection hands it to the glass view.
        mReflectionSelectView = new ReflectionSelectView(mLayoutAdditionalControls, this);
        mReflectionSelectView.setOnReflectionSelectListener(new ReflectionSelectView.OnReflectionSelectListener() {
            @Override
            public void selectedReflection1(final ImageModel imageModel, final int pos) {
                previousIndex = pos;
                hideToast();
                currentModel = imageModel;
                mLayoutAdditionalControls.removeAllViews();
                stopAnimations();

                // Only the original is on the stack, so there is no glass to reflect on and the
                // fill buttons are hidden instead.
                if (UNDO_LIST.size() == 1) {
                    reflection_value = 0;
                    mImageViewFillfull.setVisibility(View.GONE);
                    mImageViewFillfullwall.setVisibility(View.GONE);
                } else {
                    setSelection(2);
                    mReflectionSelected = true;
                    // Shows the last glass result without any reflection before capturing it, so
                    // the new reflection replaces an earlier one instead of stacking on it.
                    matToBitmap(tempReflcationOriginal);
                    editingUIImg = mImgMain.getDrawingCache(true);
                    AddReflectionImage.getInstance().setContext(getApplicationContext()).setEditingUIImage(editingUIImg).setImageModel(imageModel).ReflectionProcessing(new AddReflectionImage.CallBack() {
                        @Override
                        public void onReflectionMat(Mat resizedReflectionIplImg) {
                            try {
                                reflection_value = 1;
                                UNDO_LIST.push(resizedReflectionIplImg);
                                // A reflection at step 1 keeps the step and sets isSkipped.
                                // Otherwise the area jumps to step 3. Both feed the undo walk
                                // above, and an empty area list here throws into the catch.
                                if (selectedAreaModelList.get(selectedAreaModelList.size() - 1).totalSteps == 1) {
                                    selectedAreaModelList.get(selectedAreaModelList.size() - 1).isSkipped = true;
                                } else {
                                    selectedAreaModelList.get(selectedAreaModelList.size() - 1).totalSteps = 3;
                                    selectedAreaModelList.get(selectedAreaModelList.size() - 1).isSkipped = false;
                                }

                                matToBitmap(resizedReflectionIplImg);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    makeToast(getString(R.string.select_area_again));


                }
            }

            // Hands the reflection to the glass view instead of processing Mats, then hides the
            // panel and stops the animations.
            @Override
            public void selectedReflection(final ImageModel imageModel) {
                setSelection(2);
                Log.d("SGGlassDebug", "Selected reflection: " + imageModel.getName());
                mImgGlassView.applyReflectionEffect(imageModel);
                mReflectionSelected = true;
                if (mLayoutAdditionalControls.getVisibility() != View.GONE) {
                    YoYo.with(Techniques.SlideOutRight).duration(500).playOn(mLayoutAdditionalControls);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mLayoutAdditionalControls.setVisibility(View.GONE);
                        }
                    }, VIEW_ANIMATION_DELAY);
                }

                // After the first glass mask, the user is told to select another area. The toast
                // is kept in the static list so onStop can cancel it.
                if (mImgGlassView.countListMaskedBitmaps() == 1) {
                    changeControlBgColor();
                    informationToast = Toast.makeText(EditImageActivity.this, R.string.select_area_again, Toast.LENGTH_LONG);
                    informationToast.show();
                    informationToastArray.add(informationToast);
                }
                stopAnimations();

            }
        });

    }

    /**
     * Opens the help fragment through the support fragment manager with the tag "help".
     */
    private void showHelp() {
        HelpFragment helpFragment = HelpFragment.newInstance(true);
        helpFragment.show(getSupportFragmentManager(), "help");
    }

    /**
     * Returns a new bitmap the size and config of bmp1, with bmp2 drawn over it unscaled from the
     * top-left corner. Any part of bmp2 beyond bmp1's bounds is clipped.
     */
    public static Bitmap overlay(Bitmap bmp1, Bitmap bmp2) {
        Bitmap bmOverlay = Bitmap.createBitmap(bmp1.getWidth(), bmp1.getHeight(), bmp1.getConfig());
        Canvas canvas = new Canvas(bmOverlay);
        canvas.drawBitmap(bmp1, new Matrix(), null);
        canvas.drawBitmap(bmp2, 0, 0, null);
        return bmOverlay;
    }

    /**
     * Wires the save/done, cancel and module buttons. The Products, Lights and Reflection buttons
     * each pass setActiveModule first and then toggle the side panel.
     */
    private void setupListeners() {
        mTxtRevert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        mTxtClearAll.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

            }
        });

        // One button with two roles, chosen by its text. After a Selection tap it reads DONE and
        // closes the outline, starting a new area; otherwise it saves the image.
        mSaveDoneHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mLayoutProducts.setClickable(true);
                setSelection(5);
                // The Selection tap sets the text upper-cased, so this compares without regard to
                // case. Example: "DONE" matches a string resource reading "Done".
                if (mTxtSave.getText().toString().equalsIgnoreCase(getString(R.string.done))) {

                    hideToast();
                    startOrCancelAnimations(2);
                    mTxtSave.setText(R.string.save);
                    mSaveDoneImage.setImageResource(R.drawable.ic_save);
                    if (mImgGlassView.getListMaskedBitmaps().size() > 0) {
                        mTxtSave.setEnabled(true);
                    } else {
                        mTxtSave.setEnabled(false);
                    }

                    if (mMainMaskView != null) {
                        mMainMaskView.clearFillColor();
                    }
                    makeToastNew(getString(R.string.Click_Apply_to_choose_a_range));
                    // Each Done appends one area model. Its Boolean flags are set to false when
                    // null, because later code unboxes them.
                    model = new SelectedAreaModel();
                    if (model.isSkipped == null) {
                        model.isSkipped = false;
                    }
                    if (model.isWallSkipped == null) {
                        model.isWallSkipped = false;
                    }
                    selectedAreaModelList.add(model);

                } else {
                    // When permission has to be requested, saving starts again from
                    // onRequestPermissionsResult instead.
                    if (isStoragePermissionGranted()) {
                        saveImage();
                    }
                }

            }
        });
        // Cancel shows the same revert, new image or dismiss dialog as the back key.
        mCancelHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        // Starts outlining a new area. It turns the save button into DONE, adds a fresh drawing
        // view through startWork(false), pulses the save holder, and locks Products until Done is
        // tapped.
        mLayoutSelection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mImageViewFillfull.setVisibility(View.GONE);
                mTxtSave.setText(getString(R.string.done).toUpperCase());
                mTxtSave.setEnabled(true);
                mSaveDoneHolder.setEnabled(true);
                mSaveDoneImage.setImageResource(R.drawable.ic_done);
                tempColorBall = null;
                tempTouchPoint = null;

                startWork(false);
                startOrCancelAnimations(0);
                mLayoutProducts.setClickable(false);
                isNewAreaSelected = true;
            }
        });
        // Products needs a drawing view (module 1). A second tap while the panel is open slides it
        // out.
        mLayoutProducts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelection(2);

                if (!setActiveModule(1)) {
                    return;
                } else {
                    if (mLayoutAdditionalControls.getVisibility() == View.GONE) {
                        mLayoutAdditionalControls.removeAllViews();
                        mLayoutAdditionalControls.addView(mProductSelectView.getView());
                        mLayoutAdditionalControls.setVisibility(View.VISIBLE);
                        YoYo.with(Techniques.SlideInRight).duration(500).playOn(mLayoutAdditionalControls);
                    } else {
                        YoYo.with(Techniques.SlideOutRight).duration(500).playOn(mLayoutAdditionalControls);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mLayoutAdditionalControls.setVisibility(View.GONE);
                            }
                        }, VIEW_ANIMATION_DELAY);
                    }
                }
            }
        });
        // Lights needs a drawing view and a chosen glass. Opening it hides the outline layer and
        // tells the glass view that mask editing is over.
        mLayoutLights.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!setActiveModule(2)) {
                    return;
                } else {
                    if (mLayoutAdditionalControls.getVisibility() == View.GONE) {
                        mLayoutMaskView.setVisibility(View.GONE);
                        mImgGlassView.maskEditingCompleted();
                        mImgGlassView.setVisibility(View.VISIBLE);
                        mLayoutAdditionalControls.removeAllViews();
                        mLayoutAdditionalControls.addView(mLightsSelectView.getView());
                        mLayoutAdditionalControls.setVisibility(View.VISIBLE);
                        YoYo.with(Techniques.SlideInRight).duration(500).playOn(mLayoutAdditionalControls);
                    } else {
                        YoYo.with(Techniques.SlideOutRight).duration(500).playOn(mLayoutAdditionalControls);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mLayoutAdditionalControls.setVisibility(View.GONE);
                            }
                        }, VIEW_ANIMATION_DELAY);
                    }
                }
            }
        });
        // Opens the reflection panel only when a glass fill sits on top of the original: more than
        // one undo state, a chosen glass, and no wall paint since the last fill.
        mLayoutReflection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("total_image_hold", String.valueOf(UNDO_LIST.size()));
                mImageViewFillfull.setVisibility(View.GONE);
                mImageViewFillfullwall.setVisibility(View.GONE);
                if (UNDO_LIST.size() == 1 || mSelectedGlassModel == null || isWallcolor) {
                    makeToast(getResources().getString(R.string.select_area_fist));
                } else {
                    setSelection(3);
                    if (!setActiveModule(3)) {

                    } else {
                        mLayoutMaskView.setVisibility(View.GONE);
                        mImgGlassView.maskEditingCompleted();
                        if (mLayoutAdditionalControls.getVisibility() == View.GONE) {
                            mLayoutAdditionalControls.removeAllViews();
                            mLayoutAdditionalControls.addView(mReflectionSelectView.getView());
                            mLayoutAdditionalControls.setVisibility(View.VISIBLE);
                            YoYo.with(Techniques.SlideInRight).duration(500).playOn(mLayoutAdditionalControls);
                        } else {
                            YoYo.with(Techniques.SlideOutRight).duration(500).playOn(mLayoutAdditionalControls);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mLayoutAdditionalControls.setVisibility(View.GONE);
                                }
                            }, VIEW_ANIMATION_DELAY);
                        }
                    }
                }
            }
        });
    }

    /**
     * Shows a Mat in the image view through a new ARGB_8888 bitmap of its size. A zero-height Mat
     * is treated as a failed result: the top entry, which callers have just pushed, is popped and
     * the one below is shown.
     */
    private void matToBitmap(Mat mat) {
        if (mat.height() != 0) {
            Bitmap bitmap = Bitmap.createBitmap(mat.cols(), mat.rows(), Bitmap.Config.ARGB_8888);
            Utils.matToBitmap(mat, bitmap);
            mImgMain.setImageBitmap(bitmap);
        } else {
            // Empty result: drop it and show the previous state instead
            UNDO_LIST.pop();
            // Recurses until it finds a non-empty Mat. lastElement throws NoSuchElementException
            // if the stack runs out.
            Mat matf = UNDO_LIST.lastElement();
            matToBitmap(matf);
        }
    }

    /**
     * Sets the bottom control bar back to colorPrimaryDark. The animation helpers call it so the
     * bar keeps its colour while button backgrounds change.
     */
    private void changeControlBgColor() {
        mLayoutControls.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
    }

    /**
     * Looks up the file path behind a content URI through the DATA column. loadInBackground runs
     * the query on the calling thread, any exception yields an empty string, and the cursor is
     * always closed.
     */
    private String getRealPathFromURI2(Context context, Uri contentUri) {
        Cursor cursor = null;

        String path = "";
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            CursorLoader loader = new CursorLoader(this, contentUri, proj, null, null, null);

            cursor = loader.loadInBackground();
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            cursor.getString(column_index);

            path = cursor.getString(column_index);

        } catch (Exception e) {

        } finally {
            if (cursor != null) {

                cursor.close();
            }
        }
        return path;
    }

    /**
     * Loads the photo and optional wall mask from the intent, pushes the photo as the base undo
     * state, adds the animators and clears the module highlights. Undo and resetScreen call it
     * again to rebuild the stack.
     */
    private void loadData() {
        File file = new File("/data/data/com.sg.R01A.saintgobaininspire/cache/ReflectionMask.PNG");
        // Deletes a fixed-path cache file and the helper's static previous mask before each load.
        // File.delete simply returns false if the file is absent.
        file.delete();

        getMaskImageForPolygonForImage.matPreFinalMask = null;

        if (getIntent() != null && getIntent().hasExtra(Constant.KEY_EDIT_IMAGE_PATH)) {
            String imagePath = getIntent().getStringExtra(Constant.KEY_EDIT_IMAGE_PATH);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 2;
            try {
                // The extra is parsed as a URI and opened through the content resolver, so content
                // and file URIs both work. If decoding fails, tempBitmap stays null and the copy
                // below throws.
                InputStream is = getContentResolver().openInputStream(Uri.parse(imagePath));
                tempBitmap = BitmapFactory.decodeStream(is);
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mBmpImgMain = tempBitmap;
            mImgMain.setImageBitmap(tempBitmap);

            Mat mat = new Mat();
            Bitmap bmp32 = mBmpImgMain.copy(Bitmap.Config.ARGB_8888, true);
            Utils.bitmapToMat(bmp32, mat);
            // The photo's Mat is the bottom undo entry, the state undo falls back to.
            UNDO_LIST.push(mat);
            ImageWight = mat.cols();
            ImageHeight = mat.rows();
        }

        Log.e("Received", "start");
        // The wall mask is optional. Without this extra mBitMapMaskedImage keeps its previous
        // value.
        if (getIntent() != null && getIntent().getStringExtra(Constant.TryItOutMaskfilekey) != null) {
            String imagePath = getIntent().getStringExtra(Constant.TryItOutMaskfilekey);
            Log.e("Received", imagePath);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 2;
            Bitmap samplebit = null;
            try {
                InputStream is = getContentResolver().openInputStream(Uri.parse(imagePath));
                samplebit = BitmapFactory.decodeStream(is);
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mBitMapMaskedImage = samplebit;

            Mat mat = new Mat();
            Bitmap bmp32 = mBmpImgMain.copy(Bitmap.Config.ARGB_8888, true);
            Utils.bitmapToMat(bmp32, mat);
        }

        // Adds four more animators, as described at setupAnimator, and clears every module
        // highlight.
        setupAnimator();
        setSelection(5);
    }

    /**
     * Dims the Selection, Products and Reflection icons with a multiply tint, then fully tints the
     * one picked: 1, 2 or 3 in that order. Any other value, such as 0 or 5, leaves all three
     * dimmed. Value 1 also disables the Reflection button, and only onTouchInside1 enables it
     * again.
     */
    public void setSelection(int value) {
        mImgSelection.setColorFilter(ContextCompat.getColor(this, R.color.colorSelectedModuleBG), PorterDuff.Mode.MULTIPLY);
        mImgProducts.setColorFilter(ContextCompat.getColor(this, R.color.colorSelectedModuleBG), PorterDuff.Mode.MULTIPLY);
        mImgReflection.setColorFilter(ContextCompat.getColor(this, R.color.colorSelectedModuleBG), PorterDuff.Mode.MULTIPLY);
        mTxtSelection.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
        mTxtProducts.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
        mTxtReflection.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
        if (value == 1) {
            mImgSelection.setColorFilter(ContextCompat.getColor(this, R.color.colorWhite));
            mLayoutReflection.setEnabled(false);

        } else if (value == 2) {
            mImgProducts.setColorFilter(ContextCompat.getColor(this, R.color.colorWhite));
        } else if (value == 3) {
            mImgReflection.setColorFilter(ContextCompat.getColor(this, R.color.colorWhite));
        }

    }

    /**
     * Returns the DATA column for the URI, or the URI's own path when the resolver returns no
     * cursor.
     */
    private String getRealPathFromURI(Uri contentURI) {
        String result;
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = getContentResolver().query(contentURI, proj, null, null, null);
        if (cursor == null) {
            result = contentURI.getPath();
        } else {
            cursor.moveToFirst();
            int idx = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            result = cursor.getString(idx);
            cursor.close();
        }
        return result;
    }

    /**
     * Gatekeeper for module switches. 0 is always allowed, 1 needs a drawing view, and 2 and 3
     * also need a chosen glass. On success it records the module and clears the four button
     * backgrounds. On refusal it shows the reason in a short toast and keeps that toast for
     * onStop.
     */
    private boolean setActiveModule(int toModule) {
        boolean allowChange = false;
        String errorMessage = "";
        switch (toModule) {
            case 0:
                allowChange = true;
                break;

            case 1:
                if (mMainMaskView == null) {
                    allowChange = false;
                    errorMessage = "Select an area first";
                } else {
                    allowChange = true;
                }
                break;

            case 2:
                if (mMainMaskView == null) {
                    allowChange = false;
                    errorMessage = "Select an area first";
                } else if (mSelectedGlassModel == null) {
                    allowChange = false;
                    errorMessage = "Apply a glass product first";
                } else {
                    allowChange = true;
                }
                break;

            case 3:
                if (mMainMaskView == null) {
                    allowChange = false;
                    errorMessage = "Select an area first";
                } else if (mSelectedGlassModel == null) {
                    allowChange = false;
                    errorMessage = "Apply a glass product first";
                } else {
                    allowChange = true;
                }
                break;
        }
        // Only an allowed change updates mActiveModule, so a refused tap leaves the current module
        // as it was.
        if (allowChange) {
            mActiveModule = toModule;
            mLayoutSelection.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            mLayoutProducts.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            mLayoutLights.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            mLayoutReflection.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            switch (mActiveModule) {
                case 0:
                    if (mImgGlassView.countListMaskedBitmaps() == 0) {
                    }
                    // Going back to selection turns zoom touch off and enables Save only if the
                    // glass view holds masked bitmaps.
                    mZoomableView.setTouchEnabled(false);
                    if (mImgGlassView.getListMaskedBitmaps().size() > 0) {
                        mTxtSave.setEnabled(true);
                    } else {
                        mTxtSave.setEnabled(false);
                    }
                    break;
                case 2:
                    mTxtLights.setTextColor(getResources().getColor(android.R.color.white));
                    mZoomableView.setTouchEnabled(false);
                    break;
                case 3:
                    mZoomableView.setTouchEnabled(false);
                    break;
            }
        } else {
            // Example: tapping Lights before any glass is chosen shows "Apply a glass product
            // first" and returns false, so the caller leaves the panel alone.
            informationToast = Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT);
            informationToast.show();
            informationToastArray.add(informationToast);
        }
        return allowChange;
    }

    /**
     * Undoes the last step of the active module through the glass view: it removes glass, light or
     * reflection effects and steps the module back. It counts the glass view's masks first, so a
     * glass removed here does not change which branch runs.
     */
    private void undoMode() {
        stopAnimations();

        boolean isMultipleTask = false;
        if (mImgGlassView.countListMaskedBitmaps() > 1) {
            isMultipleTask = true;
        }
        boolean glassRemoved = false;
        if (mImgGlassView.countListMaskedBitmaps() == 0) {
            glassRemoved = true;
        }
        switch (mActiveModule) {
            case 0:
                if (mImgGlassView.countListMaskedBitmaps() >= 1 && mLayoutMaskView.getVisibility() == View.VISIBLE) {
                    mLayoutMaskView.setVisibility(View.GONE);
                    if (mReflectionSelected) {

                        setActiveModule(3);
                    } else {
                        setActiveModule(1);
                    }
                }
                break;
            case 1:
                mImgGlassView.removeGlassEffect();
                if (!isMultipleTask) {
                    if (glassRemoved) {
                        mProductSelectView.clearView();
                        mSelectedGlassModel = null;
                        mMainMaskView = null;
                        mLayoutMaskView.setVisibility(View.GONE);
                        // The last glass is gone, so the product, glass and drawing view are
                        // cleared and the module steps back from 1 to 0.
                        setActiveModule(mActiveModule - 1);
                    }
                } else {
                    if (mImgGlassView.countListMaskedBitmaps() == 1) {
                        if (mReflectionSelected) {
                            setActiveModule(3);
                        }
                    }
                }
                break;
            case 2:
                if (!isMultipleTask) {
                    mImgGlassView.removeLightEffect();
                    mLightsSelectView.clearView();
                    mSelectedLightIndex = -1;
                    mSelectedLightNumberOfSources = -1;
                    mSelectedLightSize = -1;
                }
                break;
            case 3:
                if (mReflectionSelected) {
                    mImgGlassView.removeReflectionEffect();
                    mReflectionSelectView.clearView();
                    mReflectionSelected = false;
                }
                // Reflection steps back two modules, from 3 to 1, skipping lights.
                setActiveModule(mActiveModule - 2);
                break;

        }
        if (mLayoutAdditionalControls.getVisibility() == View.VISIBLE) {
            YoYo.with(Techniques.SlideOutRight).duration(500).playOn(mLayoutAdditionalControls);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mLayoutAdditionalControls.setVisibility(View.GONE);
                }
            }, VIEW_ANIMATION_DELAY);
        }
    }

    /**
     * Asks for confirmation before saving, and only the positive button saves.
     */
    private void saveImage() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(getString(R.string.app_name));
        alertDialogBuilder.setMessage(R.string.save_image_message);
        alertDialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                combineLayersAndSave();
                dialog.dismiss();
            }
        });
        alertDialogBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Hides the outline layer and side panel, then saves the image view's drawing cache to the
     * MediaStore at the view's size. On success it offers sharing; on failure it shows a short
     * error toast.
     */
    private void combineLayersAndSave() {
        mLayoutMaskView.setVisibility(View.GONE);
        mImgGlassView.maskEditingCompleted();
        if (mLayoutAdditionalControls.getVisibility() != View.GONE) {
            YoYo.with(Techniques.SlideOutRight).duration(500).playOn(mLayoutAdditionalControls);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mLayoutAdditionalControls.setVisibility(View.GONE);
                }
            }, VIEW_ANIMATION_DELAY);
        }
        // Copying the cache into a new ARGB_8888 bitmap gives the insert a bitmap of its own,
        // separate from the view's cache.
        Bitmap bitmap = mImgMain.getDrawingCache(true);
        Bitmap combinedBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas combinedCanvas = new Canvas(combinedBitmap);
        combinedCanvas.drawBitmap(bitmap, 0, 0, new Paint());

        // The file name is "SG_Img_" followed by day-month-year_hour-minute-second with hyphens,
        // so it holds no colons.
        SimpleDateFormat df = new SimpleDateFormat("dd-MMM-yyyy_HH-mm-ss");
        String filename = "SG_Img_" + df.format(Calendar.getInstance().getTime());
        String description = "Image saved from Glass Gallery app";

        // insertImage returns the new item's content URI as a string, or null if the insert fails.
        mSavedImagePath = MediaStore.Images.Media.insertImage(getContentResolver(), combinedBitmap, filename, description);
        if (mSavedImagePath != null) {
            showShareOptions();
        } else {
            informationToast = Toast.makeText(this, "Error saving image", Toast.LENGTH_SHORT);
            informationToast.show();
            informationToastArray.add(informationToast);
        }
    }

    /**
     * Share sends the saved item's URI through a chooser. Exit closes the dialog and finishes the
     * activity.
     */
    private void showShareOptions() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(getString(R.string.app_name));
        alertDialogBuilder.setMessage(R.string.share_image_message);
        alertDialogBuilder.setPositiveButton(R.string.share, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mSavedImagePath != null) {
                    Uri savedImageUri = Uri.parse(mSavedImagePath);
                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("image/*");
                    share.putExtra(Intent.EXTRA_STREAM, savedImageUri);
                    startActivity(Intent.createChooser(share, "Share image using"));
                }
            }
        });
        alertDialogBuilder.setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * From API 23 storage write access is checked at run time. When it is missing, a request with
     * code 1 starts and false is returned, and the grant arrives in onRequestPermissionsResult.
     */
    public boolean isStoragePermissionGranted() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                Log.d("SGGlassDebug", "Permission is granted");
                return true;
            } else {
                Log.d("SGGlassDebug", "Permission is revoked");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                return false;
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            Log.d("SGGlassDebug", "Permission is granted");
            return true;
        }
    }

    /**
     * The request code is not checked. Any first result that is a grant shows the save
     * confirmation again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.d("SGGlassDebug", "Permission: " + permissions[0] + "was " + grantResults[0]);
            saveImage();
        }
    }

    /**
     * Three-way exit dialog. Revert restarts this screen, New image finishes it, and Dismiss only
     * closes the dialog.
     */
    @Override
    public void onBackPressed() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(getString(R.string.app_name));
        alertDialogBuilder.setMessage(getString(R.string.alert_cancel_message));
        alertDialogBuilder.setPositiveButton(R.string.revert_to_original, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Finishing and starting the same intent with no animation gives a fresh activity
                // that reloads the original photo from the same extras, discarding all edits.
                if (getIntent() != null) {
                    finish();
                    Intent intent = getIntent();
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);
                }

            }
        });
        alertDialogBuilder.setNegativeButton(R.string.new_image, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        alertDialogBuilder.setNeutralButton(R.string.dismiss, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Cancels the current static toast and every one tracked in the list, then empties the list,
     * so no toast outlives the screen.
     */
    @Override
    protected void onStop() {
        if (informationToast != null) {
            informationToast.cancel();
        }

        for (Toast toast : informationToastArray) {
            toast.cancel();
        }
        informationToastArray.clear();
        super.onStop();
    }

    /**
     * Drops the view references and recycles the decoded photo before the framework teardown.
     */
    @Override
    protected void onDestroy() {
        mImgGlassView = null;
        mImgMain = null;
        tempBitmap.recycle();
        tempBitmap = null;
        super.onDestroy();
    }

    /**
     * Starts outlining a new area. It clears the old fill, finishes any earlier masks, moves to
     * module 0, and puts a fresh DrawView in the mask layer. Its touch-inside callback fills the
     * last area with the chosen glass.
     */
    public void startWork(Boolean isInit) {
        setSelection(1);

        if (mMainMaskView != null) {
            mMainMaskView.clearFillColor();

        }
        Boolean isMultipleMask = false;
        // Either earlier glass masks or the reflection hint having been shown counts as an area
        // already finished, so that mask editing is closed instead of undone.
        if (mImgGlassView.countListMaskedBitmaps() > 0 || mReflectionToastShown) {
            isMultipleMask = true;
        }
        if (isMultipleMask) {
            mImgGlassView.maskEditingCompleted();
        }
        // With no finished area and another module active, the module is reset to 0 and undoMode
        // runs for module 0.
        if (mActiveModule != 0 && !isMultipleMask) {
            mActiveModule = 0;
            undoMode();
        }

        // Module 0 is always allowed, so the else branch always runs.
        if (!setActiveModule(0)) {
            return;
        } else {
            if (mLayoutAdditionalControls.getVisibility() == View.VISIBLE) {
                YoYo.with(Techniques.SlideOutRight).duration(500).playOn(mLayoutAdditionalControls);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mLayoutAdditionalControls.setVisibility(View.GONE);
                    }
                }, VIEW_ANIMATION_DELAY);
            }
            mLayoutMaskView.setVisibility(View.VISIBLE);
            if (!isMultipleMask) {
                // On the first area the glass view is hidden, while the outline is drawn.
                mImgGlassView.setVisibility(View.GONE);
            }
            // Old outline views are removed, so only one DrawView sits in the layer at a time.
            mLayoutMaskView.removeAllViews();
            mSubtractMaskViews.clear();
            mMainMaskView = new DrawView(this);
            // Seeds the current balls from the new view until a touch callback replaces them.
            colorBallsAllCurrent = mMainMaskView.getColorballs();
            mMainMaskView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            mZoomableView.setMaskView(mMainMaskView);
            mMainMaskView.setOnUpCallback(new DrawView.OnUpCallback() {


                @Override
                public void onTouchInside(Point point, ArrayList<ColorBall> colorBalls) {

                }

                @Override
                public void onTouchInside1(Point point, ArrayList<ColorBall> colorBalls) {

                    // Fires when the user confirms a point inside the drawn area. It moves the
                    // last area to step 1, gives it the current glass colour and applies that with
                    // isNewAreaSelected=true.
                    mImageViewFillfull.setVisibility(View.VISIBLE);
                    // The point and balls are stored both in the temp fields and on the last area,
                    // so product picks and fill-full can use that outline again.
                    hideToast();

                    mLayoutReflection.setEnabled(true);
                    Log.d("openCV", "start here.");
                    Log.d("openCV", "point : " + point.toString());
                    Log.d("openCV", "ColorBall : " + colorBalls.toString());
                    colorBallsAllCurrent = colorBalls;
                    tempTouchPoint = point;
                    tempColorBall = colorBalls;

                    if (selectedAreaModelList != null && selectedAreaModelList.size() > 0) {
                        selectedAreaModelList.get(selectedAreaModelList.size() - 1).totalSteps = 1;
                        selectedAreaModelList.get(selectedAreaModelList.size() - 1).selectedTouchPoint = point;
                        selectedAreaModelList.get(selectedAreaModelList.size() - 1).selectedColorBallList = colorBalls;
                        selectedAreaModelList.get(selectedAreaModelList.size() - 1).selectedColor = mSelectedGlassModel;

                        fillColorToArea(selectedAreaModelList.get(selectedAreaModelList.size() - 1).selectedTouchPoint, selectedAreaModelList.get(selectedAreaModelList.size() - 1).selectedColorBallList, true);
                    }
                    changeControlBgColor();
                    isNewAreaSelected = false;
                }
            });

            // onCreate passes true, so the first drawing view goes to the zoom view but not into
            // the layout. Only a later Selection tap adds one to the screen.
            if (!isInit) {
                mLayoutMaskView.addView(mMainMaskView);
            }

            mLayoutMaskView.invalidate();
            makeToastNew(getResources().getString(R.string.toast_choose_the_wall_color));

        }
    }

    /**
     * Fills the outline given by colorBalls with the last area's glass colour and pushes the
     * result as an undo state. It drops any reflection on top first and applies it again
     * afterwards, then pulses Reflection and allows it by clearing isWallcolor. Nothing happens
     * without a chosen glass.
     */
    public void fillColorToArea(Point point, ArrayList<ColorBall> colorBalls, Boolean isNewAreaSelected) {
        if (mSelectedGlassModel != null) {
            mImgGlassView.setVisibility(View.VISIBLE);
            final Bitmap srcBitmap = mImgMain.getDrawingCache(true);
            mProgressBar.setVisibility(View.VISIBLE);
            Log.d("openCV", "Bitmap : " + srcBitmap.toString());

            // After a wall paint, isWallcolor is true and the top entry is left in place, so the
            // glass is drawn on the painted image.
            if (reflection_value == 1 && !isWallcolor) {
                UNDO_LIST.pop();
                Mat matf = UNDO_LIST.lastElement();
                matToBitmap(matf);
            }

            // Both captures come from the drawing cache, after any pop above has been shown, so
            // they hold the image without the reflection.
            Bitmap mainImage = mImgMain.getDrawingCache(true);

            Bitmap mainImage2 = mImgMain.getDrawingCache(true);

            // Turns the outline's colour balls into a black-and-white polygon mask for the helper.
            Bitmap polygonMaskedImages =
                    startReplacingColorInImage.getInstance().setBitmap(mainImage2)
                            .setPoint(colorBalls)
                            .getBlackWhitePolygonImages();

            // The colour comes from the last area, not from the glass argument. onTouchInside1
            // copies mSelectedGlassModel there before calling, and an empty list skips the fill.
            if (selectedAreaModelList != null && selectedAreaModelList.size() > 0) {

                getMaskImageForPolygonForImage instance = getMaskImageForPolygonForImage.getInstance();
                getMaskImageForPolygonForImage.setIsNewAreaSelected(isNewAreaSelected);
                instance.setFullColor(false).setOriginalImage(mainImage).setPolygonShapeMaskImage(polygonMaskedImages)
                        .setColorGlassPosition(selectedAreaModelList.get(selectedAreaModelList.size() - 1).selectedColor.getPosition())
                        .setColorGlass(Color.parseColor(selectedAreaModelList.get(selectedAreaModelList.size() - 1).selectedColor.getColorCode())).setTouchPoint(point).OnListener(new getMaskImageForPolygonForImage.OnResult() {
                    @Override
                    public void OnMat(Mat glassMat) {
                        try {
                            // Every glass result becomes a new undo entry and the base for later
                            // reflections.
                            UNDO_LIST.push(glassMat);
                            matToBitmap(glassMat);
                            tempReflcationOriginal = glassMat;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).setProcessing();
            }


            // A reflection removed above is applied again on the new glass with currentModel,
            // unless only the original is left on the stack.
            if (reflection_value == 1) {

                mLayoutAdditionalControls.removeAllViews();

                if (UNDO_LIST.size() != 1) {
                    setSelection(2);
                    mReflectionSelected = true;
                    mImgMain.setImageBitmap(getMaskImageForPolygonForImage.getInstance().getOriginalImage());
                    editingUIImg = mImgMain.getDrawingCache(true);
                    AddReflectionImage.getInstance().setContext(getApplicationContext()).setEditingUIImage(editingUIImg).setImageModel(currentModel).ReflectionProcessing(new AddReflectionImage.CallBack() {
                        @Override
                        public void onReflectionMat(Mat resizedReflectionIplImg) {
                            try {
                                reflection_value = 1;
                                UNDO_LIST.push(resizedReflectionIplImg);
                                matToBitmap(resizedReflectionIplImg);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }


            }
            Log.d("openCV", "applyGlassEffect : applyGlassEffect");
            mProgressBar.setVisibility(View.GONE);
            // The reflection hint shows only once per screen.
            if (!mReflectionToastShown) {
                Log.d("openCV", "mReflectionToastShown : " + mReflectionToastShown);
                makeToast(getResources().getString(R.string.apply_reflection_effect));

                mReflectionToastShown = true;
            } else {
                Log.d("openCV", "mReflectionToastShown :null  " + mReflectionToastShown);

            }
            if (mImgGlassView.getListMaskedBitmaps().size() > 0) {
                Log.d("openCV", "mImgGlassView : " + mImgGlassView);


                if (!mTxtSave.isEnabled()) {
                    mTxtSave.setEnabled(true);
                }
            } else {
                Log.d("openCV", "mImgGlassView : null " + mImgGlassView);

            }
            // Pulses the Reflection button to point to the next step.
            startOrCancelAnimations(3);
            // Clearing this lets the Reflection button open for the new glass.
            isWallcolor = false;
        } else {
            Log.d("openCV", "mSelectedGlassModel : null.......");
        }
    }

    /**
     * Shows a short system toast at the top of the screen, restyled with the app's toast
     * background, padding and white text.
     */
    public void makeToast(String msg) {
        Toast toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT);
        View toastView = toast.getView();
        toastView.setBackgroundResource(R.drawable.toast_bg);
        toastView.setPadding(25, 20, 25, 20);
        TextView text = (TextView) toastView.findViewById(android.R.id.message);
        text.setTextColor(Color.WHITE);
        toast.setGravity(Gravity.TOP, 0, 0);
        toast.show();
    }

    /**
     * Shows a message in the in-layout toast text view with a one-second fade-in. It stays until
     * hideToast hides it.
     */
    public void makeToastNew(String message) {

        mToastAll.setVisibility(View.VISIBLE);
        Animation fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setInterpolator(new DecelerateInterpolator());
        fadeIn.setDuration(1000);
        AnimationSet animation = new AnimationSet(false);
        animation.addAnimation(fadeIn);
        mToastAll.setText(message);
        mToastAll.setAnimation(animation);

    }

    /**
     * Only acts when the text view is visible. A short fade-out is attached, and the view is set
     * GONE in the same call.
     */
    public void hideToast() {
        if (mToastAll.getVisibility() == View.VISIBLE) {
            Animation fadeOut = new AlphaAnimation(1, 0);
            fadeOut.setInterpolator(new AccelerateInterpolator());
            fadeOut.setStartOffset(200);
            fadeOut.setDuration(200);

            AnimationSet animation = new AnimationSet(false);
            animation.addAnimation(fadeOut);

            mToastAll.setAnimation(animation);
            mToastAll.setVisibility(View.GONE);
        }

    }

    /**
     * Static, so it is shared by every instance of this screen. onStop cancels it.
     */
    private static Toast informationToast;

    /**
     * Static list of shown information toasts. onStop cancels each one and empties the list.
     */
    private static ArrayList<Toast> informationToastArray = new ArrayList<>();
}
