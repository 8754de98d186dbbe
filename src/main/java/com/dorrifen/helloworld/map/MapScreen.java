/*
 * Holds the map view, its overlays and the selected base map, and sequences style loads on the
 * MapLibreMap that the factory binds later. bindMap starts the first style load; until that load's
 * callback runs, whenReady listeners and camera moves are queued, then released once. Base-map
 * switches reload the style and carry the camera across, while a version counter discards
 * callbacks from superseded loads. Shared fields are guarded by the instance lock, and listeners
 * are always invoked outside it on a copied list.
 */
package com.dorrifen.helloworld.map;

import android.graphics.PointF;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.camera.CameraUpdateFactory;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.maps.MapView;

public class MapScreen {

    /**
     * Duration in milliseconds of animated moveCamera calls.
     */
    private static final int RECENTER_ANIMATION_MS = 300;

    public interface ReadyListener {
        void onMapReady(MapLibreMap mapLibreMap);
    }

    public interface StyleReadyListener {
        void onStyleReady(MapLibreMap mapLibreMap);
    }

    private final FrameLayout root;
    private final MapView mapView;
    private final MapOverlayController overlayController;
    private final MapProjection projection;
    /**
     * whenReady listeners waiting for the first style load; cleared when they are released.
     */
    private final List<ReadyListener> pendingListeners;
    /**
     * Stay registered for the life of the screen and are called after every style load, the first
     * one and each later switch.
     */
    private final List<StyleReadyListener> styleReadyListeners;
    private MapLibreMap mapLibreMap;
    private BaseMapOption selectedBaseMap;
    private boolean initialStyleReady;
    /**
     * The camera bindMap asked for. A switch that supersedes the first style load applies it instead.
     */
    private MapCameraState initialCameraState;
    /**
     * Incremented on every style request; a load callback whose captured value no longer matches
     * was superseded.
     */
    private int styleRequestVersion;

    public MapScreen(FrameLayout root, MapView mapView, MapOverlayController overlayController,
                     BaseMapOption baseMapOption) {
        this.pendingListeners = new ArrayList<>();
        this.styleReadyListeners = new ArrayList<>();
        this.root = root;
        this.mapView = mapView;
        this.overlayController = overlayController;
        // The option is resolved before it is stored and bound, so the overlays and later
        // reference comparisons in applyBaseMap see the same value.
        this.selectedBaseMap = BaseMapOption.resolveConfiguredOrDefault(baseMapOption);
        this.overlayController.bind(this.selectedBaseMap);
        this.projection = new MapScreenProjection(this);
    }

    public FrameLayout getRoot() {
        return root;
    }

    public MapView getMapView() {
        return mapView;
    }

    public MapProjection getProjection() {
        return projection;
    }

    public synchronized boolean isReady() {
        // True only after a map is bound and its first style load has finished; bindMap resets it.
        return mapLibreMap != null && initialStyleReady;
    }

    public synchronized BaseMapOption getSelectedBaseMap() {
        return selectedBaseMap;
    }

    public void whenReady(ReadyListener listener) {
        MapLibreMap readyMap;
        synchronized (this) {
            readyMap = mapLibreMap;
            // The map is read under the lock but the listener runs outside it, so a listener can
            // call back into this object without the lock held.
            if (readyMap == null || !initialStyleReady) {
                pendingListeners.add(listener);
                return;
            }
        }
        listener.onMapReady(readyMap);
    }

    /**
     * Registers permanently and also fires at once if the first style has already loaded, so a
     * late registrant still sees the current style.
     */
    public void addStyleReadyListener(StyleReadyListener listener) {
        MapLibreMap readyMap = null;
        synchronized (this) {
            styleReadyListeners.add(listener);
            if (initialStyleReady) {
                readyMap = mapLibreMap;
            }
        }
        if (readyMap != null) {
            listener.onStyleReady(readyMap);
        }
    }

    public void moveCamera(MapCameraState cameraState, boolean animated) {
        // A state without a target is ignored.
        if (cameraState == null || cameraState.getTarget() == null) {
            return;
        }
        // Deferred through whenReady, so a move requested before the first style load runs after
        // it.
        whenReady(mapLibreMap -> {
            CameraPosition cameraPosition = buildCameraPosition(cameraState);
            if (animated) {
                mapLibreMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), RECENTER_ANIMATION_MS);
            } else {
                mapLibreMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            }
        });
    }

    public MapCameraState getCameraState() {
        MapLibreMap currentMap;
        synchronized (this) {
            currentMap = mapLibreMap;
        }
        if (currentMap == null) {
            // Before a map is bound this returns the default center and zoom with zero bearing and
            // tilt, so callers never get null.
            return new MapCameraState(MapDefaults.START_CENTER, MapDefaults.INITIAL_ZOOM, 0d, 0d);
        }
        CameraPosition cameraPosition = currentMap.getCameraPosition();
        return new MapCameraState(
                new GeoPoint(cameraPosition.target.getLatitude(), cameraPosition.target.getLongitude()),
                (float) cameraPosition.zoom,
                cameraPosition.bearing,
                cameraPosition.tilt
        );
    }

    public PointF toScreenLocation(GeoPoint geoPoint) {
        // Returns null when the point is null or no map is bound yet.
        if (geoPoint == null) {
            return null;
        }
        MapLibreMap currentMap;
        synchronized (this) {
            currentMap = mapLibreMap;
        }
        if (currentMap == null) {
            return null;
        }
        return currentMap.getProjection().toScreenLocation(toLatLng(geoPoint));
    }

    /**
     * Called by the factory once the MapLibreMap exists. Resetting initialStyleReady makes
     * whenReady queue again until this map's first style load finishes.
     */
    void bindMap(MapLibreMap mapLibreMap, MapCameraState initialCameraState) {
        BaseMapOption style;
        synchronized (this) {
            this.mapLibreMap = mapLibreMap;
            this.initialStyleReady = false;
            this.initialCameraState = initialCameraState;
            style = this.selectedBaseMap;
        }
        applyStyleInternal(mapLibreMap, style, initialCameraState, true, null);
    }

    public void applyBaseMap(BaseMapOption baseMapOption) {
        applyBaseMap(baseMapOption, null);
    }

    /**
     * Only a change of the resolved option, compared by reference, triggers a reload. With no map
     * yet or the same option, the callback runs at once; a new option is only stored, and bindMap
     * loads it later.
     */
    public void applyBaseMap(BaseMapOption baseMapOption, Runnable onStyleReady) {
        BaseMapOption resolved = BaseMapOption.resolveConfiguredOrDefault(baseMapOption);
        boolean changed;
        boolean initial;
        MapLibreMap currentMap;
        synchronized (this) {
            changed = selectedBaseMap != resolved;
            selectedBaseMap = resolved;
            overlayController.bind(resolved);
            currentMap = mapLibreMap;
            // Before the first style loads, this request supersedes bindMap's and takes its place.
            initial = !initialStyleReady;
        }
        if (currentMap == null || !changed) {
            if (onStyleReady != null) {
                onStyleReady.run();
            }
            return;
        }
        // Before the first load finishes, the switch keeps bindMap's requested camera and still
        // counts as the initial load; afterwards it preserves the live camera across the reload.
        applyStyleInternal(currentMap, resolved, initial ? initialCameraState : getCameraState(), initial,
                onStyleReady);
    }

    /**
     * setStyle completes asynchronously, so the request version is captured first. Example:
     * bindMap takes version 1, then an early applyBaseMap takes version 2; the callback for 1 sees
     * 2 and returns, and the callback for 2, flagged initial, applies the initial camera and
     * releases the queued whenReady listeners.
     */
    private void applyStyleInternal(MapLibreMap mapLibreMap, BaseMapOption baseMapOption,
                                    MapCameraState preservedCameraState, boolean initial,
                                    Runnable onStyleReady) {
        int requestVersion;
        synchronized (this) {
            selectedBaseMap = baseMapOption;
            overlayController.bind(baseMapOption);
            requestVersion = ++styleRequestVersion;
        }
        mapLibreMap.setStyle(
                baseMapOption.createStyleOrEmpty(),
                style -> {
                    // A newer style request superseded this one.
                    if (isStaleStyleCallback(requestVersion)) {
                        return;
                    }
                    // Reapplies the given camera once the new style is in place.
                    if (preservedCameraState != null && preservedCameraState.getTarget() != null) {
                        mapLibreMap.setCameraPosition(buildCameraPosition(preservedCameraState));
                    }
                    // Only the first style load after bindMap releases queued whenReady listeners.
                    // Later base-map switches notify style listeners only.
                    if (initial) {
                        dispatchInitialReady(mapLibreMap);
                    } else {
                        dispatchStyleReady(mapLibreMap);
                    }
                    if (onStyleReady != null) {
                        onStyleReady.run();
                    }
                }
        );
    }

    private synchronized boolean isStaleStyleCallback(int requestVersion) {
        return requestVersion != styleRequestVersion;
    }

    /**
     * The flag is set under the same lock that copies and clears the queue, so a concurrent
     * whenReady either lands in the copy or runs immediately and is never stranded. Style
     * listeners are then notified as well, so they also see the first load.
     */
    private void dispatchInitialReady(MapLibreMap mapLibreMap) {
        List<ReadyListener> listenersCopy;
        synchronized (this) {
            initialStyleReady = true;
            listenersCopy = new ArrayList<>(pendingListeners);
            pendingListeners.clear();
        }
        for (ReadyListener listener : listenersCopy) {
            listener.onMapReady(mapLibreMap);
        }
        dispatchStyleReady(mapLibreMap);
    }

    private void dispatchStyleReady(MapLibreMap mapLibreMap) {
        List<StyleReadyListener> styleListeners;
        synchronized (this) {
            styleListeners = new ArrayList<>(styleReadyListeners);
        }
        for (StyleReadyListener listener : styleListeners) {
            listener.onStyleReady(mapLibreMap);
        }
    }

    /**
     * Builds the full position from target, zoom, bearing and tilt; both callers check the target
     * for null first.
     */
    private CameraPosition buildCameraPosition(MapCameraState cameraState) {
        return new CameraPosition.Builder()
                .target(toLatLng(cameraState.getTarget()))
                .zoom(cameraState.getZoom())
                .bearing(cameraState.getBearing())
                .tilt(cameraState.getTilt())
                .build();
    }

    private static LatLng toLatLng(GeoPoint geoPoint) {
        return new LatLng(geoPoint.getLatitude(), geoPoint.getLongitude());
    }
}
