package com.dorrifen.helloworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import com.dorrifen.helloworld.map.GeoPoint;
import com.dorrifen.helloworld.map.TrailPreferencesStore;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocationJobsTest {

    @Test
    public void movingRevealsFogAndSavesTrail() {
        TestSupport.grantLocation();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        TestSupport.walkNorth(0, 60);

        List<GeoPoint> trail = new TrailPreferencesStore(activity).load();
        assertTrue("trail " + trail.size(), trail.size() >= 2);
        // The filter blends, so the saved tip trails the walker but has moved well north.
        assertTrue(trail.get(trail.size() - 1).getLatitude() > TestSupport.LAT + 30 / 111_320d);

        ViewGroup root = TestSupport.root(activity);
        View fog = ((ViewGroup) root.getChildAt(0)).getChildAt(1);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        fog.draw(new Canvas(bitmap));
        // The camera follows the user, so the user stands at the centre: cleared there, fog far away.
        assertEquals(0, bitmap.getPixel(540, 960 + 20) >>> 24);
        assertEquals(0xFF, bitmap.getPixel(20, 1900) >>> 24);
    }

    @Test
    public void withoutPermissionAppAsksAndGrantStartsUpdates() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1001, request.requestCode);

        TestSupport.grantLocation();
        activity.onRequestPermissionsResult(1001, request.requestedPermissions, new int[]{0, 0});
        TestSupport.walkNorth(0, 20);

        assertTrue(new TrailPreferencesStore(RuntimeEnvironment.getApplication()).countPoints() >= 1);
    }
}
