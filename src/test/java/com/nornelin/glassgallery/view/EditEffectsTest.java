package com.nornelin.glassgallery.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Spinner;

import com.nornelin.glassgallery.R;
import com.nornelin.glassgallery.model.ImageModel;
import com.nornelin.glassgallery.utils.Constant;
import com.nornelin.glassgallery.utils.GlassView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static com.nornelin.glassgallery.view.EditAreaTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Reflection, lights, wall colour, run from the launcher (Gallery, or Try it out for the wall). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h400dp-land-mdpi", shadows = EditAreaTest.ToastWithView.class)
public class EditEffectsTest {

    private static EditImageActivity openTryItOut() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.layout_try_it_out).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        return start(intent);
    }

    @Test
    public void reflectionBlendsIntoTheGlassAreaOnly() throws Exception {
        EditImageActivity edit = openFromGallery();
        glassOnWindow(edit);
        Bitmap glass = shown(edit).copy(Bitmap.Config.ARGB_8888, false);

        edit.findViewById(R.id.layout_reflection).performClick();
        idle(100);
        RecyclerView reflections = (RecyclerView) edit.findViewById(R.id.list_reflections);
        assertEquals(3, reflections.getChildCount());
        gesture(reflections, 40, 40);
        Bitmap reflected = shown(edit);
        assertTrue(Math.abs(Color.red(glass.getPixel(200, 150)) - Color.red(reflected.getPixel(200, 150))) > 10);
        assertSameColor(glass.getPixel(300, 150), reflected.getPixel(300, 150));   // in the area, no glass there
        assertSameColor(glass.getPixel(150, 100), reflected.getPixel(150, 100));   // outside the area

        reflected = reflected.copy(Bitmap.Config.ARGB_8888, false);
        edit.findViewById(R.id.layout_reflection).performClick();                   // closes the emptied panel
        idle(600);
        edit.findViewById(R.id.layout_reflection).performClick();
        idle(100);
        reflections = (RecyclerView) edit.findViewById(R.id.list_reflections);
        View second = reflections.getChildAt(1);
        gesture(reflections, second.getLeft() + 40, second.getTop() + 40);        // a second reflection
        assertFalse(reflected.sameAs(shown(edit)));
        edit.findViewById(R.id.undo_holder).performClick();
        assertTrue(reflected.sameAs(shown(edit)));
        edit.findViewById(R.id.undo_holder).performClick();
        assertTrue(glass.sameAs(shown(edit)));
    }

    @Test
    public void aLightChoiceDrawsOnTheGlassView() {
        EditImageActivity edit = openTryItOut();
        chooseProduct(edit, 6);
        edit.findViewById(R.id.layout_lights).performClick();
        idle(100);
        ((Spinner) edit.findViewById(R.id.spinner_sources)).setSelection(1);     // two sources
        edit.findViewById(R.id.layout_size_md).performClick();
        edit.findViewById(R.id.img_light_top_center).performClick();
        idle(0);

        View glassView = edit.findViewById(R.id.img_glass_view);
        Bitmap lights = Bitmap.createBitmap(glassView.getWidth(), glassView.getHeight(), Bitmap.Config.ARGB_8888);
        glassView.draw(new Canvas(lights));
        int w = lights.getWidth();
        assertTrue(Color.alpha(lights.getPixel(w / 3, 10)) > 0);
        assertTrue(Color.alpha(lights.getPixel(2 * w / 3, 10)) > 0);
        assertEquals(0, Color.alpha(lights.getPixel(w / 2, 10)));
        assertEquals(0, Color.alpha(lights.getPixel(w / 2, lights.getHeight() / 2)));
    }

    @Test
    public void aClearedGlassViewStillDrawsWithAReflectionSet() {
        GlassView glassView = (GlassView) openTryItOut().findViewById(R.id.img_glass_view);
        glassView.applyReflectionEffect(new ImageModel("1", "img_reflection_glossy_1"));
        glassView.clearGlassView();
        glassView.draw(new Canvas(Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888)));
    }

    /** Glass, then the wall: the glass stays; a tap after it colours; a reflection covers both glass areas only. */
    @Test
    public void wallColourKeepsTheGlassAndGlassAndReflectionGoOnAfterIt() {
        EditImageActivity edit = openTryItOut();
        int color = glassOnWindow(edit);
        Bitmap glass = shown(edit).copy(Bitmap.Config.ARGB_8888, false);
        edit.findViewById(R.id.image_fill_full_wall).performClick();
        assertSameColor(glass.getPixel(200, 150), shown(edit).getPixel(200, 150));
        assertEquals(hue(color), hue(shown(edit).getPixel(300, 150)), 3);   // the wall, in the area but not glass

        gesture(zoom(edit), 330, 250);                                      // the floor inside the area
        Bitmap floor = shown(edit).copy(Bitmap.Config.ARGB_8888, false);
        assertEquals(hue(color), hue(floor.getPixel(330, 250)), 3);
        edit.findViewById(R.id.layout_reflection).performClick();
        idle(100);
        gesture(edit.findViewById(R.id.list_reflections), 40, 40);
        Bitmap reflected = shown(edit);
        assertTrue(Math.abs(Color.red(floor.getPixel(200, 150)) - Color.red(reflected.getPixel(200, 150))) > 10);
        assertTrue(Math.abs(Color.red(floor.getPixel(330, 250)) - Color.red(reflected.getPixel(330, 250))) > 10);
        assertSameColor(floor.getPixel(300, 150), reflected.getPixel(300, 150));
    }

    @Test
    public void wallColourPaintsTheMaskedWallInTheChosenHue() {
        EditImageActivity edit = openTryItOut();
        Bitmap room = BitmapFactory.decodeFile(Constant.ReflactionImagePath + Constant.TryItOut);
        int color = chooseProduct(edit, 6);
        View wallButton = edit.findViewById(R.id.image_fill_full_wall);
        assertEquals(View.VISIBLE, wallButton.getVisibility());

        wallButton.performClick();
        Bitmap wall = shown(edit);
        assertEquals(hue(color), hue(wall.getPixel(320, 100)), 3);               // wall (mask white)
        assertEquals(hue(color), hue(wall.getPixel(20, 300)), 3);
        assertSameColor(room.getPixel(160, 160), wall.getPixel(160, 160));       // window (mask black)
        assertSameColor(room.getPixel(320, 400), wall.getPixel(320, 400));       // floor (mask black)
        assertFalse(room.sameAs(wall));

        int second = chooseProduct(edit, 8);                                 // another colour, then the wall again
        assertEquals(View.VISIBLE, wallButton.getVisibility());
        wallButton.performClick();
        assertEquals(hue(second), hue(shown(edit).getPixel(320, 100)), 3);
    }
}
