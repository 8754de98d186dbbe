/*
 * Exercises the online features against a local HTTP server, started before each test on the port
 * taken from the dorrifen.server.url system property. Each test switches online mode on and signs
 * in by following the server's redirect back into the activity. It then walks to create trail
 * points and polls the server through OnlineAuthApiClient until uploads, history, coins and
 * snapshots match local state. TestSupport.await interleaves sleeps with looper idling, so that
 * background threads and posted main-thread updates can both finish.
 */
package com.dorrifen.helloworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.dorrifen.helloworld.map.GeoPoint;
import com.dorrifen.helloworld.map.TrailPreferencesStore;
import com.dorrifen.helloworld.online.AuthSessionStore;
import com.dorrifen.helloworld.online.OnlineAuthApiClient;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.maplibre.android.geometry.LatLng;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OnlineJobsTest {
    /**
     * Replaced for every test. startServer stops the previous instance through a Runnable kept in
     * the system properties.
     */
    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        // Starts a fresh server with version code 12, version name 1.9.2 and mode ok before each
        // test.
        server = TestSupport.startServer(12, "1.9.2", "ok");
    }

    /**
     * Reads the token from the session the app saved on sign-in, so the test can call the server
     * directly as that user.
     */
    private static String token() {
        return new AuthSessionStore(RuntimeEnvironment.getApplication()).load().getToken();
    }

    @Test
    public void onlineSwitchTurnsModeOnAndOff() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.click(activity, "Enable online features");
        // Turning the switch on shows the signed-out prompt and reveals the sign-in button;
        // turning it off hides the button again.
        assertNotNull(TestSupport.text(activity, "Online mode is on. Sign in with Google"));
        assertEquals(View.VISIBLE, TestSupport.text(activity, "Sign in with Google").getVisibility());

        TestSupport.click(activity, "Enable online features");
        assertNotNull(TestSupport.text(activity, "Disabled. Online features stay off."));
        assertEquals(View.GONE, TestSupport.text(activity, "Sign in with Google").getVisibility());
    }

    @Test
    public void signInThroughBrowserCallbackThenErrorsAndSignOut() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        TestSupport.signIn(controller);
        // The signed-in line must carry the account address from the server's sign-in flow, and
        // the history and sign-out buttons must be shown.
        assertEquals("Signed in as player@localhost.", TestSupport.text(activity, "Signed in as").getText().toString());
        assertEquals(View.VISIBLE, TestSupport.text(activity, "Get history").getVisibility());
        assertEquals(View.VISIBLE, TestSupport.text(activity, "Sign out").getVisibility());

        // A callback carrying an error parameter must show the failure message.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("dorrifen://auth/callback?error=access_denied")));
        assertNotNull(TestSupport.text(activity, "Google sign-in was cancelled or failed."));
        // A further callback with only an auth_code, arriving after sign-in has already completed,
        // must produce the expired-session message.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("dorrifen://auth/callback?auth_code=abc")));
        assertNotNull(TestSupport.text(activity, "Sign-in session expired. Start again."));

        TestSupport.click(activity, "Sign out");
        // Sign out clears the stored session and returns to the signed-out prompt.
        assertNull(new AuthSessionStore(activity).load());
        assertNotNull(TestSupport.text(activity, "Online mode is on. Sign in with Google"));
    }

    @Test
    public void acceptedPointsAreUploadedInOrder() throws Exception {
        TestSupport.grantLocation();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.signIn(controller);
        TestSupport.walkNorth(0, 30);
        // Waits until the server holds at least one uploaded point before moving the clock on.
        TestSupport.await(() -> serverPoints().size() >= 1);
        // Later points wait out the five-minute window, then go with the next accepted point.
        TestSupport.walkAfter(5, 0, 35);

        List<GeoPoint> trail = new TrailPreferencesStore(controller.get()).load();
        // Once the server holds as many points as the local trail, the two are compared index by
        // index, so the order must match too.
        TestSupport.await(() -> serverPoints().size() == trail.size());
        List<OnlineAuthApiClient.MovementPoint> held = serverPoints();
        for (int i = 0; i < trail.size(); i++) {
            // Latitudes are compared in E7 form, degrees times 10^7 rounded; for example, 55.0302
            // becomes 550302000.
            assertEquals(Math.round(trail.get(i).getLatitude() * 1e7), held.get(i).getLatitudeE7());
        }
    }

    /**
     * Wraps the fetch's checked exceptions in AssertionError so the call can run inside an await
     * condition.
     */
    private static List<OnlineAuthApiClient.MovementPoint> serverPoints() {
        try {
            return OnlineAuthApiClient.fetchMovementPoints(token()).getPoints();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void getHistoryImportsLongerServerTrailAfterClear() throws Exception {
        TestSupport.grantLocation();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        TestSupport.signIn(controller);
        TestSupport.walkNorth(0, 20);
        TestSupport.await(() -> serverPoints().size() >= 1);
        TestSupport.walkAfter(5, 0, 25);
        int count = new TrailPreferencesStore(activity).countPoints();
        // Every local point must reach the server before the local trail is cleared.
        TestSupport.await(() -> serverPoints().size() == count);

        TestSupport.click(activity, "Clear history");
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, new TrailPreferencesStore(activity).countPoints());

        TestSupport.click(activity, "Get history");
        // Get history must bring the same number of points back from the server into the emptied
        // local store.
        TestSupport.await(() -> new TrailPreferencesStore(activity).countPoints() == count);
        GeoPoint last = new TrailPreferencesStore(activity).loadLastPoint();
        // The camera must also move to the last imported point.
        assertEquals(last.getLatitude(), TestSupport.map(activity).getCameraPosition().target.getLatitude(), 1e-6);
    }

    @Test
    public void standingByCoinForTwoMinutesCollectsIt() throws Exception {
        TestSupport.grantLocation();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        TestSupport.signIn(controller);
        // Asks the server for coins near the start position, in E7 coordinates, and takes the
        // first one. The test needs at least one coin returned.
        OnlineAuthApiClient.Coin coin = OnlineAuthApiClient.fetchNearbyCoins(token(),
                (int) Math.round(TestSupport.LAT * 1e7), (int) Math.round(TestSupport.LON * 1e7)).getCoins().get(0);
        double lat = coin.getLatitudeE7() / 1e7;
        double lon = coin.getLongitudeE7() / 1e7;

        TestSupport.feed(TestSupport.fixAt(lat, lon));
        // A second fix 0.00002 degrees north, about 2.2 m, stays beside the coin.
        TestSupport.feed(TestSupport.fixAt(lat + 0.00002, lon));
        // While uncollected, the coin is drawn in this exact colour at its projected screen point.
        TestSupport.await(() -> coinPixel(activity, lat, lon) == 0xFFF8C447);

        // Two minutes of looper time followed by a fix about 4.5 m north must lead to the
        // collection.
        ShadowLooper.idleMainLooper(2, TimeUnit.MINUTES);
        TestSupport.feed(TestSupport.fixAt(lat + 0.00004, lon));
        TestSupport.await(() -> collectedCount() == 1);
        // Once the coin is collected, that pixel must no longer show the coin colour.
        TestSupport.await(() -> coinPixel(activity, lat, lon) != 0xFFF8C447);

        TestSupport.click(activity, "Sign out");
        // After sign out, nothing is drawn there: the pixel must be fully transparent, 0.
        TestSupport.await(() -> coinPixel(activity, lat, lon) == 0);
    }

    /**
     * Returns -1 on any failure so that await keeps polling instead of aborting. The 0, 0
     * coordinates serve only to read the collected count.
     */
    private static int collectedCount() {
        try {
            return OnlineAuthApiClient.fetchNearbyCoins(token(), 0, 0).getCollectedCount();
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Takes the coin layer to be the last child of the content's first container.
     */
    private static View coinView(MainActivity activity) {
        ViewGroup root = (ViewGroup) TestSupport.root(activity).getChildAt(0);
        return root.getChildAt(root.getChildCount() - 1);
    }

    /**
     * Renders only the coin layer into a screen-sized bitmap and reads the pixel where the map
     * projects the position, so map tiles behind the layer cannot affect the result.
     */
    private static int coinPixel(MainActivity activity, double lat, double lon) {
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        coinView(activity).draw(new Canvas(bitmap));
        PointF point = TestSupport.map(activity).getProjection().toScreenLocation(new LatLng(lat, lon));
        return bitmap.getPixel(Math.round(point.x), Math.round(point.y));
    }

    @Test
    public void trailSnapshotReachesServer() throws Exception {
        TestSupport.grantLocation();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.signIn(controller);
        TestSupport.walkNorth(0, 20);
        // walkAfter with 0 minutes and 16 seconds advances the clock 16 s, then walks on from 25 m
        // until the trail gains a point.
        TestSupport.walkAfter(0, 16, 25);

        int count = new TrailPreferencesStore(controller.get()).countPoints();
        // The server keeps snapshot bytes under key 1. Their first four bytes, read big-endian as
        // ByteBuffer does by default, must equal the local point count.
        TestSupport.await(() -> server.snapshotOf(1) != null && ByteBuffer.wrap(server.snapshotOf(1)).getInt() == count);
    }
}
