/*
 * Creates a MapScreen from a black FrameLayout holding a full-size MapView and the overlays, and
 * returns it at once while the MapLibreMap arrives asynchronously. When the map arrives, loadStyle
 * turns off built-in UI and tilting, then binds the map with the default camera, which starts the
 * first style load.
 */
package com.dorrifen.helloworld.map;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.maps.MapView;

public final class MapScreenFactory {

    private MapScreenFactory() {
    }

    public static MapScreen create(Context context, Bundle savedInstanceState,
                                   BaseMapOption initialBaseMap) {
        FrameLayout root = new FrameLayout(context);
        root.setBackgroundColor(0xFF000000);

        MapView mapView = new MapView(context);
        // MapView needs its lifecycle forwarded; onCreate receives the saved state here.
        mapView.onCreate(savedInstanceState);
        root.addView(mapView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));

        MapOverlayController overlayController = new MapOverlayController(root);
        MapScreen mapScreen = new MapScreen(root, mapView, overlayController, initialBaseMap);

        mapView.getMapAsync(mapLibreMap -> loadStyle(mapScreen, mapLibreMap));

        return mapScreen;
    }

    private static void loadStyle(MapScreen mapScreen, MapLibreMap mapLibreMap) {
        // The built-in compass, logo and attribution are turned off; the overlay from
        // MapOverlayController shows attribution text instead.
        mapLibreMap.getUiSettings().setCompassEnabled(false);
        mapLibreMap.getUiSettings().setLogoEnabled(false);
        mapLibreMap.getUiSettings().setAttributionEnabled(false);
        // With tilt gestures off and pitch pinned to 0 the map stays flat, matching the zero tilt
        // of the initial camera.
        mapLibreMap.getUiSettings().setTiltGesturesEnabled(false);
        mapLibreMap.setMinPitchPreference(0d);
        mapLibreMap.setMaxPitchPreference(0d);
        mapScreen.bindMap(mapLibreMap, buildInitialCameraState());
    }

    private static MapCameraState buildInitialCameraState() {
        return new MapCameraState(
                new GeoPoint(MapDefaults.START_CENTER.getLatitude(), MapDefaults.START_CENTER.getLongitude()),
                MapDefaults.INITIAL_ZOOM,
                0d,
                0d
        );
    }
}
