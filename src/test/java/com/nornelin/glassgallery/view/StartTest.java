package com.nornelin.glassgallery.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.nornelin.glassgallery.R;
import com.nornelin.glassgallery.utils.Constant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Core;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app starts from its launcher, and Try it out opens the edit screen on the sample room. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void tryItOutOpensTheEditScreenOnTheSampleRoom() {
        assertTrue(Fresco.hasBeenInitialized());
        assertNotNull(Core.getVersionString());

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertNotNull("home help on first run", home.getFragmentManager().findFragmentByTag("help"));

        home.findViewById(R.id.layout_try_it_out).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(EditImageActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.hasExtra(Constant.TryItOutMaskfilekey));

        EditImageActivity edit = Robolectric.buildActivity(EditImageActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        BitmapDrawable shown = (BitmapDrawable) ((ImageView) edit.findViewById(R.id.img_main)).getDrawable();
        assertEquals(640, shown.getBitmap().getWidth());
        assertEquals(480, shown.getBitmap().getHeight());
        assertFalse(edit.isFinishing());
    }

    @Test
    public void cameraAndGalleryOpenTheEditScreenOnTheScaledPhoto() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Bitmap photo = Bitmap.createBitmap(2048, 1536, Bitmap.Config.ARGB_8888);

        home.findViewById(R.id.layout_camera).performClick();
        Intent capture = shadowOf(home).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = home.getContentResolver().openOutputStream(output)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(home).receiveResult(capture, Activity.RESULT_OK, null);
        assertOpensScaledPhoto(home);

        home.findViewById(R.id.layout_gallery).performClick();
        Intent pick = shadowOf(home).getNextStartedActivity();
        File picked = new File(home.getFilesDir(), "picked.png");
        try (OutputStream out = new FileOutputStream(picked)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertOpensScaledPhoto(home);
    }

    private static void assertOpensScaledPhoto(HomeActivity home) {
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(EditImageActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(home).getBoolean(Constant.isFromGallaryKey, false));
        Bitmap opened = BitmapFactory.decodeFile(Uri.parse(intent.getStringExtra(Constant.KEY_EDIT_IMAGE_PATH)).getPath());
        assertEquals(1024, opened.getWidth());
        assertEquals(768, opened.getHeight());
    }
}
