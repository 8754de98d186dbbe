/*
 * Owns the fog-of-war trail: it creates the overlay and its drawing view, inserts the view into
 * the map screen, and keeps the overlay in sync with TrailPreferencesStore. Construction restores
 * the saved trail and centers the camera on its last point. Each location passed to
 * showUserLocation updates the overlay, repaints, and saves the whole trail only when the overlay
 * reports a change. The other methods clear, reload or export the trail and move the camera in
 * three ways: reset to tracking zoom, recenter keeping zoom, bearing and tilt, or follow.
 */
package com.dorrifen.helloworld.map;

import android.view.View;
import android.widget.FrameLayout;

import com.dorrifen.helloworld.AppDebugLog;
import com.dorrifen.helloworld.FogOfWarOverlay;

import java.io.IOException;
import java.util.List;

public class FogTrailController {

    /**
     * Immutable outcome of one location update; the accepted point is copied on the way in and
     * again on each read, so each caller gets its own instance.
     */
    public static final class TrailUpdateResult {
        private final boolean trailChanged;
        private final GeoPoint acceptedPoint;
        private final int trailPointCount;

        private TrailUpdateResult(boolean trailChanged, GeoPoint acceptedPoint, int trailPointCount) {
            this.trailChanged = trailChanged;
            this.acceptedPoint = acceptedPoint == null ? null : acceptedPoint.copy();
            // Clamped, so a negative count reads as 0.
            this.trailPointCount = Math.max(0, trailPointCount);
        }

        public boolean isTrailChanged() {
            return trailChanged;
        }

        public GeoPoint getAcceptedPoint() {
            return acceptedPoint == null ? null : acceptedPoint.copy();
        }

        public int getTrailPointCount() {
            return trailPointCount;
        }
    }

    private final MapScreen mapScreen;
    private final FogOfWarOverlay fogOfWarOverlay;
    private final TrailPreferencesStore trailStore;
    private final FogOfWarView fogOfWarView;

    public FogTrailController(MapScreen mapScreen, TrailPreferencesStore trailStore) {
        this.mapScreen = mapScreen;
        this.trailStore = trailStore;
        this.fogOfWarOverlay = new FogOfWarOverlay();
        this.fogOfWarView = new FogOfWarView(mapScreen.getRoot().getContext(), mapScreen, fogOfWarOverlay);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        );
        // Index 1 places the fog right above the map view and below the attribution and warning
        // overlays, which stay readable.
        mapScreen.getRoot().addView(fogOfWarView, 1, layoutParams);

        // Passing true recenters the camera on the last saved point at TRACKING_ZOOM; an empty
        // store leaves the camera as it is.
        restoreTrailFromStore(true, "restored");
    }

    public TrailUpdateResult showUserLocation(GeoPoint point) {
        // A null point throws at the log call below, so callers must pass a real position.
        boolean trailChanged = fogOfWarOverlay.updateLocation(point);

        AppDebugLog.log(
                "FOG-CTRL",
                "showUserLocation trailChanged="
                        + trailChanged
                        + " trailPoints="
                        + fogOfWarOverlay.getPersistedTrailPointCount()
                        + " point="
                        + AppDebugLog.formatPoint(point.getLatitude(), point.getLongitude())
        );
        fogOfWarView.invalidate();

        // Saves the full snapshot, not just the new point, and only on change, so fixes the
        // overlay rejects cause no writes.
        if (trailChanged) {
            saveTrail();
        }
        // acceptedPoint is a copy of the input only when the trail changed, otherwise null; the
        // count is read after the update.
        return new TrailUpdateResult(
                trailChanged,
                trailChanged ? point.copy() : null,
                fogOfWarOverlay.getPersistedTrailPointCount()
        );
    }

    public void setUserHeadingDegrees(Float userHeadingDegrees) {
        fogOfWarOverlay.setUserHeadingDegrees(userHeadingDegrees);
        fogOfWarView.invalidate();
    }

    public void saveTrail() {
        List<GeoPoint> trailSnapshot = fogOfWarOverlay.getTrailSnapshot();
        AppDebugLog.log(
                "FOG-CTRL",
                "saveTrail snapshotPoints=" + trailSnapshot.size()
        );
        trailStore.save(trailSnapshot);
    }

    /**
     * Both the in-memory and the stored trail are emptied, so a later reloadTrailFromStore does
     * not bring the points back.
     */
    public void clearTrail() {
        fogOfWarOverlay.clearTrail();
        trailStore.clear();
        fogOfWarView.invalidate();
        AppDebugLog.log("FOG-CTRL", "clearTrail");
    }

    /**
     * Unlike construction, this leaves the camera alone; it returns the last stored point, or null
     * for an empty store.
     */
    public GeoPoint reloadTrailFromStore() {
        return restoreTrailFromStore(false, "reloaded");
    }

    /**
     * Encodes the in-memory snapshot in the store's format without writing it; encoding errors
     * propagate as IOException.
     */
    public byte[] exportCurrentTrailSnapshot() throws IOException {
        return trailStore.encodeSnapshot(fogOfWarOverlay.getTrailSnapshot());
    }

    public View getTouchOverlayView() {
        return fogOfWarView;
    }

    /**
     * Resets zoom to TRACKING_ZOOM and bearing and tilt to 0, passing true to moveCamera where
     * followPoint passes false.
     */
    public void centerOnPoint(GeoPoint point, String logTag) {
        if (point == null) {
            return;
        }

        mapScreen.moveCamera(new MapCameraState(point, MapDefaults.TRACKING_ZOOM, 0.0d, 0.0d), true);
        AppDebugLog.log(
                "FOG-CTRL",
                "centerOnPoint reason=" + logTag + " " + AppDebugLog.formatPoint(point.getLatitude(), point.getLongitude())
        );
    }

    /**
     * Keeps the current zoom, bearing and tilt and changes only the target, with the same true
     * flag as centerOnPoint.
     */
    public void centerOnPointPreservingCamera(GeoPoint point, String logTag) {
        if (point == null) {
            return;
        }

        MapCameraState currentCamera = mapScreen.getCameraState();
        mapScreen.moveCamera(new MapCameraState(
                point,
                currentCamera.getZoom(),
                currentCamera.getBearing(),
                currentCamera.getTilt()
        ), true);
        AppDebugLog.log(
                "FOG-CTRL",
                "centerOnPointPreservingCamera reason="
                        + logTag
                        + " zoom="
                        + currentCamera.getZoom()
                        + " "
                        + AppDebugLog.formatPoint(point.getLatitude(), point.getLongitude())
        );
    }

    /**
     * Same camera values as centerOnPointPreservingCamera, but passes false for moveCamera's flag.
     */
    public void followPoint(GeoPoint point, String logTag) {
        if (point == null) {
            return;
        }

        MapCameraState currentCamera = mapScreen.getCameraState();
        mapScreen.moveCamera(new MapCameraState(
                point,
                currentCamera.getZoom(),
                currentCamera.getBearing(),
                currentCamera.getTilt()
        ), false);
        AppDebugLog.log(
                "FOG-CTRL",
                "followPoint reason="
                        + logTag
                        + " " + AppDebugLog.formatPoint(point.getLatitude(), point.getLongitude())
        );
    }

    private GeoPoint restoreTrailFromStore(boolean centerOnTail, String logTag) {
        List<GeoPoint> storedTrail = trailStore.load();
        fogOfWarOverlay.restoreTrail(storedTrail);
        AppDebugLog.log(
                "FOG-CTRL",
                logTag + " trail points=" + storedTrail.size()
        );

        // The tail is the last element of the stored list; an empty list gives null and no camera
        // move.
        GeoPoint tail = storedTrail.isEmpty() ? null : storedTrail.get(storedTrail.size() - 1);
        if (centerOnTail && tail != null) {
            mapScreen.moveCamera(new MapCameraState(tail, MapDefaults.TRACKING_ZOOM, 0.0d, 0.0d), false);
            AppDebugLog.log(
                    "FOG-CTRL",
                    "centered on " + logTag + " point " + AppDebugLog.formatPoint(tail.getLatitude(), tail.getLongitude())
            );
        }

        fogOfWarView.invalidate();
        return tail;
    }
}
