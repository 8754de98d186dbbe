/*
 * Initializes the MapLibre singleton once per process with the application context; later calls
 * return early, and synchronized stops two concurrent first calls from both initializing.
 */
package com.dorrifen.helloworld.map;

import android.content.Context;

import org.maplibre.android.MapLibre;

public final class MapLibreEnvironment {

    private static boolean initialized;

    private MapLibreEnvironment() {
    }

    public static synchronized void initialize(Context context) {
        if (initialized) {
            return;
        }
        MapLibre.getInstance(context.getApplicationContext());
        initialized = true;
    }
}
