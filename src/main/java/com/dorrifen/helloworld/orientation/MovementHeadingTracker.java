/*
 * Derives a travel heading from the three most recent accepted user positions. update drops points
 * closer than 1.5 m to the previous one and clears the buffer after a jump of 35 m or more. It
 * returns null until three points are held. A heading is returned only when the oldest and newest
 * points are at least 2.5 m apart and the two segment bearings differ by at most 65 degrees. That
 * heading is the bearing from the oldest point to the newest one, in [0, 360).
 */
package com.dorrifen.helloworld.orientation;

import android.location.Location;

import com.dorrifen.helloworld.AppDebugLog;
import com.dorrifen.helloworld.map.GeoPoint;

import java.util.ArrayDeque;
import java.util.Iterator;

final class MovementHeadingTracker {
    private static final int HEADING_SAMPLE_COUNT = 3;
    private static final float MIN_POINT_STEP_METERS = 1.5f;
    private static final float MIN_HEADING_SPAN_METERS = 2.5f;
    private static final float HEADING_BUFFER_RESET_DISTANCE_METERS = 35f;
    private static final float MAX_SEGMENT_HEADING_DELTA_DEGREES = 65f;

    /**
     * Ordered oldest first and trimmed to at most three entries.
     */
    private final ArrayDeque<GeoPoint> recentUserPoints = new ArrayDeque<>(HEADING_SAMPLE_COUNT);

    void clear() {
        recentUserPoints.clear();
    }

    /**
     * Clears the buffer exactly like clear, but also logs the given reason.
     */
    void reset(String reason) {
        recentUserPoints.clear();
        AppDebugLog.log("ORIENTATION", "reset state reason=" + reason);
    }

    Float update(GeoPoint userPoint) {
        if (userPoint == null) {
            return null;
        }

        GeoPoint lastPoint = recentUserPoints.peekLast();
        if (lastPoint != null) {
            float stepDistanceMeters = distanceMeters(lastPoint, userPoint);
            // A near-duplicate is not stored, so the buffer and its newest point stay as they
            // were.
            if (stepDistanceMeters < MIN_POINT_STEP_METERS) {
                AppDebugLog.log("ORIENTATION", "skip near-duplicate point stepM=" + stepDistanceMeters);
                return null;
            }
            if (stepDistanceMeters >= HEADING_BUFFER_RESET_DISTANCE_METERS) {
                // After a jump the new point starts a fresh buffer, so the next two accepted
                // points still return null.
                recentUserPoints.clear();
                AppDebugLog.log("ORIENTATION", "reset heading buffer jump stepM=" + stepDistanceMeters);
            }
        }

        recentUserPoints.addLast(copyPoint(userPoint));
        // Dropping from the head keeps only the three newest points.
        while (recentUserPoints.size() > HEADING_SAMPLE_COUNT) {
            recentUserPoints.removeFirst();
        }
        if (recentUserPoints.size() < HEADING_SAMPLE_COUNT) {
            return null;
        }

        // Deque iteration runs head to tail, so the points come out oldest, middle, newest.
        Iterator<GeoPoint> iterator = recentUserPoints.iterator();
        GeoPoint oldestPoint = iterator.next();
        GeoPoint middlePoint = iterator.next();
        GeoPoint newestPoint = iterator.next();
        float headingSpanMeters = distanceMeters(oldestPoint, newestPoint);
        if (headingSpanMeters < MIN_HEADING_SPAN_METERS) {
            AppDebugLog.log("ORIENTATION", "skip movement heading spanM=" + headingSpanMeters);
            return null;
        }

        float firstSegmentHeading = bearingDegrees(oldestPoint, middlePoint);
        float secondSegmentHeading = bearingDegrees(middlePoint, newestPoint);
        // Example: segments at 80 and 160 give 80, which exceeds 65 and is rejected as a sharp
        // turn; segments at 350 and 10 give 20 and are accepted.
        float segmentHeadingDeltaDegrees = Math.abs(AngleMath.delta(firstSegmentHeading, secondSegmentHeading));
        if (segmentHeadingDeltaDegrees > MAX_SEGMENT_HEADING_DELTA_DEGREES) {
            AppDebugLog.log(
                "ORIENTATION",
                "skip inconsistent heading delta=" + segmentHeadingDeltaDegrees
                    + " firstSegment=" + firstSegmentHeading
                    + " secondSegment=" + secondSegmentHeading
            );
            return null;
        }

        // The full oldest-to-newest span is used rather than either single segment.
        float headingDegrees = bearingDegrees(oldestPoint, newestPoint);
        AppDebugLog.log("ORIENTATION", "movement heading spanM=" + headingSpanMeters + " heading=" + headingDegrees);
        return headingDegrees;
    }

    private static GeoPoint copyPoint(GeoPoint point) {
        return point.copy();
    }

    private static float distanceMeters(GeoPoint a, GeoPoint b) {
        Location locationA = new Location("movement");
        locationA.setLatitude(a.getLatitude());
        locationA.setLongitude(a.getLongitude());
        Location locationB = new Location("movement");
        locationB.setLatitude(b.getLatitude());
        locationB.setLongitude(b.getLongitude());
        // Location.distanceTo returns the distance in metres between the two coordinates.
        return locationA.distanceTo(locationB);
    }

    private static float bearingDegrees(GeoPoint from, GeoPoint to) {
        Location fromLocation = new Location("movement");
        fromLocation.setLatitude(from.getLatitude());
        fromLocation.setLongitude(from.getLongitude());
        Location toLocation = new Location("movement");
        toLocation.setLatitude(to.getLatitude());
        toLocation.setLongitude(to.getLongitude());
        // bearingTo can return negative degrees; normalize maps, for example, -90 to 270.
        return AngleMath.normalize(fromLocation.bearingTo(toLocation));
    }
}
