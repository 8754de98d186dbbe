// Stand-in for the MapLibre native renderer, which cannot load on this JVM; only the members the app calls.
package org.maplibre.android.camera;

public final class CameraUpdate {
    private final CameraPosition position;

    CameraUpdate(CameraPosition position) {
        this.position = position;
    }

    public CameraPosition getCameraPosition() {
        return position;
    }
}
