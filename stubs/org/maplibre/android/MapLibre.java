// Stand-in for the MapLibre native renderer, which cannot load on this JVM; only the members the app calls.
package org.maplibre.android;

import android.content.Context;

public final class MapLibre {
    private static MapLibre instance;

    private MapLibre() {
    }

    public static synchronized MapLibre getInstance(Context context) {
        if (instance == null) {
            instance = new MapLibre();
        }
        return instance;
    }
}
