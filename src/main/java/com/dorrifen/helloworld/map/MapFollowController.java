/*
 * Tracks the user's latest stable fix, decides whether the camera follows it, and keeps the
 * compass and recenter buttons in step with that state. Each location update moves the marker,
 * feeds the orientation controller and fog trail, then centers or follows the camera. The first
 * fix, arriving while follow is off, turns follow on and centers the camera. Follow is turned off
 * from outside through disableFollowUserMode and back on through recenterOnUser. Every path that
 * changes the point or the mode ends in syncActionButtonsUi.
 */
package com.dorrifen.helloworld.map;

import android.location.Location;

import com.dorrifen.helloworld.AppDebugLog;
import com.dorrifen.helloworld.orientation.MapOrientationController;
import com.dorrifen.helloworld.ui.FloatingMapButton;

public class MapFollowController {

    private final FogTrailController fogTrailController;
    private final MapOrientationController mapOrientationController;
    private final UserMarkerController userMarkerController;
    private final FloatingMapButton compassToggleButton;
    private final FloatingMapButton recenterButton;

    private GeoPoint lastUserPoint;
    /**
     * True while the camera should track each new fix; starts false, is set true only by the first
     * fix or by recenterOnUser, and false only by disableFollowUserMode.
     */
    private boolean followUserModeEnabled;

    public MapFollowController(MapScreen mapScreen, FogTrailController fogTrailController,
                               MapOrientationController mapOrientationController) {
        this.fogTrailController = fogTrailController;
        this.mapOrientationController = mapOrientationController;
        // The marker is handed recenterOnUser as its callback, the same action the recenter button
        // runs.
        this.userMarkerController =
                new UserMarkerController(mapScreen.getRoot().getContext(), mapScreen, this::recenterOnUser);
        this.compassToggleButton = new FloatingMapButton(mapScreen.getRoot(), "⌖", 24f, 24,
                this::toggleCompassMode);
        this.recenterButton = new FloatingMapButton(mapScreen.getRoot(), "↗", 22f, 96,
                this::recenterOnUser);
        // With no fix yet, this first sync leaves the recenter button disabled and unselected.
        syncActionButtonsUi();
    }

    public FogTrailController.TrailUpdateResult onStableLocationChanged(Location location) {
        // A null location returns null without touching state or the buttons.
        if (location == null) {
            return null;
        }
        // Computed before lastUserPoint is overwritten, so it is true only for the first fix while
        // follow is off. Example: first fix gives true, the camera centers and follow turns on;
        // after a gesture disables follow, later fixes see a non-null point and take neither
        // branch.
        boolean bootstrapInitialLocation = lastUserPoint == null && !followUserModeEnabled;
        lastUserPoint = new GeoPoint(location.getLatitude(), location.getLongitude());
        userMarkerController.show(lastUserPoint);
        mapOrientationController.onUserLocationChanged(lastUserPoint);
        // The trail result is passed back to the caller unchanged.
        FogTrailController.TrailUpdateResult trailUpdateResult = fogTrailController.showUserLocation(lastUserPoint);
        if (bootstrapInitialLocation) {
            followUserModeEnabled = true;
            AppDebugLog.log("UI", "bootstrap follow " + AppDebugLog.formatPoint(
                    lastUserPoint.getLatitude(), lastUserPoint.getLongitude()));
            fogTrailController.centerOnPoint(lastUserPoint, "initialLocation");
        } else if (followUserModeEnabled) {
            fogTrailController.followPoint(lastUserPoint, "followUserUpdate");
        }
        syncActionButtonsUi();
        return trailUpdateResult;
    }

    /**
     * Prefers the live fix and falls back to the point saved in the store; returns null when
     * neither exists or no store is given.
     */
    public GeoPoint resolveBootstrapReferencePoint(TrailPreferencesStore trailPreferencesStore) {
        if (lastUserPoint != null) {
            return lastUserPoint;
        }
        return trailPreferencesStore == null ? null : trailPreferencesStore.loadLastPoint();
    }

    public boolean isFollowUserModeEnabled() {
        return followUserModeEnabled;
    }

    public void onResume() {
        syncActionButtonsUi();
    }

    public void setUserHeadingDegrees(Float headingDegrees) {
        userMarkerController.setHeadingDegrees(headingDegrees);
    }

    public void onDestroy() {
        userMarkerController.onDestroy();
    }

    public void disableFollowUserMode(String reason) {
        // Returning early when follow is already off means repeated interruptions log once and
        // skip the button sync.
        if (!followUserModeEnabled) {
            return;
        }
        followUserModeEnabled = false;
        AppDebugLog.log("UI", "disableFollowUserMode reason=" + reason);
        syncActionButtonsUi();
    }

    private void recenterOnUser() {
        // Without a fix there is nothing to center on, so follow mode is left unchanged.
        if (lastUserPoint == null) {
            AppDebugLog.log("UI", "recenterOnUser ignored no last point");
            return;
        }
        followUserModeEnabled = true;
        AppDebugLog.log("UI", "recenterOnUser enable follow "
                + AppDebugLog.formatPoint(lastUserPoint.getLatitude(), lastUserPoint.getLongitude()));
        fogTrailController.centerOnPointPreservingCamera(lastUserPoint, "userLocationTap");
        syncActionButtonsUi();
    }

    private void toggleCompassMode() {
        mapOrientationController.toggleCompassMode();
        AppDebugLog.log("UI", "toggleCompassMode enabled=" + mapOrientationController.isCompassModeEnabled());
        syncActionButtonsUi();
    }

    /**
     * The compass button is enabled only with compass support and selected while compass mode is
     * on. The recenter button is enabled once any fix exists and selected only while follow is
     * also on.
     */
    private void syncActionButtonsUi() {
        compassToggleButton.setEnabled(mapOrientationController.hasCompassSupport());
        compassToggleButton.setSelected(mapOrientationController.isCompassModeEnabled());
        recenterButton.setEnabled(lastUserPoint != null);
        recenterButton.setSelected(lastUserPoint != null && followUserModeEnabled);
    }
}
