/*
 * Checks that each of the three scrim inset layouts paints its scrim over the inset bands. Each
 * layout is built with a scrimInsetForeground attribute, given insets through fitSystemWindows and
 * drawn into a 100 by 200 bitmap with native graphics. Pixels inside the top, bottom, left and
 * right bands must be the scrim colour, and the centre must not be. A second test checks that no
 * scrim is drawn at the top before any insets are given.
 */
package com.selberia.radiotegal;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScrimInsetsLayoutTest {

    /**
     * This must equal the #FFFF0000 attribute value. Color.RED is opaque red, so getPixel matches
     * only where the scrim is drawn fully opaque.
     */
    private static final int SCRIM = Color.RED;

    private static AttributeSet scrimAttributes() {
        // The attribute set supplies the scrim colour directly, so no layout XML or theme is
        // needed.
        return Robolectric.buildAttributeSet().addAttribute(R.attr.scrimInsetForeground, "#FFFF0000").build();
    }

    private static Bitmap render(View view) {
        // Measuring exactly 100 by 200 and laying out at the origin makes view coordinates equal
        // bitmap pixels, and the sample points rely on that.
        view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 100, 200);
        Bitmap bitmap = Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Insets of 10 at the top, 20 at the bottom and 5 on each side of a 100 x 200 view.
     */
    private static void assertDrawsBands(View view) {
        Bitmap bitmap = render(view);
        // The sample points fall inside each band. y 5 lies in the top band from 0 to 10, y 190 in
        // the bottom band from 180 to 200, and x 2 and x 97 in the side bands 0 to 5 and 95 to
        // 100. (50,100) lies outside every band.
        assertEquals(SCRIM, bitmap.getPixel(50, 5));
        assertEquals(SCRIM, bitmap.getPixel(50, 190));
        assertEquals(SCRIM, bitmap.getPixel(2, 100));
        assertEquals(SCRIM, bitmap.getPixel(97, 100));
        assertNotEquals(SCRIM, bitmap.getPixel(50, 100));
    }

    @Test
    public void eachLayoutPaintsItsScrimOverTheInsetBands() {
        // Rect takes left, top, right, bottom, so the insets are 5 on each side, 10 at the top and
        // 20 at the bottom.
        Rect insets = new Rect(5, 10, 5, 20);
        ScrimInsetsFrameLayout frame = new ScrimInsetsFrameLayout(RuntimeEnvironment.getApplication(), scrimAttributes());
        frame.fitSystemWindows(insets);
        assertDrawsBands(frame);
        ScrimInsetsLinearLayout linear = new ScrimInsetsLinearLayout(RuntimeEnvironment.getApplication(), scrimAttributes());
        linear.fitSystemWindows(insets);
        assertDrawsBands(linear);
        ScrimInsetsRelativeLayout relative = new ScrimInsetsRelativeLayout(RuntimeEnvironment.getApplication(), scrimAttributes());
        relative.fitSystemWindows(insets);
        assertDrawsBands(relative);
    }

    @Test
    public void nothingIsPaintedBeforeInsetsArrive() {
        ScrimInsetsFrameLayout frame = new ScrimInsetsFrameLayout(RuntimeEnvironment.getApplication(), scrimAttributes());
        // Without fitSystemWindows there are no insets, so the pixel that would be in the top band
        // stays unpainted.
        assertNotEquals(SCRIM, render(frame).getPixel(50, 5));
    }
}
