/*
 * Robolectric tests that run MainActivity end to end. TestSupport helpers grant location and walk
 * or feed fixes northward from its LAT and LON. The tests then read the saved trail from
 * TrailPreferencesStore and the fog's alpha at chosen points. They cover fog clearing and trail
 * saving, the trail and camera after a relaunch, the background-tracking setup and the service
 * that keeps recording while the activity is paused, and the permission request on a first launch.
 */
package com.dorrifen.helloworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.dorrifen.helloworld.map.GeoPoint;
import com.dorrifen.helloworld.map.TrailPreferencesStore;

import java.util.List;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;

import com.dorrifen.helloworld.location.BackgroundTrackingService;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.maplibre.android.camera.CameraPosition;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/**
 * Native graphics mode gives Robolectric real bitmap drawing instead of no-op stubs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocationJobsTest {

    @Test
    public void movingRevealsFogAndSavesTrail() {
        TestSupport.grantLocation();
        // setup() runs create, start and resume, so the activity is live before the walk.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        TestSupport.walkNorth(0, 60);

        List<GeoPoint> trail = new TrailPreferencesStore(activity).load();
        // At least two points were stored, so more than the starting point was saved.
        assertTrue("trail " + trail.size(), trail.size() >= 2);
        // The filter blends, so the saved tip trails the walker but has moved well north.
        assertTrue(trail.get(trail.size() - 1).getLatitude() > TestSupport.LAT + 30 / 111_320d);

        // Cleared along the walk, fog beside it.
        assertEquals(0, TestSupport.fogAlphaAt(activity, new GeoPoint(TestSupport.LAT + 20 / 111_320d, TestSupport.LON)));
        // A point 0.00065 degrees of longitude east of the start stays fully fogged (alpha 0xFF),
        // so clearing follows the path, not the whole area.
        assertEquals(0xFF, TestSupport.fogAlphaAt(activity, new GeoPoint(TestSupport.LAT, TestSupport.LON + 0.00065)));
    }

    @Test
    public void trailSurvivesRestartAndCameraCentresOnItsEnd() {
        TestSupport.grantLocation();
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.walkNorth(0, 40);
        // Full teardown, so the second activity can see only what the first one stored.
        first.pause().stop().destroy();
        // Location is revoked before the relaunch, so the second launch is checked against stored
        // data.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);

        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();

        GeoPoint last = new TrailPreferencesStore(second).loadLastPoint();
        // The stored tip is still over 20 m north after the relaunch.
        assertTrue(last.getLatitude() > TestSupport.LAT + 20 / 111_320d);
        CameraPosition camera = TestSupport.map(second).getCameraPosition();
        // The camera targets the stored last point to within 1e-7 degrees, at zoom 19.
        assertEquals(last.getLatitude(), camera.target.getLatitude(), 1e-7);
        assertEquals(19d, camera.zoom, 0.001);
    }

    @Test
    public void backgroundModeWalksThroughRequirementsThenServiceKeepsTracking() {
        Application app = RuntimeEnvironment.getApplication();
        TestSupport.grantLocation();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        TestSupport.walkNorth(0, 10);

        // With only foreground location granted, the toggle opens the app details settings, and
        // the status lists the three requirements still missing.
        TestSupport.click(activity, "Keep tracking when app is hidden");
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals("Missing: background location, notifications, battery exemption. "
                + "Tap 'Check background access' to continue setup.", TestSupport.text(activity, "Missing").getText().toString());

        // Granting background location and checking again moves on to the notification request,
        // code 1003.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        TestSupport.click(activity, "Check background access");
        assertEquals(1003, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The granted result for 1003 moves on to the battery exemption screen.
        activity.onRequestPermissionsResult(1003, new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{0});
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(activity).getNextStartedActivity().getAction());
        PowerManager powerManager = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        shadowOf(powerManager).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        // With the exemption set, the check reports Ready.
        TestSupport.click(activity, "Check background access");
        assertTrue(TestSupport.text(activity, "Ready.") != null);

        // Pausing the activity starts BackgroundTrackingService.
        controller.pause();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BackgroundTrackingService.class.getName(), started.getComponent().getClassName());
        int before = new TrailPreferencesStore(app).countPoints();
        GeoPoint far = new GeoPoint(TestSupport.LAT + 60 / 111_320d, TestSupport.LON);
        // The point 60 m north is still fogged before the service records anything.
        assertEquals(0xFF, TestSupport.fogAlphaAt(activity, far));
        // The service is built from the very intent the activity started and given one start
        // command.
        ServiceController<BackgroundTrackingService> service =
                Robolectric.buildService(BackgroundTrackingService.class, started).create().startCommand(0, 1);
        assertTrue(shadowOf(service.get()).isLastForegroundNotificationAttached());
        // Five fixes at 15 m steps, from 15 to 75 m, each after 14 s of idle time. The last one
        // passes the 60 m point.
        for (int north = 15; north <= 75; north += 15) {
            ShadowLooper.idleMainLooper(14, TimeUnit.SECONDS);
            TestSupport.feed(TestSupport.fix(north, 0));
        }
        assertTrue(new TrailPreferencesStore(app).countPoints() > before);

        // Resuming stops the service. After it is destroyed, the activity shows what it recorded:
        // the tip lies beyond the 60 m point and the fog there is cleared.
        controller.resume();
        assertEquals(BackgroundTrackingService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        GeoPoint tip = new TrailPreferencesStore(app).loadLastPoint();
        assertTrue(tip.getLatitude() > far.getLatitude());
        assertEquals(0, TestSupport.fogAlphaAt(activity, far));

        // Turning the toggle off reports Disabled and stops the service again.
        TestSupport.click(activity, "Keep tracking when app is hidden");
        assertTrue(TestSupport.text(activity, "Disabled.") != null);
        assertEquals(BackgroundTrackingService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void withoutPermissionAppAsksAndGrantStartsUpdates() {
        // No permission is granted, so launching asks for location with code 1001.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1001, request.requestCode);

        TestSupport.grantLocation();
        // Both requested permissions are answered with 0, which is
        // PackageManager.PERMISSION_GRANTED.
        activity.onRequestPermissionsResult(1001, request.requestedPermissions, new int[]{0, 0});
        TestSupport.walkNorth(0, 20);

        // Updates start after the grant, so the walk saves at least one point.
        assertTrue(new TrailPreferencesStore(RuntimeEnvironment.getApplication()).countPoints() >= 1);
    }
}
