/*
 * Shared camera start values and the zoom FogTrailController uses when resetting the camera onto a
 * point.
 */
package com.dorrifen.helloworld.map;

public final class MapDefaults {
    public static final GeoPoint START_CENTER = new GeoPoint(55.0302, 82.9204);
    public static final float INITIAL_ZOOM = 4.0f;
    public static final float TRACKING_ZOOM = 19.0f;

    private MapDefaults() {
    }
}
