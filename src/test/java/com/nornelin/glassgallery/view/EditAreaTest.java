package com.nornelin.glassgallery.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nornelin.glassgallery.R;
import com.nornelin.glassgallery.utils.ColorBall;
import com.nornelin.glassgallery.utils.Constant;
import com.nornelin.glassgallery.utils.DrawView;
import com.nornelin.glassgallery.utils.EliminateView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Mark an area, choose a product, apply glass and fill full, undo, run from the launcher's Gallery on a
 * copy of the sample room. The photo shows at x 91..549, y 0..344; its window at x 148..263, y 43..186; the default
 * area is 160,120 .. 360,270, so a tap at (200,150) hits the window and (300,150) the wall inside the area.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h400dp-land-mdpi", shadows = EditAreaTest.ToastWithView.class)
public class EditAreaTest {

    /** Text toasts keep their view, as on a device for the manifest's targetSdkVersion 29 (makeToast styles it). */
    @Implements(Toast.class)
    public static class ToastWithView extends ShadowToast {
        @Implementation
        protected static Toast makeText(Context context, CharSequence text, int duration) {
            Toast toast = ShadowToast.makeText(context, text, duration);
            TextView message = new TextView(context);
            message.setId(android.R.id.message);
            toast.setView(message);
            return toast;
        }
    }

    static EditImageActivity openFromGallery() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        File photo = new File(Constant.ReflactionImagePath, "gallery_photo.png");
        try (InputStream in = home.getResources().openRawResource(R.drawable.sample_room)) {
            Files.copy(in, photo.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        home.findViewById(R.id.layout_gallery).performClick();
        Intent pick = shadowOf(home).getNextStartedActivityForResult().intent;
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        return start(shadowOf(home).getNextStartedActivity());
    }

    static EditImageActivity start(Intent intent) {
        EditImageActivity edit = Robolectric.buildActivity(EditImageActivity.class, intent).setup().get();
        idle(0);
        return edit;
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A gesture through the given points: DOWN at the first, MOVE to each next one, UP at the last. */
    static void gesture(View view, float... xy) {
        long now = SystemClock.uptimeMillis();
        int last = xy.length - 2;
        for (int i = 0; i <= last; i += 2) {
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + i, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, xy[i], xy[i + 1], 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + xy.length, MotionEvent.ACTION_UP, xy[last], xy[last + 1], 0));
        idle(0);
    }

    static View zoom(Activity edit) {
        return edit.findViewById(R.id.view_zoom);
    }

    static DrawView area(Activity edit) {
        return (DrawView) ((ViewGroup) edit.findViewById(R.id.layout_mask_views)).getChildAt(0);
    }

    static Bitmap shown(Activity edit) {
        return ((BitmapDrawable) ((ImageView) edit.findViewById(R.id.img_main)).getDrawable()).getBitmap();
    }

    static float hue(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        return hsv[0];
    }

    static void assertSameColor(int expected, int actual) {
        assertTrue(Integer.toHexString(expected) + " vs " + Integer.toHexString(actual),
                Math.abs(Color.red(expected) - Color.red(actual)) <= 6 && Math.abs(Color.green(expected) - Color.green(actual)) <= 6
                        && Math.abs(Color.blue(expected) - Color.blue(actual)) <= 6);
    }

    /** Selection, Done: the default area becomes the area to fill. */
    static void markArea(EditImageActivity edit) {
        edit.findViewById(R.id.layout_selection).performClick();
        idle(0);
        edit.findViewById(R.id.save_done_holder).performClick();
    }

    /** Opens the product panel and taps the swatch at position; returns the swatch's colour. */
    static int chooseProduct(EditImageActivity edit, int position) {
        edit.findViewById(R.id.layout_products).performClick();
        idle(100);
        RecyclerView swatches = (RecyclerView) edit.findViewById(R.id.list_images);
        View swatch = swatches.getChildAt(position);
        int color = ((ColorDrawable) swatch.findViewById(R.id.item_img).getBackground()).getColor();
        gesture(swatches, swatch.getLeft() + 20, swatch.getTop() + 20);
        idle(600);                                                          // the panel slides out
        return color;
    }

    /** Gallery photo, area marked, a product chosen and a tap at (200,150) inside the area. */
    static int glassOnWindow(EditImageActivity edit) {
        markArea(edit);
        int color = chooseProduct(edit, 6);
        gesture(zoom(edit), 200, 150);
        return color;
    }

    @Test
    public void selectionDragsCornersAndShapeUntilDone() throws Exception {
        EditImageActivity edit = openFromGallery();
        edit.findViewById(R.id.layout_selection).performClick();
        idle(0);
        TextView save = (TextView) edit.findViewById(R.id.txt_save);
        assertEquals("DONE", save.getText().toString());
        DrawView area = area(edit);
        ColorBall first = area.getColorballs().get(0), third = area.getColorballs().get(2);

        gesture(zoom(edit), 160, 120, 150, 110, 140, 100);                  // corner 0 dragged
        assertEquals(140, first.getX());
        assertEquals(100, first.getY());
        gesture(zoom(edit), 260, 200, 270, 205, 280, 210);                  // inside, away from corners: the whole shape
        assertEquals(160, first.getX());
        assertEquals(110, first.getY());
        assertEquals(380, third.getX());
        assertEquals(280, third.getY());

        edit.findViewById(R.id.save_done_holder).performClick();             // Done
        assertEquals(edit.getString(R.string.save), save.getText().toString());
        assertTrue(edit.findViewById(R.id.layout_products).isClickable());
        gesture(zoom(edit), 160, 110, 120, 90);                             // the area is fixed now
        assertEquals(160, first.getX());
    }

    @Test
    public void eliminateViewMovesWithTheFingerAndGrabsACornerWhereItIsDrawn() {
        EliminateView view = new EliminateView(RuntimeEnvironment.getApplication()); // corners 200,180 .. 320,260
        ColorBall first = view.getColorballs().get(0), third = view.getColorballs().get(2);
        gesture(view, 260, 220, 270, 230);                                  // inside, away from corners: the whole shape
        assertEquals(330, third.getX());
        assertEquals(270, third.getY());
        gesture(view, 210, 190, 190, 170);                                  // on corner 0's drawn centre
        assertEquals(190, first.getX());
        assertEquals(170, first.getY());
    }

    @Test
    public void productPanelSelectsASwatchAndHasHelpAndMoreInfo() throws Exception {
        EditImageActivity edit = openFromGallery();
        markArea(edit);
        edit.findViewById(R.id.layout_products).performClick();
        idle(100);
        View panel = edit.findViewById(R.id.layout_additional_controls);
        assertEquals(View.VISIBLE, panel.getVisibility());
        RecyclerView swatches = (RecyclerView) edit.findViewById(R.id.list_images);
        assertEquals(26, swatches.getChildCount());

        edit.findViewById(R.id.layout_help).performClick();
        AlertDialog help = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(edit.getString(R.string.help_product), shadowOf(help).getMessage().toString());
        help.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        ExpandableListView list = (ExpandableListView) edit.findViewById(R.id.list_products);
        list.getExpandableListAdapter().getChildView(0, 1, true, null, list).findViewById(R.id.txt_more_info).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(edit).getNextStartedActivity().getAction());

        View swatch = swatches.getChildAt(8);
        int color = ((ColorDrawable) swatch.findViewById(R.id.item_img).getBackground()).getColor();
        gesture(swatches, swatch.getLeft() + 20, swatch.getTop() + 20);
        idle(600);
        assertEquals(View.GONE, panel.getVisibility());
        RecyclerView rebound = (RecyclerView) edit.findViewById(R.id.list_images);
        for (int i = 0; i < rebound.getChildCount(); i++) {
            assertEquals(i == 8, rebound.getChildAt(i).findViewById(R.id.img_border_selected).getVisibility() == View.VISIBLE);
        }
        gesture(zoom(edit), 200, 150);                                      // the area now takes that colour
        assertEquals(hue(color), hue(shown(edit).getPixel(200, 150)), 3);
    }

    @Test
    public void tapInsideTheAreaColoursItsRegionAndFillFullTheWholeArea() throws Exception {
        EditImageActivity edit = openFromGallery();
        Bitmap before = edit.findViewById(R.id.img_main).getDrawingCache(true).copy(Bitmap.Config.ARGB_8888, false);
        int color = glassOnWindow(edit);

        Bitmap glass = shown(edit);
        assertEquals(hue(color), hue(glass.getPixel(200, 150)), 3);        // tapped region, inside the area
        assertEquals(hue(color), hue(glass.getPixel(250, 180)), 3);
        assertSameColor(before.getPixel(150, 100), glass.getPixel(150, 100)); // same window, outside the area
        assertSameColor(before.getPixel(300, 150), glass.getPixel(300, 150)); // inside the area, not the tapped region
        assertSameColor(before.getPixel(400, 300), glass.getPixel(400, 300));

        edit.findViewById(R.id.image_fill_full).performClick();
        Bitmap full = shown(edit);
        assertEquals(hue(color), hue(full.getPixel(300, 150)), 3);
        assertEquals(hue(color), hue(full.getPixel(350, 260)), 3);
        assertSameColor(before.getPixel(400, 300), full.getPixel(400, 300));
    }

    @Test
    public void dragWithTouchEnabledDoesNotFillButATapDoes() throws Exception {
        EditImageActivity edit = openFromGallery();
        markArea(edit);
        chooseProduct(edit, 6);
        Bitmap before = shown(edit);
        gesture(zoom(edit), 200, 150, 230, 170, 260, 190);
        assertEquals(before, shown(edit));
        gesture(zoom(edit), 200, 150, 202, 151);
        assertNotEquals(before, shown(edit));
    }

    @Test
    public void undoStepsBackToTheOriginalPixels() throws Exception {
        EditImageActivity edit = openFromGallery();
        View main = edit.findViewById(R.id.img_main);
        Bitmap before = main.getDrawingCache(true).copy(Bitmap.Config.ARGB_8888, false);
        glassOnWindow(edit);
        Bitmap glass = shown(edit).copy(Bitmap.Config.ARGB_8888, false);
        edit.findViewById(R.id.image_fill_full).performClick();

        edit.findViewById(R.id.undo_holder).performClick();
        assertEquals(glass.getPixel(300, 150), shown(edit).getPixel(300, 150));
        assertEquals(View.VISIBLE, edit.findViewById(R.id.image_fill_full).getVisibility());

        edit.findViewById(R.id.undo_holder).performClick();
        idle(0);
        assertEquals(0, ((ViewGroup) edit.findViewById(R.id.layout_mask_views)).getChildCount());
        main.destroyDrawingCache();
        assertTrue(before.sameAs(main.getDrawingCache(true)));
    }
}
