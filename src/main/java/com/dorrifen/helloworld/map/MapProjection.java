/*
 * Read-only view of the map's viewport size, zoom, bearing and geo-to-screen conversion.
 */
package com.dorrifen.helloworld.map;

import android.graphics.PointF;

public interface MapProjection {

    int getViewWidth();

    int getViewHeight();

    float getZoom();

    double getBearing();

    PointF toScreenLocation(GeoPoint point);
}
