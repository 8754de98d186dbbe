/*
 * Boots MainActivity through Robolectric's full setup cycle and checks that the on-screen controls
 * and the attribution text are present, and that a map view sits at the expected place in the view
 * tree. It then renders the laid-out content into a 1080 by 1920 bitmap and writes it to a PNG
 * file under target.
 */
package com.dorrifen.helloworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.maplibre.android.maps.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Launches the app as its start command does and saves what the screen shows to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenTest {

    @Test
    public void launchShowsMapScreenWithFogButtonsAndAttribution() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs queued main-thread tasks so that views added or updated after setup are present
        // before they are looked up.
        ShadowLooper.idleMainLooper();
        ViewGroup root = TestSupport.root(activity);

        assertEquals("⌖", TestSupport.text(activity, "⌖").getText().toString());
        assertEquals("↗", TestSupport.text(activity, "↗").getText().toString());
        assertEquals(View.VISIBLE, TestSupport.text(activity, "Data: (c) OpenStreetMap").getVisibility());
        assertTrue(TestSupport.text(activity, "Data: (c) OpenStreetMap").getText().toString().endsWith("Maps (c) Tracestrack"));
        // The map view must be the first child of the content's first container, and TestSupport's
        // fog and scrim lookups index into that same container.
        assertTrue(root.getChildAt(0) instanceof ViewGroup
                && ((ViewGroup) root.getChildAt(0)).getChildAt(0) instanceof MapView);
        assertEquals("☰", TestSupport.text(activity, "☰").getText().toString());

        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screen.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so the quality argument of 100 has no effect. The path is relative
            // to the working directory, so the target folder must already exist or the stream
            // constructor throws.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        // Masking keeps only the alpha byte, so this requires the centre pixel (540, 960) to be
        // fully opaque, whatever its colour.
        assertEquals(0xFF000000, bitmap.getPixel(540, 960) & 0xFF000000);
    }
}
