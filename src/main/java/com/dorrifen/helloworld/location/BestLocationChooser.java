/*
 * Picks one last-known location from the GPS provider and, optionally, the network provider. Each
 * provider's cached fix is first screened by sanitizeLastKnown for age and, for network fixes, for
 * distance from a reference point. A GPS fix under a minute old with acceptable accuracy wins
 * outright. Otherwise chooseBetterLocation compares the surviving fixes by accuracy, then by time.
 * All methods are static and hold no state, and a provider error counts as no fix.
 */
package com.dorrifen.helloworld.location;

import android.location.Location;
import android.location.LocationManager;

import com.dorrifen.helloworld.AppDebugLog;
import com.dorrifen.helloworld.map.GeoPoint;

public final class BestLocationChooser {
    private static final long FRESH_LOCATION_WINDOW_MS = 60_000L;
    /**
     * GPS fixes may be up to 15 minutes old and network fixes only 2 minutes; only a GPS fix can
     * take the 60 s shortcut.
     */
    private static final long MAX_GPS_LAST_KNOWN_AGE_MS = 15 * 60_000L;
    private static final long MAX_NETWORK_LAST_KNOWN_AGE_MS = 2 * 60_000L;
    private static final float MAX_NETWORK_DISTANCE_FROM_REFERENCE_METERS = 1500f;

    private BestLocationChooser() {
    }

    /**
     * Returns null when no provider has a usable fix. A non-null referencePoint rejects network
     * fixes more than 1500 m from it.
     */
    public static Location getBestLastKnownLocation(
            LocationManager locationManager,
            boolean allowNetworkFallback,
            GeoPoint referencePoint
    ) {
        Location gpsLocation = sanitizeLastKnown(getLastKnown(locationManager, LocationManager.GPS_PROVIDER), referencePoint);
        Location networkLocation = allowNetworkFallback
                ? sanitizeLastKnown(getLastKnown(locationManager, LocationManager.NETWORK_PROVIDER), referencePoint)
                : null;
        AppDebugLog.log("BEST-LOCATION", "gps=" + AppDebugLog.formatLocation(gpsLocation));
        AppDebugLog.log("BEST-LOCATION", "network=" + AppDebugLog.formatLocation(networkLocation));
        // Example: a GPS fix 30 s old at 12 m accuracy is returned without consulting the network
        // fix; one 90 s old falls through to the comparison.
        if (isFreshAndReasonable(gpsLocation)) {
            AppDebugLog.log("BEST-LOCATION", "selected fresh GPS");
            return gpsLocation;
        }

        // Seeding with null makes the GPS fix (or null) the first best, so the network fix is
        // always the candidate.
        Location bestLocation = chooseBetterLocation(null, gpsLocation);
        bestLocation = chooseBetterLocation(bestLocation, networkLocation);
        AppDebugLog.log("BEST-LOCATION", "selected best=" + AppDebugLog.formatLocation(bestLocation));
        return bestLocation;
    }

    public static Location getBestLastKnownLocation(LocationManager locationManager) {
        // Network fallback is on and there is no reference point, so network fixes face only the
        // age limit.
        return getBestLastKnownLocation(locationManager, true, null);
    }

    private static Location getLastKnown(LocationManager locationManager, String provider) {
        if (locationManager == null) {
            return null;
        }

        try {
            return locationManager.getLastKnownLocation(provider);
        } catch (Exception ignored) {
            return null;
        }
    }

    // Prefers a clearly more accurate fix; otherwise the newer one wins.
    private static Location chooseBetterLocation(Location currentBest, Location candidate) {
        if (candidate == null) {
            return currentBest;
        }
        if (currentBest == null) {
            return candidate;
        }

        boolean candidateHasAccuracy = candidate.hasAccuracy();
        boolean currentBestHasAccuracy = currentBest.hasAccuracy();

        if (candidateHasAccuracy && currentBestHasAccuracy) {
            float candidateAccuracy = candidate.getAccuracy();
            float currentBestAccuracy = currentBest.getAccuracy();

            // The margins are asymmetric: the candidate must be more than 10 m better to win,
            // while the current best must be more than 20 m better to hold. Example: candidate 8 m
            // against best 25 m picks the candidate; 50 m against 25 m keeps the best; 30 m
            // against 25 m falls through to time.
            if (candidateAccuracy + 10f < currentBestAccuracy) {
                return candidate;
            }
            if (currentBestAccuracy + 20f < candidateAccuracy) {
                return currentBest;
            }
        } else if (candidateHasAccuracy && !currentBestHasAccuracy) {
            return candidate;
        } else if (!candidateHasAccuracy && currentBestHasAccuracy) {
            return currentBest;
        }

        // On equal times the current best is kept.
        return candidate.getTime() > currentBest.getTime() ? candidate : currentBest;
    }

    private static boolean isFreshAndReasonable(Location location) {
        if (location == null) {
            return false;
        }

        // A timestamp in the future clamps the age to 0 and counts as fresh.
        long ageMs = Math.max(0L, System.currentTimeMillis() - location.getTime());
        if (ageMs > FRESH_LOCATION_WINDOW_MS) {
            return false;
        }

        // A fix without accuracy passes; one with accuracy must be within 40 m, so 40 m passes and
        // 41 m does not.
        return !location.hasAccuracy() || location.getAccuracy() <= 40f;
    }

    private static Location sanitizeLastKnown(Location location, GeoPoint referencePoint) {
        if (location == null) {
            return null;
        }

        long ageMs = Math.max(0L, System.currentTimeMillis() - location.getTime());
        // The fix's own provider label decides the limits, and a fix from any other provider
        // passes unchanged at the end.
        if (LocationManager.GPS_PROVIDER.equals(location.getProvider())) {
            if (ageMs > MAX_GPS_LAST_KNOWN_AGE_MS) {
                AppDebugLog.log("BEST-LOCATION", "ignore stale gps ageMs=" + ageMs + " location=" + AppDebugLog.formatLocation(location));
                return null;
            }
            return location;
        }

        if (LocationManager.NETWORK_PROVIDER.equals(location.getProvider())) {
            if (ageMs > MAX_NETWORK_LAST_KNOWN_AGE_MS) {
                AppDebugLog.log("BEST-LOCATION", "ignore stale network ageMs=" + ageMs + " location=" + AppDebugLog.formatLocation(location));
                return null;
            }

            // Example: a network fix 2 km from the reference is dropped. GPS fixes are never
            // checked against the reference.
            if (referencePoint != null) {
                float distanceMeters = distanceMeters(referencePoint, location);
                if (distanceMeters > MAX_NETWORK_DISTANCE_FROM_REFERENCE_METERS) {
                    AppDebugLog.log(
                            "BEST-LOCATION",
                            "ignore far network distanceM=" + distanceMeters
                                    + " location=" + AppDebugLog.formatLocation(location)
                                    + " reference=" + (
                                    AppDebugLog.formatPoint(referencePoint.getLatitude(), referencePoint.getLongitude())
                            )
                    );
                    return null;
                }
            }
        }

        return location;
    }

    private static float distanceMeters(GeoPoint referencePoint, Location location) {
        // The provider label plays no part in the result; the Location wrapper exists only so
        // distanceTo can be called.
        Location referenceLocation = new Location(LocationManager.GPS_PROVIDER);
        referenceLocation.setLatitude(referencePoint.getLatitude());
        referenceLocation.setLongitude(referencePoint.getLongitude());
        return referenceLocation.distanceTo(location);
    }
}
