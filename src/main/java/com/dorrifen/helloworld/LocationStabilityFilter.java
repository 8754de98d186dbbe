/*
 * Smooths a stream of Android location fixes into one stable position. It rejects fixes whose
 * accuracy is worse than a limit and does not follow a distant fix until later fixes confirm it.
 * update drives a small state machine: before any stable position exists, consecutive agreeing
 * fixes are needed to bootstrap. After that, each fix is blended in, accepted outright or held as
 * a pending jump, depending on its distance from the stable point. The state is the stable
 * location plus one pending candidate and its agreement count, and any fix close to the stable
 * point discards the pending candidate. The public constructor gives the foreground tuning, while
 * forBackgroundTracking gives a looser one that follows moving GPS fixes more closely.
 */
package com.dorrifen.helloworld;

import android.location.Location;
import android.location.LocationManager;

public class LocationStabilityFilter {

    /**
     * Distance bands from the stable point, in meters: up to 35 is blended, over 35 up to 45 is
     * taken immediately, over 45 up to 100 needs 2 agreeing fixes, and beyond 100 needs 3.
     */
    private static final float DEFAULT_STABILITY_RADIUS_METERS = 35f;
    private static final float DEFAULT_MAX_ACCEPTABLE_ACCURACY_METERS = 60f;
    private static final float BACKGROUND_MAX_ACCEPTABLE_ACCURACY_METERS = 90f;
    private static final float DEFAULT_IMMEDIATE_MOVE_LIMIT_METERS = 45f;
    private static final float DEFAULT_MODERATE_JUMP_LIMIT_METERS = 100f;
    private static final int DEFAULT_REQUIRED_STABLE_FIXES = 2;
    private static final int DEFAULT_REQUIRED_LARGE_JUMP_FIXES = 3;
    /**
     * A blend weight is the fraction of the way the stable point moves toward the new fix. For
     * near fixes, the weight is interpolated between min and max according to distance.
     */
    private static final float DEFAULT_NEAR_BLEND_MIN_WEIGHT = 0.25f;
    private static final float DEFAULT_NEAR_BLEND_MAX_WEIGHT = 0.55f;
    private static final float BACKGROUND_NEAR_BLEND_MIN_WEIGHT = 0.35f;
    private static final float BACKGROUND_NEAR_BLEND_MAX_WEIGHT = 0.9f;
    /**
     * Background only: a GPS fix at least 2 m away that reports a speed of 0.2 m/s or more is
     * blended with a weight of at least 0.92.
     */
    private static final float BACKGROUND_MOVING_GPS_MIN_DISTANCE_METERS = 2f;
    private static final float BACKGROUND_MOVING_GPS_SPEED_METERS_PER_SECOND = 0.2f;
    private static final float BACKGROUND_MOVING_GPS_BLEND_WEIGHT = 0.92f;

    private final float maxAcceptableAccuracyMeters;
    private final float stabilityRadiusMeters;
    private final float immediateMoveLimitMeters;
    private final float moderateJumpLimitMeters;
    private final int requiredStableFixes;
    private final int requiredLargeJumpFixes;
    private final float nearBlendMinWeight;
    private final float nearBlendMaxWeight;
    private final boolean movingGpsBoostEnabled;
    private final float movingGpsMinDistanceMeters;
    private final float movingGpsSpeedMetersPerSecond;
    private final float movingGpsBlendWeight;

    /**
     * Last accepted position, null until bootstrap or seedStableLocation sets it. Callers only
     * ever receive copies of it.
     */
    private Location stableLocation;
    /**
     * Candidate position for a bootstrap or a jump. pendingStableCount counts the consecutive
     * fixes that agreed with it, including the first.
     */
    private Location pendingLocation;
    private int pendingStableCount;

    public LocationStabilityFilter() {
        this(
                DEFAULT_MAX_ACCEPTABLE_ACCURACY_METERS,
                DEFAULT_STABILITY_RADIUS_METERS,
                DEFAULT_IMMEDIATE_MOVE_LIMIT_METERS,
                DEFAULT_MODERATE_JUMP_LIMIT_METERS,
                DEFAULT_REQUIRED_STABLE_FIXES,
                DEFAULT_REQUIRED_LARGE_JUMP_FIXES,
                DEFAULT_NEAR_BLEND_MIN_WEIGHT,
                DEFAULT_NEAR_BLEND_MAX_WEIGHT,
                false,
                0f,
                0f,
                0f);
    }

    public static LocationStabilityFilter forBackgroundTracking() {
        return new LocationStabilityFilter(
                BACKGROUND_MAX_ACCEPTABLE_ACCURACY_METERS,
                DEFAULT_STABILITY_RADIUS_METERS,
                DEFAULT_IMMEDIATE_MOVE_LIMIT_METERS,
                DEFAULT_MODERATE_JUMP_LIMIT_METERS,
                DEFAULT_REQUIRED_STABLE_FIXES,
                DEFAULT_REQUIRED_LARGE_JUMP_FIXES,
                BACKGROUND_NEAR_BLEND_MIN_WEIGHT,
                BACKGROUND_NEAR_BLEND_MAX_WEIGHT,
                true,
                BACKGROUND_MOVING_GPS_MIN_DISTANCE_METERS,
                BACKGROUND_MOVING_GPS_SPEED_METERS_PER_SECOND,
                BACKGROUND_MOVING_GPS_BLEND_WEIGHT);
    }

    private LocationStabilityFilter(
            float maxAcceptableAccuracyMeters,
            float stabilityRadiusMeters,
            float immediateMoveLimitMeters,
            float moderateJumpLimitMeters,
            int requiredStableFixes,
            int requiredLargeJumpFixes,
            float nearBlendMinWeight,
            float nearBlendMaxWeight,
            boolean movingGpsBoostEnabled,
            float movingGpsMinDistanceMeters,
            float movingGpsSpeedMetersPerSecond,
            float movingGpsBlendWeight) {
        this.maxAcceptableAccuracyMeters = maxAcceptableAccuracyMeters;
        this.stabilityRadiusMeters = stabilityRadiusMeters;
        this.immediateMoveLimitMeters = immediateMoveLimitMeters;
        this.moderateJumpLimitMeters = moderateJumpLimitMeters;
        this.requiredStableFixes = requiredStableFixes;
        this.requiredLargeJumpFixes = requiredLargeJumpFixes;
        this.nearBlendMinWeight = nearBlendMinWeight;
        // Raising max to at least min keeps the interpolated weight from shrinking as distance
        // grows.
        this.nearBlendMaxWeight = Math.max(nearBlendMinWeight, nearBlendMaxWeight);
        this.movingGpsBoostEnabled = movingGpsBoostEnabled;
        this.movingGpsMinDistanceMeters = movingGpsMinDistanceMeters;
        this.movingGpsSpeedMetersPerSecond = movingGpsSpeedMetersPerSecond;
        this.movingGpsBlendWeight = movingGpsBlendWeight;
    }

    /**
     * Returns the stable location to use now as a copy, or null while still bootstrapping. A null
     * or rejected fix leaves the state unchanged and returns a copy of the current stable point.
     */
    public Location update(Location candidate) {
        if (candidate == null) {
            AppDebugLog.log("STABILITY", "update raw=null returning last stable");
            return copyLocation(stableLocation);
        }

        if (isTooInaccurate(candidate)) {
            AppDebugLog.log("STABILITY", "reject inaccurate " + AppDebugLog.formatLocation(candidate));
            return copyLocation(stableLocation);
        }

        if (stableLocation == null) {
            AppDebugLog.log("STABILITY", "bootstrap " + AppDebugLog.formatLocation(candidate));
            return bootstrap(candidate);
        }

        float distanceFromStable = stableLocation.distanceTo(candidate);
        // Example with the default weights: a fix 17.5 m away gives a normalized distance of 0.5
        // and a weight of 0.25 + 0.30 * 0.5 = 0.40, so the stable point moves 40% of the way
        // toward it.
        if (distanceFromStable <= stabilityRadiusMeters) {
            clearPending();
            float blendWeight = resolveNearBlendWeight(candidate, distanceFromStable);
            stableLocation = blendLocations(stableLocation, candidate, blendWeight);
            AppDebugLog.log("STABILITY", "blend near distance=" + distanceFromStable
                    + " weight=" + blendWeight
                    + " result=" + AppDebugLog.formatLocation(stableLocation));
            return copyLocation(stableLocation);
        }

        // Between the stability radius and this limit, the fix replaces the stable point without
        // blending.
        if (distanceFromStable <= immediateMoveLimitMeters) {
            clearPending();
            stableLocation = copyLocation(candidate);
            AppDebugLog.log("STABILITY", "accept immediate distance=" + distanceFromStable
                    + " result=" + AppDebugLog.formatLocation(stableLocation));
            return copyLocation(stableLocation);
        }

        // A fix exactly 100 m away still counts as a moderate jump and needs requiredStableFixes.
        int requiredFixes = distanceFromStable <= moderateJumpLimitMeters
                ? requiredStableFixes
                : requiredLargeJumpFixes;
        AppDebugLog.log("STABILITY", "confirm jump distance=" + distanceFromStable
                + " requiredFixes=" + requiredFixes
                + " raw=" + AppDebugLog.formatLocation(candidate));
        return confirmJump(candidate, requiredFixes);
    }

    /**
     * Sets the stable point directly, skipping bootstrap and dropping any pending candidate. A
     * null argument is ignored.
     */
    public void seedStableLocation(Location candidate) {
        if (candidate == null) {
            return;
        }
        stableLocation = copyLocation(candidate);
        clearPending();
        AppDebugLog.log("STABILITY", "seed stable " + AppDebugLog.formatLocation(stableLocation));
    }

    /**
     * The first fix only fills the pending slot and yields null. With the default count of 2, a
     * second fix within 35 m of it is averaged 50/50 with it and becomes the stable point. A fix
     * farther away restarts the count from itself.
     */
    private Location bootstrap(Location candidate) {
        if (!matchesPending(candidate)) {
            pendingLocation = copyLocation(candidate);
            pendingStableCount = 1;
            AppDebugLog.log("STABILITY", "bootstrap pending set count=1");
            return null;
        }

        pendingStableCount++;
        pendingLocation = blendLocations(pendingLocation, candidate, 0.5f);
        if (pendingStableCount >= requiredStableFixes) {
            stableLocation = copyLocation(pendingLocation);
            clearPending();
            AppDebugLog.log("STABILITY", "bootstrap accepted " + AppDebugLog.formatLocation(stableLocation));
            return copyLocation(stableLocation);
        }

        AppDebugLog.log("STABILITY", "bootstrap pending count=" + pendingStableCount);
        return null;
    }

    /**
     * Until a jump is confirmed, the caller keeps getting the old stable point. A fix that does
     * not agree with the pending one replaces it and restarts the count at 1. A jump needing 3
     * fixes therefore needs three consecutive far fixes, each within 35 m of the running pending
     * average.
     */
    private Location confirmJump(Location candidate, int requiredFixes) {
        if (!matchesPending(candidate)) {
            pendingLocation = copyLocation(candidate);
            pendingStableCount = 1;
            AppDebugLog.log("STABILITY", "jump pending reset count=1");
            return copyLocation(stableLocation);
        }

        pendingStableCount++;
        pendingLocation = blendLocations(pendingLocation, candidate, 0.5f);
        // requiredFixes comes from the latest fix's distance band, so a pending run can be
        // confirmed under a different count than the one it started with.
        if (pendingStableCount >= requiredFixes) {
            stableLocation = copyLocation(pendingLocation);
            clearPending();
            AppDebugLog.log("STABILITY", "jump accepted " + AppDebugLog.formatLocation(stableLocation));
        } else {
            AppDebugLog.log("STABILITY", "jump pending count=" + pendingStableCount + "/" + requiredFixes);
        }
        return copyLocation(stableLocation);
    }

    /**
     * Agreement is measured against the blended pending position, not against the first raw fix.
     */
    private boolean matchesPending(Location candidate) {
        return pendingLocation != null
                && pendingLocation.distanceTo(candidate) <= stabilityRadiusMeters;
    }

    /**
     * Fixes that report no accuracy are never rejected here.
     */
    private boolean isTooInaccurate(Location location) {
        return location.hasAccuracy()
                && location.getAccuracy() > maxAcceptableAccuracyMeters;
    }

    private float resolveNearBlendWeight(Location candidate, float distanceFromStable) {
        float normalizedDistance = Math.max(
                0f,
                Math.min(1f, distanceFromStable / stabilityRadiusMeters));
        float weight = nearBlendMinWeight
                + (nearBlendMaxWeight - nearBlendMinWeight) * normalizedDistance;
        if (shouldBoostMovingGps(candidate, distanceFromStable)) {
            weight = Math.max(weight, movingGpsBlendWeight);
        }
        return Math.max(0f, Math.min(1f, weight));
    }

    /**
     * All conditions must hold: the boost is enabled, the provider is GPS, the reported speed is
     * at or above the threshold, the fix is at least the minimum distance from the stable point,
     * and its accuracy is acceptable or not reported.
     */
    private boolean shouldBoostMovingGps(Location candidate, float distanceFromStable) {
        return movingGpsBoostEnabled
                && LocationManager.GPS_PROVIDER.equals(candidate.getProvider())
                && candidate.hasSpeed()
                && candidate.getSpeed() >= movingGpsSpeedMetersPerSecond
                && distanceFromStable >= movingGpsMinDistanceMeters
                && (!candidate.hasAccuracy()
                || candidate.getAccuracy() <= maxAcceptableAccuracyMeters);
    }

    private void clearPending() {
        pendingLocation = null;
        pendingStableCount = 0;
    }

    private static Location copyLocation(Location source) {
        return source == null ? null : new Location(source);
    }

    /**
     * Interpolates latitude and longitude linearly in degrees. Every other field, such as time,
     * provider and speed, comes from the copy of to. Accuracy becomes the better of the two only
     * when both fixes report one; otherwise the copied value from to stands.
     */
    private static Location blendLocations(Location from, Location to, float weight) {
        if (from == null) {
            return copyLocation(to);
        }
        if (to == null) {
            return copyLocation(from);
        }

        float clampedWeight = Math.max(0f, Math.min(1f, weight));
        Location blended = new Location(to);
        blended.setLatitude(from.getLatitude()
                + (to.getLatitude() - from.getLatitude()) * clampedWeight);
        blended.setLongitude(from.getLongitude()
                + (to.getLongitude() - from.getLongitude()) * clampedWeight);

        if (from.hasAccuracy() && to.hasAccuracy()) {
            blended.setAccuracy(Math.min(from.getAccuracy(), to.getAccuracy()));
        }
        return blended;
    }
}
