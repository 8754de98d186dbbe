// Stand-in for the MapLibre native renderer, which cannot load on this JVM; only the members the app calls.
package org.maplibre.android.gestures;

public class RotateGestureDetector {
}
