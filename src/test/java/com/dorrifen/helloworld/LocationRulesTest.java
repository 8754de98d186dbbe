/*
 * Robolectric tests for the location rules. They check how LocationStabilityFilter accepts, blends
 * or holds back fixes, and how BestLocationChooser picks among last-known fixes by age, accuracy
 * and distance. They also check that LocationUpdateController drops network fixes for a short time
 * after a GPS fix, and the order in which BackgroundTrackingCoordinator asks for each requirement.
 * Distances are metres north of TestSupport.LAT, set through at and read back through northOf.
 * ShadowLooper advances the clock for the age rules.
 */
package com.dorrifen.helloworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import com.dorrifen.helloworld.location.BackgroundTrackingCoordinator;
import com.dorrifen.helloworld.location.BestLocationChooser;
import com.dorrifen.helloworld.location.LocationUpdateController;
import com.dorrifen.helloworld.map.GeoPoint;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LocationRulesTest {

    /**
     * Builds a fix the given number of metres north of the start, relabelled with the given
     * provider and accuracy.
     */
    private static Location at(String provider, double northMeters, float accuracy) {
        Location location = TestSupport.fix(northMeters, 0);
        location.setProvider(provider);
        location.setAccuracy(accuracy);
        return location;
    }

    /**
     * Inverse of at: the latitude above LAT times 111,320 gives metres north.
     */
    private static double northOf(Location location) {
        return (location.getLatitude() - TestSupport.LAT) * 111_320d;
    }

    @Test
    public void stabilityFilterBootstrapsBlendsMovesAndConfirmsJumps() {
        LocationStabilityFilter filter = new LocationStabilityFilter();
        // A single fix gives no stable location yet.
        assertNull(filter.update(at("gps", 0, 5)));
        // Too inaccurate to count, so bootstrap still needs a second agreeing fix.
        assertNull(filter.update(at("gps", 0, 61)));
        // The second agreeing fix, 10 m from the first, yields their midpoint at 5 m.
        assertEquals(5, northOf(filter.update(at("gps", 10, 5))), 0.1);

        // 10 m away blends with weight 0.25 + 0.30 * 10/35.
        double weight = 0.25 + 0.30 * 10 / 35;
        // 0.25 + 0.30 × 10/35 ≈ 0.336, so the position moves 3.36 m from 5 m to about 8.36 m.
        assertEquals(5 + 10 * weight, northOf(filter.update(at("gps", 15, 5))), 0.1);
        double stable = 5 + 10 * weight;

        // 35 to 45 m is taken at once.
        assertEquals(stable + 40, northOf(filter.update(at("gps", stable + 40, 5))), 0.1);
        stable += 40;

        // 45 to 100 m needs two agreeing fixes, beyond 100 m three.
        assertEquals(stable, northOf(filter.update(at("gps", stable + 80, 5))), 0.1);
        assertEquals(stable + 80, northOf(filter.update(at("gps", stable + 80, 5))), 0.1);
        stable += 80;
        // At 300 m away, the position is held twice and taken on the third agreeing fix.
        assertEquals(stable, northOf(filter.update(at("gps", stable + 300, 5))), 0.1);
        assertEquals(stable, northOf(filter.update(at("gps", stable + 300, 5))), 0.1);
        assertEquals(stable + 300, northOf(filter.update(at("gps", stable + 300, 5))), 0.1);
    }

    @Test
    public void backgroundFilterAcceptsCoarserFixesAndBoostsMovingGps() {
        LocationStabilityFilter filter = LocationStabilityFilter.forBackgroundTracking();
        // Seeding sets the stable position directly and skips the two-fix bootstrap.
        filter.seedStableLocation(at("gps", 0, 5));
        // The 80 m-accurate fix is accepted here and blended: 10 × (0.35 + 0.55 × 10/35) ≈ 5.07 m.
        assertEquals(10 * (0.35 + 0.55 * 10 / 35), northOf(filter.update(at("gps", 10, 80))), 0.1);

        filter.seedStableLocation(at("gps", 0, 5));
        Location moving = at("gps", 10, 5);
        moving.setSpeed(1.5f);
        // A speed of 1.5 m/s raises the blend, so 9.2 m of the 10 m step is taken.
        assertEquals(9.2, northOf(filter.update(moving)), 0.1);

        LocationStabilityFilter foreground = new LocationStabilityFilter();
        foreground.seedStableLocation(at("gps", 0, 5));
        // The foreground filter ignores the same 80 m-accurate fix and stays at 0.
        assertEquals(0, northOf(foreground.update(at("gps", 10, 80))), 0.1);
    }

    @Test
    public void bestLastKnownPrefersFreshGpsAndDropsStaleOrFarNetworkFixes() {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        ShadowLooper.idleMainLooper(1, TimeUnit.HOURS);
        Location gps = at("gps", 0, 30);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, gps);
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, at("network", 50, 15));
        // A fresh GPS fix of 40 m or better wins outright.
        assertEquals(0, northOf(BestLocationChooser.getBestLastKnownLocation(manager)), 0.1);

        // Once the GPS fix is over a minute old, a network fix more than 10 m more accurate wins...
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        // A new network fix, so only the GPS fix is now 61 s old. Its 15 m accuracy beats the GPS
        // fix's 30 m by 15 m, which is over 10 m.
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, at("network", 50, 15));
        assertEquals(50, northOf(BestLocationChooser.getBestLastKnownLocation(manager)), 0.1);
        // ...unless the network fix lies over 1500 m from the reference point.
        GeoPoint far = new GeoPoint(TestSupport.LAT + 0.02, TestSupport.LON);
        // The reference point is 0.02 degrees north, about 2,226 m. The network fix at 50 m is
        // about 2,176 m from it, over 1,500 m, so GPS is returned.
        assertEquals(0, northOf(BestLocationChooser.getBestLastKnownLocation(manager, true, far)), 0.1);

        // A network fix over two minutes old is dropped; a GPS fix over 15 minutes old too.
        ShadowLooper.idleMainLooper(121, TimeUnit.SECONDS);
        // The network fix is now 121 s old and dropped. The GPS fix, at 182 s, is under 15 minutes
        // old and kept.
        assertEquals(0, northOf(BestLocationChooser.getBestLastKnownLocation(manager)), 0.1);
        ShadowLooper.idleMainLooper(15, TimeUnit.MINUTES);
        // The GPS fix is now 15 minutes plus 182 s old, so no fix is left.
        assertNull(BestLocationChooser.getBestLastKnownLocation(manager));
    }

    @Test
    public void networkFixesAreIgnoredFor45SecondsAfterGps() {
        Context context = RuntimeEnvironment.getApplication();
        TestSupport.grantLocation();
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        LocationStabilityFilter filter = new LocationStabilityFilter();
        filter.seedStableLocation(at("gps", 0, 5));
        List<Location> emitted = new ArrayList<>();
        // The filter is seeded at 0 m, so the 1 m GPS fix below can pass. emitted collects
        // whatever the controller passes on.
        new LocationUpdateController(context, filter, emitted::add, 1000L, 0f, true, null).start();

        shadowOf(manager).simulateLocation(at("gps", 1, 5));
        ShadowLooper.idleMainLooper(45, TimeUnit.SECONDS);
        // Exactly 45 s after the GPS fix, the network fix still falls inside the window and is
        // ignored.
        shadowOf(manager).simulateLocation(at("network", 2, 5));
        ShadowLooper.idleMainLooper();
        assertEquals(1, emitted.size());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // At 46 s, a network fix is passed through.
        shadowOf(manager).simulateLocation(at("network", 3, 5));
        ShadowLooper.idleMainLooper();
        assertEquals(2, emitted.size());
    }

    @Test
    public void backgroundSetupAsksInOrderAndReactsOnlyToGrantedRequests() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> statuses = new ArrayList<>();
        BackgroundTrackingCoordinator coordinator =
                new BackgroundTrackingCoordinator(activity, (enabled, ready, text) -> statuses.add(text));

        // A result that arrives before setup is enabled requests nothing.
        coordinator.onPermissionsResult(1001);
        assertNull(shadowOf(activity).getLastRequestedPermission());

        coordinator.setEnabled(true);
        // Enabling starts with the foreground location request, 1001.
        assertEquals(1001, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Drains the activity started together with the request, so later checks see only new
        // ones.
        shadowOf(activity).getNextStartedActivity();
        assertTrue(statuses.get(statuses.size() - 1).startsWith(
                "Missing: foreground location, background location, notifications, battery exemption."));

        // A denial leaves the prompt alone; the grant moves on to the next requirement.
        coordinator.onPermissionsResult(1001);
        // The 1001 result, while location is still denied, started nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
        TestSupport.grantLocation();
        // Location is granted now but notifications are not, and the 1003 result starts nothing.
        coordinator.onPermissionsResult(1003);
        assertNull(shadowOf(activity).getNextStartedActivity());
        coordinator.onPermissionsResult(1001);
        // The granted 1001 result moves on to background location, which opens the app details
        // settings.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        // runSetup checks again: with background location granted, it asks for notifications with
        // 1003.
        coordinator.runSetup();
        assertEquals(1003, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(activity).getNextStartedActivity();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Location services are switched off while notifications become granted.
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        coordinator.onPermissionsResult(1003);
        // The next step opens location settings, and the status lists the two items that remain.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals("Missing: location services, battery exemption. Tap 'Check background access' to continue setup.",
                statuses.get(statuses.size() - 1));
    }
}
