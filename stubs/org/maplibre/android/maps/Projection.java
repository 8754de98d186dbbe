// Stand-in for the MapLibre native renderer, which cannot load on this JVM; only the members the app calls.
// Web Mercator with 512-dp tiles, the camera target at the view centre and the bearing turned counter-clockwise.
package org.maplibre.android.maps;

import android.graphics.PointF;

import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.geometry.LatLng;

public class Projection {
    private static final double TILE_SIZE_DP = 512d;

    private final MapLibreMap map;
    private final MapView mapView;

    Projection(MapLibreMap map, MapView mapView) {
        this.map = map;
        this.mapView = mapView;
    }

    /**
     * Tilt is ignored here, so points come out as for a flat top-down view, unlike MapLibre, which
     * projects with the camera's pitch.
     */
    public PointF toScreenLocation(LatLng latLng) {
        CameraPosition camera = map.getCameraPosition();
        double worldSize = worldSize(camera.zoom);
        double dx = worldX(latLng.getLongitude(), worldSize) - worldX(camera.target.getLongitude(), worldSize);
        double dy = worldY(latLng.getLatitude(), worldSize) - worldY(camera.target.getLatitude(), worldSize);
        double bearing = Math.toRadians(camera.bearing);
        double x = dx * Math.cos(bearing) + dy * Math.sin(bearing);
        double y = -dx * Math.sin(bearing) + dy * Math.cos(bearing);
        return new PointF((float) (mapView.getWidth() / 2d + x), (float) (mapView.getHeight() / 2d + y));
    }

    /**
     * Here this takes plain coordinates and is package-private, whereas MapLibre's public method
     * takes a PointF.
     */
    LatLng fromScreenLocation(float screenX, float screenY) {
        CameraPosition camera = map.getCameraPosition();
        double worldSize = worldSize(camera.zoom);
        double x = screenX - mapView.getWidth() / 2d;
        double y = screenY - mapView.getHeight() / 2d;
        double bearing = Math.toRadians(camera.bearing);
        double dx = x * Math.cos(bearing) - y * Math.sin(bearing);
        double dy = x * Math.sin(bearing) + y * Math.cos(bearing);
        double wx = worldX(camera.target.getLongitude(), worldSize) + dx;
        double wy = worldY(camera.target.getLatitude(), worldSize) + dy;
        double longitude = wx / worldSize * 360d - 180d;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1d - 2d * wy / worldSize))));
        return new LatLng(latitude, longitude);
    }

    private double worldSize(double zoom) {
        return TILE_SIZE_DP * mapView.getResources().getDisplayMetrics().density * Math.pow(2d, zoom);
    }

    private static double worldX(double longitude, double worldSize) {
        return (longitude + 180d) / 360d * worldSize;
    }

    private static double worldY(double latitude, double worldSize) {
        double sin = Math.sin(Math.toRadians(latitude));
        return (0.5d - Math.log((1d + sin) / (1d - sin)) / (4d * Math.PI)) * worldSize;
    }
}
