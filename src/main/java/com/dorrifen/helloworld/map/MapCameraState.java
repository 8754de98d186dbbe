/*
 * Immutable camera pose passed to and read from MapScreen: target, zoom, bearing and tilt, stored
 * as given with no range checks and no copy of the target.
 */
package com.dorrifen.helloworld.map;

public final class MapCameraState {
    private final GeoPoint target;
    private final float zoom;
    private final double bearing;
    private final double tilt;

    public MapCameraState(GeoPoint target, float zoom, double bearing, double tilt) {
        this.target = target;
        this.zoom = zoom;
        this.bearing = bearing;
        this.tilt = tilt;
    }

    public GeoPoint getTarget() {
        return target;
    }

    public float getZoom() {
        return zoom;
    }

    public double getBearing() {
        return bearing;
    }

    public double getTilt() {
        return tilt;
    }
}
