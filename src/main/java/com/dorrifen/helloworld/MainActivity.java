/*
 * Creates the map screen, preference stores, map controllers, side menu and online coordinators in
 * onCreate, then forwards Android lifecycle callbacks, permission results, new intents and menu
 * actions to them. Location fixes go through a LocationStabilityFilter into
 * LocationUpdateController, then to handleStableLocation. When the follow controller reports a
 * changed trail, that method passes the accepted point on to movement sync, coins and snapshot
 * sync. Objects are built in dependency order, and several get callbacks or method references into
 * objects made later. The null checks in those callbacks cover calls that arrive before a field is
 * set.
 */
package com.dorrifen.helloworld;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import com.dorrifen.helloworld.location.AppPermissionRequestCodes;
import com.dorrifen.helloworld.location.BackgroundTrackingCoordinator;
import com.dorrifen.helloworld.location.BackgroundTrackingService;
import com.dorrifen.helloworld.location.LocationPermissionHelper;
import com.dorrifen.helloworld.location.LocationUpdateController;
import com.dorrifen.helloworld.map.BaseMapOption;
import com.dorrifen.helloworld.map.BaseMapSelectionStore;
import com.dorrifen.helloworld.map.FogTrailController;
import com.dorrifen.helloworld.map.GeoPoint;
import com.dorrifen.helloworld.map.MapFollowController;
import com.dorrifen.helloworld.map.MapGestureController;
import com.dorrifen.helloworld.map.MapLibreEnvironment;
import com.dorrifen.helloworld.map.MapScreen;
import com.dorrifen.helloworld.map.MapScreenFactory;
import com.dorrifen.helloworld.map.TrailPreferencesStore;
import com.dorrifen.helloworld.online.OnlineCloudProgressCoordinator;
import com.dorrifen.helloworld.online.OnlineCoinCoordinator;
import com.dorrifen.helloworld.online.OnlineModeCoordinator;
import com.dorrifen.helloworld.online.OnlineMovementSyncCoordinator;
import com.dorrifen.helloworld.online.OnlineProgressSnapshotSyncCoordinator;
import com.dorrifen.helloworld.orientation.MapOrientationController;
import com.dorrifen.helloworld.ui.SideMenuController;
import com.dorrifen.helloworld.update.AppUpdateCoordinator;

/**
 * Android lifecycle host that builds the controller graph and delegates
 * lifecycle callbacks and user actions to the focused controllers.
 */
public class MainActivity extends Activity {
    /**
     * Created in onCreate; every lifecycle callback forwards to its MapView, and only onLowMemory
     * and onSaveInstanceState check it for null first.
     */
    private MapScreen mapScreen;
    private TrailPreferencesStore trailPreferencesStore;
    private BaseMapSelectionStore baseMapSelectionStore;
    /**
     * Assigned after the side menu that calls it, which works because the menu listener reads this
     * field only when a menu action fires.
     */
    private BackgroundTrackingCoordinator backgroundTrackingCoordinator;
    private AppUpdateCoordinator appUpdateCoordinator;
    private OnlineMovementSyncCoordinator onlineMovementSyncCoordinator;
    private OnlineProgressSnapshotSyncCoordinator onlineProgressSnapshotSyncCoordinator;
    private OnlineCoinCoordinator onlineCoinCoordinator;
    private OnlineCloudProgressCoordinator onlineCloudProgressCoordinator;
    private OnlineModeCoordinator onlineModeCoordinator;

    private MapFollowController mapFollowController;
    private MapOrientationController mapOrientationController;
    private MapGestureController mapGestureController;
    private FogTrailController fogTrailController;
    private SideMenuController sideMenuController;
    private LocationUpdateController locationUpdateController;

    /**
     * Initializes the activity after Android creates or restores it.
     *
     * <p>The method builds the MapLibre view tree immediately, wires every
     * helper controller, and only then starts runtime work like permissions or
     * location/compass observation.</p>
     *
     * @param savedInstanceState Android saved state Bundle, or null on first launch
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppDebugLog.init(this);
        AppDebugLog.log("ACTIVITY", "onCreate");

        // Runs before MapScreenFactory.create so the map environment is set up before any map view
        // is built.
        MapLibreEnvironment.initialize(this);
        baseMapSelectionStore = new BaseMapSelectionStore(this);
        BaseMapOption selectedBaseMap = baseMapSelectionStore.load();
        // The saved Bundle is passed through, so a recreated activity hands its earlier map state
        // to the new screen; the Bundle is null on first launch.
        mapScreen = MapScreenFactory.create(this, savedInstanceState, selectedBaseMap);
        trailPreferencesStore = new TrailPreferencesStore(this);
        fogTrailController = new FogTrailController(mapScreen, trailPreferencesStore);
        // The heading callback is handleUserHeadingChanged, which checks mapFollowController for
        // null because that field is only assigned on the next line; a heading delivered before
        // then is dropped.
        mapOrientationController = new MapOrientationController(this, mapScreen, this::handleUserHeadingChanged);
        mapFollowController = new MapFollowController(mapScreen, fogTrailController, mapOrientationController);
        // Gets method references instead of a follow flag, so follow mode is only read and
        // switched off through MapFollowController, which keeps the state.
        mapGestureController = new MapGestureController(
                mapScreen,
                mapFollowController::isFollowUserModeEnabled,
                mapFollowController::disableFollowUserMode
        );
        // The listener methods use fields assigned further down (background, update and online
        // coordinators), so they depend on onCreate finishing before the user can tap the menu.
        // Only onGetHistoryRequested checks its coordinator for null.
        sideMenuController = new SideMenuController(mapScreen.getRoot(), new SideMenuController.Listener() {
            @Override
            public void onBaseMapSelected(BaseMapOption option) {
                applyBaseMapSelection(option);
            }

            @Override
            public void onClearHistoryRequested() {
                clearMovementHistory();
            }

            @Override
            public void onBackgroundTrackingToggleRequested(boolean enabled) {
                backgroundTrackingCoordinator.setEnabled(enabled);
            }

            @Override
            public void onBackgroundTrackingSetupRequested() {
                backgroundTrackingCoordinator.runSetup();
            }

            @Override
            public void onOnlineModeToggleRequested(boolean enabled) {
                onlineModeCoordinator.setEnabled(enabled);
            }

            @Override
            public void onGetHistoryRequested() {
                if (onlineCloudProgressCoordinator != null) {
                    onlineCloudProgressCoordinator.requestHistory();
                }
            }

            @Override
            public void onGoogleSignInRequested() {
                onlineModeCoordinator.startSignIn();
            }

            @Override
            public void onOnlineSignOutRequested() {
                onlineModeCoordinator.signOut();
            }

            @Override
            public void onAppUpdateCheckRequested() {
                appUpdateCoordinator.checkForAppUpdate();
            }
        });
        // Pushes its state into the menu through bindBackgroundMode, which is why the side menu
        // has to exist first.
        backgroundTrackingCoordinator = new BackgroundTrackingCoordinator(this,
                sideMenuController::bindBackgroundMode);
        appUpdateCoordinator = new AppUpdateCoordinator(this, sideMenuController::bindAppUpdateState);
        onlineMovementSyncCoordinator = new OnlineMovementSyncCoordinator(this);
        // Reads the trail on demand through a reference to exportCurrentTrailSnapshot instead of
        // holding its own copy.
        onlineProgressSnapshotSyncCoordinator = new OnlineProgressSnapshotSyncCoordinator(
                this, fogTrailController::exportCurrentTrailSnapshot);
        // After an import it calls handleCloudProgressImported, which reloads the trail that this
        // coordinator can change through trailPreferencesStore.
        onlineCloudProgressCoordinator = new OnlineCloudProgressCoordinator(
                this,
                trailPreferencesStore,
                onlineMovementSyncCoordinator,
                this::handleCloudProgressImported
        );
        onlineCoinCoordinator = new OnlineCoinCoordinator(this, mapScreen);
        // All four coordinators notified by handleOnlineStateChanged are assigned before this
        // line, so an online-state callback from here on reaches each of them.
        onlineModeCoordinator = new OnlineModeCoordinator(this,
                sideMenuController::bindOnlineMode,
                this::handleOnlineStateChanged);
        // The last argument is a supplier, so the follow controller resolves a bootstrap reference
        // point from trailPreferencesStore each time the supplier is called, not once here.
        locationUpdateController = new LocationUpdateController(
                this,
                new LocationStabilityFilter(),
                this::handleStableLocation,
                1000L,
                1.0F,
                true,
                () -> mapFollowController.resolveBootstrapReferencePoint(trailPreferencesStore)
        );

        // The view is attached only after every controller exists; the following calls then push
        // the stored base map, background, update and online states into the menu.
        setContentView(mapScreen.getRoot());
        sideMenuController.bindBaseMapSelection(mapScreen.getSelectedBaseMap());
        backgroundTrackingCoordinator.refreshUi();
        appUpdateCoordinator.refreshUi();
        onlineModeCoordinator.refreshUi();

        mapOrientationController.refreshImmediately();

        // Handles the intent that launched the activity; later intents arrive through onNewIntent.
        onlineModeCoordinator.handleIntent(getIntent());

        // Called last, so when permission is already granted, location updates start only after
        // everything they feed into is wired.
        ensureLocationPermission();
    }

    /**
     * Starts MapLibre's lifecycle-driven services as soon as the activity becomes visible.
     */
    @Override
    protected void onStart() {
        super.onStart();
        mapScreen.getMapView().onStart();
    }

    /**
     * Resumes map rendering and restarts the app-owned location/compass observers.
     */
    @Override
    protected void onResume() {
        super.onResume();
        AppDebugLog.log("ACTIVITY", "onResume");
        mapScreen.getMapView().onResume();

        // The background service is stopped whenever the activity is in front; onPause may start
        // it again through maybeStartBackgroundTracking, so the two never track at the same time.
        BackgroundTrackingService.stop(this);

        // Re-sync the trail from the store so background trail updates are reflected.
        fogTrailController.reloadTrailFromStore();
        mapOrientationController.onResume();
        // Without permission nothing starts here; updates begin instead from
        // onRequestPermissionsResult once the user grants it.
        if (LocationPermissionHelper.hasLocationPermission(this)) {
            locationUpdateController.start();
        }
        backgroundTrackingCoordinator.refreshUi();
        appUpdateCoordinator.onResume();
        onlineMovementSyncCoordinator.onResume();
        onlineProgressSnapshotSyncCoordinator.onResume();
        onlineModeCoordinator.onResume();
        onlineCloudProgressCoordinator.onResume();
        onlineCoinCoordinator.onResume();
        mapFollowController.onResume();
    }

    /**
     * Stops location and compass observers, saves the trail, and hands over to background tracking.
     */
    @Override
    protected void onPause() {
        AppDebugLog.log("ACTIVITY", "onPause");
        // Location updates stop and the trail is saved before background tracking may start, and
        // onResume reloads the trail from the store, so the store is where the two trackers hand
        // over.
        locationUpdateController.stop();
        mapOrientationController.onPause();
        fogTrailController.saveTrail();

        onlineMovementSyncCoordinator.onPause();
        onlineProgressSnapshotSyncCoordinator.onPause();

        onlineCloudProgressCoordinator.onPause();
        onlineCoinCoordinator.onPause();

        backgroundTrackingCoordinator.maybeStartBackgroundTracking();

        // The map view is paused after all app work and just before super.onPause, the reverse of
        // the order used in onResume.
        mapScreen.getMapView().onPause();
        super.onPause();
    }

    /**
     * Stops the MapLibre view when the activity is no longer visible.
     */
    @Override
    protected void onStop() {
        mapScreen.getMapView().onStop();
        super.onStop();
    }

    /**
     * Saves the trail and cleans up helper objects and the map view.
     */
    @Override
    protected void onDestroy() {
        AppDebugLog.log("ACTIVITY", "onDestroy");
        // Saves the trail again in case it changed after the last onPause save.
        fogTrailController.saveTrail();
        mapGestureController.onDestroy();
        mapFollowController.onDestroy();
        mapScreen.getMapView().onDestroy();

        appUpdateCoordinator.onDestroy();
        onlineMovementSyncCoordinator.onDestroy();
        onlineProgressSnapshotSyncCoordinator.onDestroy();
        onlineCloudProgressCoordinator.onDestroy();
        onlineCoinCoordinator.onDestroy();
        onlineModeCoordinator.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, a later getIntent would still return the launch intent rather than
        // this one.
        setIntent(intent);
        if (onlineModeCoordinator != null) {
            onlineModeCoordinator.handleIntent(intent);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Guards against a call arriving when onCreate has not assigned the map screen.
        if (mapScreen != null) {
            mapScreen.getMapView().onLowMemory();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mapScreen != null) {
            mapScreen.getMapView().onSaveInstanceState(outState);
        }
    }

    /**
     * Gives the side menu a chance to consume back navigation first.
     */
    @Override
    public void onBackPressed() {
        AppDebugLog.log("ACTIVITY", "onBackPressed");
        // consumeBackPressed returns true when the menu handled the press, and then the activity
        // is not finished.
        if (sideMenuController.consumeBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    /**
     * Starts location updates once location permission is granted and forwards the result
     * to background tracking.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        AppDebugLog.log("PERMISSION", "onRequestPermissionsResult requestCode=" + requestCode
                + " granted=" + LocationPermissionHelper.hasLocationPermission(this));
        // ensureLocationPermission requests with this code. Other codes skip this block and reach
        // only the background coordinator.
        if (requestCode == AppPermissionRequestCodes.LOCATION) {
            if (LocationPermissionHelper.hasLocationPermission(this)) {
                locationUpdateController.start();
            }
        }
        // Called for every request code, so the background coordinator also gets results for
        // requests it made itself.
        backgroundTrackingCoordinator.onPermissionsResult(requestCode);
    }

    /**
     * Starts location updates when permission is already present and requests it when needed.
     */
    private void ensureLocationPermission() {
        if (LocationPermissionHelper.hasLocationPermission(this)) {
            AppDebugLog.log("PERMISSION", "location permission already granted");
            locationUpdateController.start();
        } else {
            AppDebugLog.log("PERMISSION", "requesting location permission");
            LocationPermissionHelper.requestLocationPermission(this, AppPermissionRequestCodes.LOCATION);
        }
    }

    /**
     * Deletes the current trail history after the menu action fires.
     */
    private void clearMovementHistory() {
        AppDebugLog.log("UI", "clearMovementHistory");
        fogTrailController.clearTrail();
    }

    /**
     * Accepts one stable location and forwards accepted trail points to online sync and coins.
     *
     * @param location device location that passed the stability filter
     */
    private void handleStableLocation(Location location) {
        // Null fixes are ignored, so no trail, sync or coin update happens.
        if (location == null) {
            return;
        }

        FogTrailController.TrailUpdateResult trailUpdateResult =
                mapFollowController.onStableLocationChanged(location);
        // Only a fix that changes the trail reaches the online coordinators; a fix that leaves the
        // trail as it was sends nothing.
        if (trailUpdateResult != null && trailUpdateResult.isTrailChanged()) {
            // A fix with time 0 (or negative) is stamped with the current wall-clock time; any
            // positive fix time is kept as is.
            long acceptedAtEpochMs = location.getTime() > 0L ? location.getTime() : System.currentTimeMillis();
            // Movement sync and coins get the same point and timestamp, so both record the
            // acceptance at one moment.
            onlineMovementSyncCoordinator.handleAcceptedPoint(trailUpdateResult.getAcceptedPoint(), acceptedAtEpochMs);
            onlineCoinCoordinator.handleAcceptedPoint(trailUpdateResult.getAcceptedPoint(), acceptedAtEpochMs);
            onlineProgressSnapshotSyncCoordinator.onTrailChanged();
        }
    }

    /**
     * Passes a fresh compass heading to the follow controller.
     *
     * @param userHeadingDegrees compass heading in degrees, or null when unavailable
     */
    private void handleUserHeadingChanged(Float userHeadingDegrees) {
        if (mapFollowController != null) {
            mapFollowController.setUserHeadingDegrees(userHeadingDegrees);
        }
    }

    /**
     * Notifies movement sync, cloud progress and coins that the online state changed.
     */
    private void handleOnlineStateChanged() {
        // Each coordinator is checked separately, so one that is still unset is skipped while the
        // others are still notified.
        if (onlineMovementSyncCoordinator != null) {
            onlineMovementSyncCoordinator.onOnlineStateChanged();
        }
        if (onlineProgressSnapshotSyncCoordinator != null) {
            onlineProgressSnapshotSyncCoordinator.onOnlineStateChanged();
        }
        if (onlineCloudProgressCoordinator != null) {
            onlineCloudProgressCoordinator.onOnlineSessionChanged();
        }
        if (onlineCoinCoordinator != null) {
            onlineCoinCoordinator.onOnlineSessionChanged();
        }
    }

    /**
     * Reloads the trail after a cloud progress import and re-centers the map on
     * the restored point, if any.
     */
    private void handleCloudProgressImported() {
        // reloadTrailFromStore returns the restored tip, or null when no point came back, and then
        // the camera stays where it is.
        GeoPoint restoredTipPoint = fogTrailController.reloadTrailFromStore();
        if (restoredTipPoint != null) {
            // The string is a label that identifies why the camera moved.
            fogTrailController.centerOnPoint(restoredTipPoint, "cloudProgressImport");
        }
    }

    /**
     * Resolves the user-selected base map, persists it and applies it immediately.
     *
     * @param baseMapOption user-selected map source
     */
    private void applyBaseMapSelection(BaseMapOption baseMapOption) {
        // The option is resolved before anything else, so the store, the menu and the map all get
        // the same value, even when the resolver puts a default in place of the choice.
        BaseMapOption resolvedOption = BaseMapOption.resolveConfiguredOrDefault(baseMapOption);
        AppDebugLog.log("UI", "applyBaseMapSelection id=" + resolvedOption.getId());

        baseMapSelectionStore.save(resolvedOption);
        sideMenuController.bindBaseMapSelection(resolvedOption);
        // The menu closes before the new base map is applied to the map screen.
        sideMenuController.close();
        mapScreen.applyBaseMap(resolvedOption);
    }
}
