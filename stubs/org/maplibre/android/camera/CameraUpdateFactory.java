// Stand-in for the MapLibre native renderer, which cannot load on this JVM; only the members the app calls.
package org.maplibre.android.camera;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(CameraPosition position) {
        return new CameraUpdate(position);
    }
}
