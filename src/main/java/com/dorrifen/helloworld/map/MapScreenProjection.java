/*
 * Adapts MapScreen to MapProjection: size comes from the map view, zoom and bearing from
 * getCameraState. Before a map is bound, they therefore report the default zoom and zero bearing,
 * and screen conversion returns null.
 */
package com.dorrifen.helloworld.map;

import android.graphics.PointF;

final class MapScreenProjection implements MapProjection {

    private final MapScreen mapScreen;

    MapScreenProjection(MapScreen mapScreen) {
        this.mapScreen = mapScreen;
    }

    @Override
    public int getViewWidth() {
        return mapScreen.getMapView().getWidth();
    }

    @Override
    public int getViewHeight() {
        return mapScreen.getMapView().getHeight();
    }

    @Override
    public float getZoom() {
        return mapScreen.getCameraState().getZoom();
    }

    @Override
    public double getBearing() {
        return mapScreen.getCameraState().getBearing();
    }

    @Override
    public PointF toScreenLocation(GeoPoint geoPoint) {
        return mapScreen.toScreenLocation(geoPoint);
    }
}
