package com.nornelin.glassgallery.view;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nornelin.glassgallery.R;
import com.nornelin.glassgallery.utils.Constant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.ByteArrayOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Save and share, cancel, help (edit and home), each run from the launcher's Try it out. */
@RunWith(RobolectricTestRunner.class)
public class SaveCancelHelpTest {

    private HomeActivity home;

    private EditImageActivity openTryItOut() {
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.layout_try_it_out).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        return start(intent);
    }

    private static EditImageActivity start(Intent intent) {
        EditImageActivity edit = Robolectric.buildActivity(EditImageActivity.class, intent).setup().get();
        idle();
        return edit;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Products → first swatch → wall button: the wall is painted and Save becomes enabled. */
    private static void paintWall(EditImageActivity edit) {
        edit.findViewById(R.id.layout_products).performClick();
        idle();
        RecyclerView swatches = (RecyclerView) edit.findViewById(R.id.list_images);
        View first = swatches.getChildAt(0);
        tap(swatches, (first.getLeft() + first.getRight()) / 2f, (first.getTop() + first.getBottom()) / 2f);
        edit.findViewById(R.id.image_fill_full_wall).performClick();
        idle();
    }

    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    private static AlertDialog click(int button) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(button).performClick();
        idle();
        return dialog;
    }

    private static int shownPixel(Activity activity) {
        Bitmap shown = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.img_main)).getDrawable()).getBitmap();
        return shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 4);
    }

    @Test
    public void saveAsksForStorageThenInsertsTheImageAndOffersShareOrExit() {
        EditImageActivity edit = openTryItOut();
        paintWall(edit);
        View save = edit.findViewById(R.id.save_done_holder);
        assertTrue(save.isEnabled());

        save.performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(edit).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        edit.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});

        ShadowContentResolver resolver = shadowOf(edit.getContentResolver());
        Uri saved = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1);
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        resolver.registerOutputStream(saved, written);
        click(AlertDialog.BUTTON_POSITIVE);                      // "Yes" on "save this image?"
        ShadowContentResolver.InsertStatement insert = resolver.getInsertStatements().get(0);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.getUri());
        assertTrue(insert.getContentValues().getAsString(MediaStore.Images.Media.DISPLAY_NAME).startsWith("SG_Img_"));
        Bitmap image = BitmapFactory.decodeByteArray(written.toByteArray(), 0, written.size());
        assertEquals(edit.findViewById(R.id.img_main).getWidth(), image.getWidth());

        click(AlertDialog.BUTTON_POSITIVE);                      // "Share"
        Intent chooser = shadowOf(edit).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(saved, send.getParcelableExtra(Intent.EXTRA_STREAM));

        save.performClick();                                     // permission held now: straight to the confirm dialog
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(2, resolver.getInsertStatements().size());
        click(AlertDialog.BUTTON_NEGATIVE);                      // "Exit"
        assertTrue(edit.isFinishing());
    }

    @Test
    public void cancelOffersRevertNewImageOrDismiss() {
        EditImageActivity edit = openTryItOut();
        Intent started = edit.getIntent();
        int original = shownPixel(edit);
        paintWall(edit);
        assertNotEquals(original, shownPixel(edit));

        edit.findViewById(R.id.cancel_holder).performClick();
        AlertDialog dialog = click(AlertDialog.BUTTON_NEUTRAL);  // "Dismiss"
        assertFalse(dialog.isShowing());
        assertFalse(edit.isFinishing());

        edit.onBackPressed();
        click(AlertDialog.BUTTON_POSITIVE);                      // "Revert to original"
        assertTrue(edit.isFinishing());
        Intent restart = shadowOf(edit).getNextStartedActivity();
        assertEquals(EditImageActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals(started.getStringExtra(Constant.KEY_EDIT_IMAGE_PATH), restart.getStringExtra(Constant.KEY_EDIT_IMAGE_PATH));
        EditImageActivity reverted = start(restart);
        assertEquals(original, shownPixel(reverted));

        reverted.onBackPressed();
        click(AlertDialog.BUTTON_NEGATIVE);                      // "New image"
        assertTrue(reverted.isFinishing());
        assertNull(shadowOf(reverted).getNextStartedActivity());
    }

    @Test
    public void helpShowsItsItemsUntilClosedAndTheButtonShowsItAgain() {
        EditImageActivity edit = openTryItOut();
        closeHelp(home, "home_help", "Camera");
        assertNull(Robolectric.buildActivity(HomeActivity.class).setup().get().getFragmentManager().findFragmentByTag("help"));

        closeHelp(edit, "edit_help", "Select an area");
        EditImageActivity again = start(edit.getIntent());
        assertNull(again.getFragmentManager().findFragmentByTag("help"));
        again.findViewById(R.id.help_holder).performClick();
        idle();
        assertNotNull(again.getFragmentManager().findFragmentByTag("help"));
    }

    /** The help shown on first run lists three items; its close button stores the preference. */
    private static void closeHelp(Activity activity, String pref, String firstTitle) {
        DialogFragment help = (DialogFragment) activity.getFragmentManager().findFragmentByTag("help");
        assertTrue(help.getDialog().isShowing());
        RecyclerView items = (RecyclerView) help.getDialog().findViewById(R.id.helpRV);
        assertEquals(3, items.getChildCount());
        assertEquals(firstTitle, ((TextView) items.getChildAt(0).findViewById(R.id.title)).getText().toString());

        help.getDialog().findViewById(R.id.imageClose).performClick();
        idle();
        assertFalse(help.isAdded());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(pref, false));
    }
}
