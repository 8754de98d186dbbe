package com.dorrifen.helloworld.map;

import java.util.Locale;

/**
 * Immutable, so copy only yields a distinct but equal instance.
 */
public final class GeoPoint {
    private final double latitude;
    private final double longitude;

    public GeoPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public GeoPoint copy() {
        return new GeoPoint(latitude, longitude);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof GeoPoint)) {
            return false;
        }
        GeoPoint point = (GeoPoint) other;
        // Coordinates within 1e-9 degrees count as equal. At the equator that is about 1e-9 ×
        // 111320 m ≈ 0.1 mm.
        return Math.abs(latitude - point.latitude) <= 1e-9
                && Math.abs(longitude - point.longitude) <= 1e-9;
    }

    @Override
    public int hashCode() {
        // equals allows a tolerance, so equal points need not have equal bits. Only a hash that
        // is the same for every point keeps equal points together in hash-based sets and maps.
        return 0;
    }

    @Override
    public String toString() {
        // Locale.US keeps '.' as the decimal separator. Seven decimals are printed.
        return String.format(Locale.US, "GeoPoint(%.7f, %.7f)", latitude, longitude);
    }
}
