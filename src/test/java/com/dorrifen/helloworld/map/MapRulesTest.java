/*
 * Robolectric tests for the map package: how trail points are revealed, the binary and preference
 * trail stores with their fallbacks and migration, MapScreen readiness and base-map switching,
 * base-map ids, angle math, and follow mode. Most geometry is built from the fixed point A with
 * TrailRevealDecider.offsetPoint, which takes a distance in metres and a bearing in degrees.
 * Storage tests share the application context, so files and preferences written in one step are
 * what later steps read.
 */
package com.dorrifen.helloworld.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Context;
import android.location.Location;

import com.dorrifen.helloworld.orientation.AngleMath;
import com.dorrifen.helloworld.orientation.MapOrientationController;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MapRulesTest {
    /**
     * Every offset point in this class is measured from this anchor, so the distances in the
     * assertions are exact metres from A.
     */
    private static final GeoPoint A = new GeoPoint(55.0302, 82.9204);

    /**
     * A bearing of 0 moves the point north, so north(60) lies 60 m due north of A.
     */
    private static GeoPoint north(double meters) {
        return TrailRevealDecider.offsetPoint(A, meters, 0);
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    @Test
    public void revealDeciderKeepsOnlyPointsThatWidenTheRevealedArea() {
        // With no nodes yet, any point widens the revealed area.
        assertTrue(TrailRevealDecider.expandsRevealArea(new ArrayList<>(), A));
        List<GeoPoint> nodes = Arrays.asList(A, north(60));
        // Inside the corridor between two nodes: nothing new.
        assertFalse(TrailRevealDecider.expandsRevealArea(nodes, north(30)));
        // A point 0.2 m past the last node still counts as covered, while a point 20 m past it
        // does not.
        assertFalse(TrailRevealDecider.expandsRevealArea(nodes, north(60.2)));
        assertTrue(TrailRevealDecider.expandsRevealArea(nodes, north(80)));

        // beside lies 25 m east of the midpoint of the 60 m segment, within the 30 m distance
        // passed to isPointRevealed.
        GeoPoint beside = TrailRevealDecider.offsetPoint(north(30), 25, 90);
        assertTrue(TrailRevealDecider.isPointRevealed(nodes, null, beside, 30, 100));
        // Nodes more than 100 m apart get no corridor.
        assertFalse(TrailRevealDecider.isPointRevealed(Arrays.asList(A, north(150)), null,
                TrailRevealDecider.offsetPoint(north(75), 25, 90), 30, 100));
    }

    @Test
    public void binaryStoreRecoversDamagedFilesButStrictImportRejectsThem() throws IOException {
        TrailBinaryStore store = new TrailBinaryStore(context());
        store.save(Arrays.asList(A, north(10), north(20)));
        TrailBinaryStore.BinaryLoadResult intact = store.load();
        assertEquals(3, intact.trail.size());
        assertFalse(intact.recovered);

        // Count says 3, but only two whole points and three stray bytes are left.
        File file = new File(context().getFilesDir(), "fog_trail.bin");
        // Four count bytes plus two whole 8-byte points plus three extra bytes make 23 bytes, so
        // the file is cut partway through the third point.
        byte[] damaged = Arrays.copyOf(store.encodeToBytes(Arrays.asList(A, north(10), north(20))), 4 + 16 + 3);
        write(file, damaged);
        TrailBinaryStore.BinaryLoadResult recovered = store.load();
        // The lenient load keeps the two whole points and sets recovered so callers know data was
        // lost.
        assertTrue(recovered.recovered);
        assertEquals(2, recovered.trail.size());

        // With the main file gone, the backup of an interrupted save is used.
        assertTrue(file.renameTo(new File(context().getFilesDir(), "fog_trail.bin.bak")));
        assertEquals(2, store.load().trail.size());
        assertTrue(store.load().recovered);

        // Null input yields an empty trail, not an exception.
        assertEquals(0, store.loadFromBytes(null).size());
        // Strict import rejects the 23-byte file, a 12-byte cut that holds one point while the
        // count says three, and a record with a value out of range.
        for (byte[] bad : Arrays.asList(damaged, Arrays.copyOf(damaged, 12), outOfRange())) {
            try {
                store.loadFromBytes(bad);
                fail("strict import accepted " + bad.length + " bytes");
            } catch (IOException expected) {
                // rejected as it should be
            }
        }
    }

    /**
     * Builds a 12-byte file: a count of 1 followed by two ints forming one point whose first value
     * the store must refuse.
     */
    private static byte[] outOfRange() throws IOException {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(1);
        out.writeInt(950_000_000);
        out.writeInt(0);
        return bytes.toByteArray();
    }

    private static void write(File file, byte[] bytes) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
    }

    @Test
    public void trailStoreReadsDatabaseThenBinaryThenLegacyAndMigratesOnce() throws IOException {
        // The legacy string holds points separated by semicolons, with a malformed "bad" entry
        // between two valid ones, so only two points survive.
        context().getSharedPreferences("fog_map", Context.MODE_PRIVATE).edit()
                .putString("revealed_trail", "55.0302000,82.9204000;bad;55.0303000,82.9204000").commit();
        TrailPreferencesStore store = new TrailPreferencesStore(context());
        assertEquals(2, store.load().size());
        // A first load migrates the data: the legacy key is removed and both points land in the
        // database.
        assertFalse(context().getSharedPreferences("fog_map", Context.MODE_PRIVATE).contains("revealed_trail"));
        assertEquals(2, new TrailPointStore(context()).count());

        // With the database gone, the binary copy fills it again.
        assertTrue(new TrailPointStore(context()).deleteDatabaseFile());
        TrailPreferencesStore reopened = new TrailPreferencesStore(context());
        assertEquals(new GeoPoint(55.0303, 82.9204), reopened.loadLastPoint());
        assertEquals(2, new TrailPointStore(context()).count());

        // clear empties every layer, so a fresh store counts zero and does not refill from any
        // copy.
        reopened.clear();
        assertEquals(0, new TrailPreferencesStore(context()).countPoints());
    }

    @Test
    public void mapScreenQueuesUntilReadyDropsStaleStylesAndKeepsCamera() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MapScreen screen = MapScreenFactory.create(activity, null, BaseMapOption.TRACESTRACK_TOPO);
        List<String> calls = new ArrayList<>();
        // A callback registered before the map is ready is queued until the main looper runs the
        // map's async setup; after that, whenReady runs its callback at once.
        screen.whenReady(map -> calls.add("ready"));
        assertFalse(screen.isReady());
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("ready"), calls);
        screen.whenReady(map -> calls.add("now"));
        assertEquals(Arrays.asList("ready", "now"), calls);

        // The camera is set before the style changes so the test can show that switching base maps
        // keeps it.
        screen.moveCamera(new MapCameraState(north(500), 15f, 30d, 0d), false);
        // Two quick switches run only the newer callback, because the first style is dropped as
        // stale before it finishes loading.
        screen.applyBaseMap(BaseMapOption.MAPTILER_HYBRID, () -> calls.add("maptiler"));
        screen.applyBaseMap(BaseMapOption.ESRI_WORLD_IMAGERY, () -> calls.add("esri"));
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("ready", "now", "esri"), calls);
        assertSame(BaseMapOption.ESRI_WORLD_IMAGERY, screen.getSelectedBaseMap());
        MapCameraState camera = screen.getCameraState();
        assertEquals(north(500).getLatitude(), camera.getTarget().getLatitude(), 1e-9);
        assertEquals(15f, camera.getZoom(), 0.001f);
        assertEquals(30d, camera.getBearing(), 0.001);
    }

    @Test
    public void mapScreenSwitchBeforeTheFirstStyleLoadsStillBecomesReady() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MapScreen screen = MapScreenFactory.create(activity, null, BaseMapOption.TRACESTRACK_TOPO);
        List<String> calls = new ArrayList<>();
        screen.whenReady(map -> calls.add("ready"));
        // Runs getMapAsync's callback, which binds the map; its first style has not loaded yet.
        ShadowLooper.shadowMainLooper().runOneTask();
        // Switching before the first style loads still delivers "ready" first and then the switch
        // callback, and the camera stays at the default center and zoom.
        screen.applyBaseMap(BaseMapOption.MAPTILER_HYBRID, () -> calls.add("maptiler"));
        ShadowLooper.idleMainLooper();
        assertTrue(screen.isReady());
        assertEquals(Arrays.asList("ready", "maptiler"), calls);
        assertEquals(MapDefaults.START_CENTER, screen.getCameraState().getTarget());
        assertEquals(MapDefaults.INITIAL_ZOOM, screen.getCameraState().getZoom(), 0.001f);
    }

    @Test
    public void baseMapIdsResolveWithTracestrackAsDefault() {
        // Unknown and null ids fall back to TRACESTRACK_TOPO instead of failing.
        assertSame(BaseMapOption.ESRI_WORLD_IMAGERY, BaseMapOption.fromId("esri_world_imagery"));
        assertSame(BaseMapOption.MAPTILER_HYBRID, BaseMapOption.fromId("maptiler_hybrid"));
        assertSame(BaseMapOption.TRACESTRACK_TOPO, BaseMapOption.fromId("gone"));
        assertSame(BaseMapOption.TRACESTRACK_TOPO, BaseMapOption.fromId(null));
        assertSame(BaseMapOption.TRACESTRACK_TOPO, BaseMapOption.resolveConfiguredOrDefault(null));
        // The selection outlives the store instance, so a new store loads what an earlier one
        // saved.
        BaseMapSelectionStore selection = new BaseMapSelectionStore(context());
        selection.save(BaseMapOption.ESRI_WORLD_IMAGERY);
        assertSame(BaseMapOption.ESRI_WORLD_IMAGERY, new BaseMapSelectionStore(context()).load());
    }

    @Test
    public void angleMathTakesTheShortTurn() {
        // delta returns the short signed turn: from 350 to 10 it is +20, not -340, and the reverse
        // is -20.
        assertEquals(20f, AngleMath.delta(350f, 10f), 0.001f);
        assertEquals(-20f, AngleMath.delta(10f, 350f), 0.001f);
        assertEquals(270f, AngleMath.normalize(-90f), 0.001f);
        assertEquals(0f, AngleMath.normalize(720f), 0.001f);
        // Smoothing with factor 0.5 moves along the short arc, so 350 and 10 meet at 0 and not at
        // 180; with no previous value, the target is only normalized, so 370 becomes 10.
        assertEquals(0f, AngleMath.smooth(350f, 10f, 0.5f), 0.001f);
        assertEquals(10f, AngleMath.smooth(null, 370f, 0.5f), 0.001f);
    }

    @Test
    public void followBootstrapsOnceAndStaysOffAfterInterrupt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MapScreen screen = MapScreenFactory.create(activity, null, BaseMapOption.TRACESTRACK_TOPO);
        ShadowLooper.idleMainLooper();
        TrailPreferencesStore store = new TrailPreferencesStore(activity);
        MapFollowController follow = new MapFollowController(screen, new FogTrailController(screen, store),
                new MapOrientationController(activity, screen, null));
        List<String> interrupts = new ArrayList<>();
        // A gesture that starts while follow mode is off reports no interrupt.
        new MapGestureController(screen, follow::isFollowUserModeEnabled, interrupts::add)
                .onMoveBegin(null);
        assertTrue(interrupts.isEmpty());

        // The first stable location switches follow mode on and zooms the camera to the tracking
        // zoom.
        follow.onStableLocationChanged(location(north(0)));
        assertTrue(follow.isFollowUserModeEnabled());
        assertEquals(MapDefaults.TRACKING_ZOOM, screen.getCameraState().getZoom(), 0.001f);

        // Once follow mode is disabled, later locations leave it off and leave the camera on A,
        // although the latest location becomes the bootstrap reference point.
        follow.disableFollowUserMode("test");
        follow.onStableLocationChanged(location(north(20)));
        assertFalse(follow.isFollowUserModeEnabled());
        assertEquals(north(20), follow.resolveBootstrapReferencePoint(store));
        assertEquals(A.getLatitude(), screen.getCameraState().getTarget().getLatitude(), 1e-6);
    }

    /**
     * A Location with only latitude and longitude set, which is all that onStableLocationChanged
     * is given here.
     */
    private static Location location(GeoPoint point) {
        Location location = new Location("gps");
        location.setLatitude(point.getLatitude());
        location.setLongitude(point.getLongitude());
        return location;
    }
}
