/*
 * Drives the map camera bearing from compass headings while compass mode is on. Sensor readings
 * arrive in handleCompassHeadingChanged and are kept as lastHeadingDegrees. While the mode is on,
 * a reading starts an animation at most once per 10 s window. The animation eases the displayed
 * bearing toward the reading over 600 ms, one frame per postOnAnimation callback on the window's
 * decor view. The HeadingListener receives the displayed heading, or null when the mode is off.
 * onPause cancels pending frames and the sensor, and onResume re-registers the sensor according to
 * the mode and re-applies the bearing.
 */
package com.dorrifen.helloworld.orientation;

import android.app.Activity;
import android.os.SystemClock;
import android.view.View;

import com.dorrifen.helloworld.AppDebugLog;
import com.dorrifen.helloworld.map.GeoPoint;
import com.dorrifen.helloworld.map.MapCameraState;
import com.dorrifen.helloworld.map.MapScreen;

public class MapOrientationController {
    private static final long HEADING_ANIMATION_DURATION_MS = 600L;
    /**
     * After a dispatch, later sensor headings are ignored until 10 s have passed; toggling on
     * resets the stamp to 0 so the next reading is dispatched at once.
     */
    private static final long HEADING_UPDATE_INTERVAL_MS = 10_000L;

    public interface HeadingListener {
        void onHeadingChanged(Float headingDegrees);
    }

    private final View animationHost;
    private final HeadingListener headingListener;
    private final CompassHeadingController compassHeadingController;
    private final Runnable animationFrameRunnable = this::runAnimationFrame;

    private boolean orientationModeEnabled;
    private final MapScreen mapScreen;
    /**
     * Latest sensor heading, updated even while the mode is off.
     */
    private Float lastHeadingDegrees;
    /**
     * Bearing currently shown on the camera; null means it must be seeded from the camera before
     * animating.
     */
    private Float displayedHeadingDegrees;
    /**
     * Start and target are non-null only while an animation is in progress.
     */
    private Float animationStartHeadingDegrees;
    private Float animationTargetHeadingDegrees;
    private long animationStartRealtimeMs;
    private long lastHeadingDispatchRealtimeMs;
    /**
     * Keeps the same runnable from being posted more than once before it runs.
     */
    private boolean animationScheduled;

    public MapOrientationController(Activity activity, MapScreen mapScreen, HeadingListener headingListener) {
        this.headingListener = headingListener;
        this.mapScreen = mapScreen;
        animationHost = activity.getWindow().getDecorView();
        compassHeadingController = new CompassHeadingController(activity, this::handleCompassHeadingChanged);
    }

    public void onResume() {
        compassHeadingController.setActive(orientationModeEnabled);
        refreshImmediately();
    }

    public void onPause() {
        stopAnimation();
        compassHeadingController.stop();
    }

    public boolean hasCompassSupport() {
        return compassHeadingController.hasSupport();
    }

    public boolean isCompassModeEnabled() {
        return orientationModeEnabled;
    }

    public void toggleCompassMode() {
        // Without a sensor the mode is forced off and the listener is told null.
        if (!hasCompassSupport()) {
            orientationModeEnabled = false;
            notifyHeadingChanged(null);
            AppDebugLog.log("COMPASS", "toggle ignored no sensor support");
            return;
        }

        orientationModeEnabled = !orientationModeEnabled;
        if (orientationModeEnabled) {
            lastHeadingDispatchRealtimeMs = 0L;
            // A reading received while the mode was off is animated to at once; otherwise the
            // listener just gets the currently known value.
            if (lastHeadingDegrees != null) {
                animateToHeading(lastHeadingDegrees);
            } else {
                notifyHeadingChanged();
            }
        } else {
            stopAnimation();
            // Clearing this makes the next animation start from the camera's actual bearing
            // instead of an old value.
            displayedHeadingDegrees = null;
            notifyHeadingChanged(null);
        }

        compassHeadingController.setActive(orientationModeEnabled);
        AppDebugLog.log("COMPASS", "toggle enabled=" + orientationModeEnabled);
    }

    public void onUserLocationChanged(GeoPoint userPoint) {
    }

    public void restoreUserPoint(GeoPoint userPoint) {
    }

    public void refreshImmediately() {
        // Prefers the animated value, so a resume mid-animation does not jump to the raw reading.
        applyMapBearing(displayedHeadingDegrees != null ? displayedHeadingDegrees : lastHeadingDegrees);
        notifyHeadingChanged();
    }

    private void handleCompassHeadingChanged(float azimuthDegrees) {
        lastHeadingDegrees = AngleMath.normalize(azimuthDegrees);
        if (!orientationModeEnabled) {
            return;
        }

        long nowRealtimeMs = SystemClock.elapsedRealtime();
        // A stamp of 0 means nothing has been dispatched yet. Example: after a dispatch at 5,000
        // ms, a reading at 12,000 ms is dropped (7,000 < 10,000) and one at 15,000 ms passes.
        if (lastHeadingDispatchRealtimeMs > 0L
            && nowRealtimeMs - lastHeadingDispatchRealtimeMs < HEADING_UPDATE_INTERVAL_MS) {
            return;
        }
        lastHeadingDispatchRealtimeMs = nowRealtimeMs;
        AppDebugLog.log("COMPASS", "heading target=" + lastHeadingDegrees);
        animateToHeading(lastHeadingDegrees);
    }

    private void notifyHeadingChanged() {
        Float headingDegrees = displayedHeadingDegrees != null ? displayedHeadingDegrees : lastHeadingDegrees;
        notifyHeadingChanged(!orientationModeEnabled ? null : headingDegrees);
    }

    private void showHeadingImmediately(Float headingDegrees) {
        stopAnimation();
        displayedHeadingDegrees = headingDegrees;
        applyMapBearing(headingDegrees);
        notifyHeadingChanged();
    }

    private void animateToHeading(float targetHeadingDegrees) {
        if (displayedHeadingDegrees == null) {
            // Seeding from the camera makes the first animation begin where the map already
            // points.
            displayedHeadingDegrees = AngleMath.normalize((float) mapScreen.getCameraState().getBearing());
            applyMapBearing(displayedHeadingDegrees);
            notifyHeadingChanged(displayedHeadingDegrees);
        }

        // Restarting mid-animation begins from the current displayed value, so the bearing never
        // jumps.
        animationStartHeadingDegrees = displayedHeadingDegrees;
        animationTargetHeadingDegrees = AngleMath.normalize(targetHeadingDegrees);
        animationStartRealtimeMs = SystemClock.elapsedRealtime();
        scheduleAnimationFrame();
    }

    private void scheduleAnimationFrame() {
        if (animationScheduled) {
            return;
        }
        animationScheduled = true;
        animationHost.postOnAnimation(animationFrameRunnable);
    }

    private void runAnimationFrame() {
        animationScheduled = false;
        // If the mode was turned off or stopAnimation cleared the state, the frame ends without
        // rescheduling.
        if (!orientationModeEnabled
            || animationStartHeadingDegrees == null
            || animationTargetHeadingDegrees == null) {
            return;
        }

        // Example: 300 ms into 600 ms gives progress 0.5 and eased 1 - 0.125 = 0.875. From 350 to
        // 10 (delta 20), that is 350 + 17.5 = 367.5, normalized to 7.5.
        float progress = Math.min(
            1f,
            (SystemClock.elapsedRealtime() - animationStartRealtimeMs) / (float) HEADING_ANIMATION_DURATION_MS
        );
        float easedProgress = easeOutCubic(progress);
        float interpolatedHeading = AngleMath.normalize(
            animationStartHeadingDegrees
                + AngleMath.delta(animationStartHeadingDegrees, animationTargetHeadingDegrees) * easedProgress
        );
        displayedHeadingDegrees = interpolatedHeading;
        applyMapBearing(displayedHeadingDegrees);
        notifyHeadingChanged(displayedHeadingDegrees);

        if (progress < 1f) {
            scheduleAnimationFrame();
            return;
        }

        // The last frame snaps exactly to the target and clears the animation state, so later
        // frames exit early.
        displayedHeadingDegrees = animationTargetHeadingDegrees;
        animationStartHeadingDegrees = null;
        animationTargetHeadingDegrees = null;
        applyMapBearing(displayedHeadingDegrees);
        notifyHeadingChanged(displayedHeadingDegrees);
    }

    private void stopAnimation() {
        // Resetting the flag lets the next animation post again after removeCallbacks cancels any
        // queued frame.
        animationScheduled = false;
        animationStartHeadingDegrees = null;
        animationTargetHeadingDegrees = null;
        animationHost.removeCallbacks(animationFrameRunnable);
    }

    private void notifyHeadingChanged(Float headingDegrees) {
        if (headingListener != null) {
            headingListener.onHeadingChanged(headingDegrees);
        }
    }

    private void applyMapBearing(Float headingDegrees) {
        // With the mode off or no heading, the camera is left untouched.
        if (!orientationModeEnabled || headingDegrees == null || mapScreen == null) {
            return;
        }
        MapCameraState currentCamera = mapScreen.getCameraState();
        // Only the bearing changes; target, zoom and tilt are copied from the current camera.
        MapCameraState updatedCamera = new MapCameraState(
            currentCamera.getTarget(),
            currentCamera.getZoom(),
            headingDegrees.floatValue(),
            currentCamera.getTilt()
        );
        mapScreen.moveCamera(updatedCamera, false);
    }

    private static float easeOutCubic(float progress) {
        // Starts fast and slows down; 0 maps to 0 and 1 maps to 1.
        float inverse = 1f - progress;
        return 1f - inverse * inverse * inverse;
    }
}
