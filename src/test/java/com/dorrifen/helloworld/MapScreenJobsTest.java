/*
 * Drives the map screen as a user would and checks its modes: the camera following location fixes,
 * compass rotation from a rotation-vector sensor, the base map picker, clearing the stored trail,
 * and the side menu. Location arrives through TestSupport.feed, and touches are dispatched
 * straight to the laid-out content view. After each action the main looper is idled so that posted
 * work runs before the asserts. Button state is read from each button's solid background colour:
 * 0xFF2D7FF9 while a mode is on and 0xCC111111 while it is off.
 */
package com.dorrifen.helloworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrifen.helloworld.map.BaseMapOption;
import com.dorrifen.helloworld.map.BaseMapSelectionStore;
import com.dorrifen.helloworld.map.TrailPreferencesStore;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.maps.MapLibreMap;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class MapScreenJobsTest {

    /**
     * Assumes the background is a ColorDrawable; any other drawable makes the cast throw
     * ClassCastException.
     */
    private static int background(TextView view) {
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    /**
     * Simulates a one-finger vertical drag at x = 540: a down at fromY, moves to the midpoint and
     * then to toY 50 ms apart, and an up. All events share one down time, so they form a single
     * gesture. With 1500 and 1800 the finger travels 300 px down the screen.
     */
    private static void drag(MainActivity activity, float fromY, float toY) {
        View root = TestSupport.root(activity);
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 540, fromY, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 540, (fromY + toY) / 2, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 540, toY, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 540, toY, 0));
        // Lets the resulting camera change and button updates run before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void followModeStartsOnFirstFixStopsOnDragAndComesBackOnRecenterOrMarkerTap() {
        TestSupport.grantLocation();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView recenter = TestSupport.text(activity, "↗");
        // Before any fix arrives, the recenter button stays disabled.
        assertFalse(recenter.isEnabled());

        // Fixes at 0 and 5 m north. The first fix is expected to start following at zoom 19,
        // centred on the start latitude.
        TestSupport.walkNorth(0, 5);
        MapLibreMap map = TestSupport.map(activity);
        CameraPosition camera = map.getCameraPosition();
        assertEquals(19d, camera.zoom, 0.001);
        assertEquals(TestSupport.LAT, camera.target.getLatitude(), 0.0001);
        assertEquals(0xFF2D7FF9, background(recenter));
        ImageView marker = TestSupport.views(TestSupport.root(activity), ImageView.class).get(0);
        assertEquals(View.VISIBLE, marker.getVisibility());
        // The marker's horizontal centre must lie within 2 px of the screen centre, 1080 / 2 =
        // 540.
        assertEquals(540f, marker.getX() + marker.getWidth() / 2f, 2f);

        TestSupport.walkNorth(10, 40);
        double followedLatitude = map.getCameraPosition().target.getLatitude();
        // Walking on to 40 m must move the camera more than 15 m north of the start (15 / 111 320
        // degrees of latitude), which shows the camera tracks the fixes.
        assertTrue(followedLatitude > TestSupport.LAT + 15 / 111_320d);

        // Dragging the map downward pans it north and must drop follow mode. The button turns to
        // the off colour and the target passes the followed latitude.
        drag(activity, 1500, 1800);
        assertEquals(0xCC111111, background(recenter));
        assertTrue(map.getCameraPosition().target.getLatitude() > followedLatitude);
        TestSupport.walkNorth(45, 50);
        double lastLatitude = new TrailPreferencesStore(activity).loadLastPoint().getLatitude();
        // Fixes at 45 and 50 m no longer move the camera: its target stays more than 0.0001
        // degrees (about 11 m) north of the last stored point.
        assertTrue(map.getCameraPosition().target.getLatitude() > lastLatitude + 0.0001);

        recenter.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0xFF2D7FF9, background(recenter));
        // Recenter resumes following and brings the target back to the last point, within 0.00005
        // degrees.
        assertEquals(lastLatitude, map.getCameraPosition().target.getLatitude(), 0.00005);

        drag(activity, 1500, 1800);
        // After another drag, tapping the location marker must also restore follow mode.
        marker.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0xFF2D7FF9, background(recenter));
    }

    @Test
    public void compassModeTurnsMapTowardsHeadingAndStopsSensorOnPause() {
        SensorManager sensorManager =
                (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // Registering a rotation-vector sensor before setup lets the activity find one.
        // compassButtonIsDisabledWithoutSensor covers the case where none is registered.
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        shadowOf(sensorManager).addSensor(sensor);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        TextView compass = TestSupport.text(activity, "⌖");
        assertTrue(compass.isEnabled());

        compass.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0xFF2D7FF9, background(compass));
        // Compass mode must have registered at least one sensor listener; get(0) throws if the
        // list is empty.
        assertTrue(shadowOf(sensorManager).hasListener(shadowOf(sensorManager).getListeners().get(0)));

        sendHeading(sensorManager, sensor, 90);
        ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);
        double bearing = TestSupport.map(activity).getCameraPosition().bearing;
        // Either 90 or 270 degrees passes, so the test does not pin down the sign relation between
        // the quaternion's rotation and the map bearing.
        assertTrue(Math.abs(bearing - 90) < 1 || Math.abs(bearing - 270) < 1);

        sendHeading(sensorManager, sensor, 180);
        ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);
        // A second heading only 700 ms later must leave the bearing unchanged.
        assertEquals(bearing, TestSupport.map(activity).getCameraPosition().bearing, 0.001);
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        sendHeading(sensorManager, sensor, 180);
        ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);
        // After ten more seconds, the same 180 degree heading is applied, within 1 degree.
        assertEquals(180, TestSupport.map(activity).getCameraPosition().bearing, 1);

        controller.pause();
        // Pausing the activity must unregister every sensor listener.
        assertTrue(shadowOf(sensorManager).getListeners().isEmpty());
    }

    /**
     * Encodes a heading as a unit rotation-vector quaternion about the vertical axis. The values
     * are x, y, z, w = 0, 0, sin(h/2), cos(h/2), where h is -degrees in radians. For 90 degrees,
     * h/2 = -π/4, giving z ≈ -0.707 and w ≈ 0.707.
     */
    private static void sendHeading(SensorManager sensorManager, Sensor sensor, double degrees) {
        double half = Math.toRadians(-degrees) / 2;
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensor)
                .setTimestamp(SystemClock.elapsedRealtimeNanos())
                .setValues(new float[]{0f, 0f, (float) Math.sin(half), (float) Math.cos(half)})
                .build());
    }

    @Test
    public void compassButtonIsDisabledWithoutSensor() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView compass = TestSupport.text(activity, "⌖");
        assertFalse(compass.isEnabled());
        compass.performClick();
        // Even a direct click must leave the button with its off background.
        assertEquals(0xCC111111, background(compass));
    }

    @Test
    public void pickingBaseMapSavesMarksClosesAndRestyles() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Before anything is picked, the default base map is the checked entry in the menu list.
        assertNotNull(TestSupport.text(activity, "[x] Tracestrack Topo"));
        TestSupport.click(activity, "☰");

        // Clicking the unchecked entry must move the check mark, show that map's attribution, add
        // its source to the style and store the choice.
        TestSupport.click(activity, "[ ] MapTiler Hybrid");

        assertNotNull(TestSupport.text(activity, "[x] MapTiler Hybrid"));
        assertNotNull(TestSupport.text(activity, "[ ] Tracestrack Topo"));
        assertEquals(View.VISIBLE, TestSupport.text(activity, "(c) MapTiler").getVisibility());
        assertNotNull(TestSupport.map(activity).getStyle().getSource("maptiler-hybrid-source"));
        assertEquals(BaseMapOption.MAPTILER_HYBRID, new BaseMapSelectionStore(activity).load());
        // The scrim is the ninth child of the content's first container;
        // sideMenuOpensFromHandleClosesOnScrimAndBack uses the same index.
        View scrim = ((android.view.ViewGroup) TestSupport.root(activity).getChildAt(0)).getChildAt(8);
        // Advances 300 ms of looper time so delayed work, such as closing the menu, finishes
        // before the scrim is checked.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals(View.GONE, scrim.getVisibility());
    }

    @Test
    public void clearHistoryAsksThenWipesTrailEverywhere() {
        TestSupport.grantLocation();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        TestSupport.walkNorth(0, 30);
        TrailPreferencesStore store = new TrailPreferencesStore(activity);
        // The walk from 0 to 30 m must leave more than one stored point, so that both a kept trail
        // and a cleared trail can be told apart.
        int points = store.countPoints();
        assertTrue(points > 1);

        TestSupport.click(activity, "Clear history");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Clear history?", shadowOf(dialog).getTitle().toString());
        // Cancelling the confirmation must keep every stored point.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(points, store.countPoints());

        TestSupport.click(activity, "Clear history");
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        controller.pause().stop().destroy();

        assertEquals(0, new TrailPreferencesStore(activity).countPoints());
        // Without location the restarted app takes no new fix, so any point would be an old one.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A freshly started activity must not bring a last point back into the store.
        assertNull(new TrailPreferencesStore(restarted).loadLastPoint());
    }

    @Test
    public void sideMenuOpensFromHandleClosesOnScrimAndBack() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // A view inside the side panel, used to tell whether the panel is shown.
        View panel = TestSupport.text(activity, "Clear history");

        TestSupport.click(activity, "☰");
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        // After opening the menu and 300 ms of looper time, the panel must be visible.
        assertTrue(panel.isShown());
        View root = TestSupport.root(activity);
        long t = SystemClock.uptimeMillis();
        // A tap at (1000, 1000), near the right edge of the 1080 px wide screen, must hit the
        // scrim and close the menu.
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1000, 1000, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 1000, 1000, 0));
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        View scrim = ((android.view.ViewGroup) ((android.view.ViewGroup) root).getChildAt(0)).getChildAt(8);
        assertEquals(View.GONE, scrim.getVisibility());

        TestSupport.click(activity, "☰");
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        activity.onBackPressed();
        // With the menu open, the first back press closes the menu instead of finishing the
        // activity.
        assertFalse(activity.isFinishing());
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        activity.onBackPressed();
        // With the menu closed, back falls through to the default behaviour and finishes the
        // activity.
        assertTrue(activity.isFinishing());
    }
}
