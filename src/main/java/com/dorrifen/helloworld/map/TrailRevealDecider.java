/*
 * Decides whether a new trail point would enlarge the revealed area formed by 30 m discs around
 * reveal nodes plus corridors along consecutive nodes at most 100 m apart. expandsRevealArea is
 * the entry point: it tests coverage by sampling the candidate's disc rim and the path from the
 * last node to it, then filters out sub-quarter-metre jitter. Every coverage test funnels through
 * isPointRevealed, which walks the node list in order. Distances use the haversine formula, rim
 * samples use the great-circle destination formula, and segment distances use a flat projection
 * centred on the query point.
 */
package com.dorrifen.helloworld.map;

import java.util.List;

/**
 * 判断一个新轨迹点是否应该参与“本次探索揭晓区域”的更新。
 * <p>
 * 这里不是简单看“离上一点有没有超过某个距离”，而是要看：
 * 这个新点相较于当前已经累积出来的揭晓区域，到底会不会扩大覆盖范围。
 * 如果它只是位于已经被覆盖的区域内部，则应该直接忽略。
 */
public final class TrailRevealDecider {
    /**
     * 单个轨迹点的揭晓半径。
     */
    public static final double REVEAL_RADIUS_METERS = 30.0;
    /**
     * 两个揭晓节点之间允许直接连段的最大轨迹跨度。
     */
    public static final double MAX_SEGMENT_METERS = 100.0;
    /**
     * 新点相对最后一个揭晓节点的最小位移，不超过该值的点不值得继续保存。
     */
    private static final double MIN_PERSISTED_POINT_DISTANCE_METERS = 0.25;
    /**
     * Spacing of path samples; a 30 m corridor leaves plenty of overlap between 8 m steps.
     */
    private static final double CONTRIBUTION_SAMPLE_STEP_METERS = 8.0;
    private static final int CIRCLE_SAMPLE_COUNT = 24;
    /**
     * The rim is sampled 1.5 m inside the true radius, so a neighbouring disc whose edge only just
     * touches the rim still counts as covering it.
     */
    private static final double COVERAGE_SAMPLE_INSET_METERS = 1.5;
    private static final double EARTH_RADIUS_METERS = 6378137.0;

    private TrailRevealDecider() {
    }

    /**
     * 判断某个地理点是否已经被“历史采样点 + 最新采样点 + 连续路径”覆盖到揭晓区域内。
     * <p>
     * 相邻点之间不超过 maxSegmentMeters 的连线也算作已揭晓的路径走廊。
     */
    public static boolean isPointRevealed(
            List<GeoPoint> existingTrail,
            GeoPoint latestPoint,
            GeoPoint queryPoint,
            double radiusMeters,
            double maxSegmentMeters
    ) {
        // Holds the previous node so each consecutive pair is tested as a corridor; after the loop
        // it is the trail's last node, which the latest point is joined to.
        GeoPoint previousPoint = null;
        for (GeoPoint point : existingTrail) {
            if (distanceMeters(point, queryPoint) <= radiusMeters) {
                return true;
            }
            // A pair farther apart than maxSegmentMeters forms no corridor; only their discs
            // count.
            if (previousPoint != null
                    && distanceMeters(previousPoint, point) <= maxSegmentMeters
                    && distanceToSegmentMeters(queryPoint, previousPoint, point) <= radiusMeters) {
                return true;
            }
            previousPoint = point;
        }
        // A null latestPoint means only the existing trail is tested, which is how isPointCovered
        // calls this.
        if (latestPoint == null) {
            return false;
        }
        if (distanceMeters(latestPoint, queryPoint) <= radiusMeters) {
            return true;
        }
        return previousPoint != null
                && distanceMeters(previousPoint, latestPoint) <= maxSegmentMeters
                && distanceToSegmentMeters(queryPoint, previousPoint, latestPoint) <= radiusMeters;
    }

    /**
     * 直接按“是否真的会让已经覆盖的可见区域继续扩张”来判断该点是否值得参与更新。
     * <p>
     * 当前点不仅要让散点圆盘有变化，`最后节点 -> 新点`的路径走廊也要带来新增覆盖。
     */
    public static boolean expandsRevealArea(List<GeoPoint> revealNodes, GeoPoint candidatePoint) {
        if (candidatePoint == null) {
            return false;
        }
        // With no nodes yet, any non-null point reveals new ground.
        if (revealNodes == null || revealNodes.isEmpty()) {
            return true;
        }
        // 先用“单个点圆 + 连段走廊”的覆盖判断，已完全覆盖的点直接丢弃。
        if (isContributionCovered(revealNodes, candidatePoint)) {
            return false;
        }

        // 再要求相对最后一个节点有最小位移，过滤原地抖动产生的点。
        GeoPoint lastPoint = revealNodes.get(revealNodes.size() - 1);
        // Runs only when coverage is incomplete, so a point 0.2 m from the last node is dropped
        // even if it adds a sliver.
        return distanceMeters(lastPoint, candidatePoint) > MIN_PERSISTED_POINT_DISTANCE_METERS;
    }

    private static boolean isContributionCovered(List<GeoPoint> revealNodes, GeoPoint candidatePoint) {
        if (!isRevealCircleCovered(revealNodes, candidatePoint)) {
            return false;
        }
        GeoPoint lastPoint = revealNodes.get(revealNodes.size() - 1);
        // A jump over MAX_SEGMENT_METERS draws no corridor, so once the disc is covered there is
        // nothing new; for example a point 150 m away whose disc lies inside older coverage is
        // treated as covered.
        if (distanceMeters(lastPoint, candidatePoint) > MAX_SEGMENT_METERS) {
            return true;
        }
        return isRevealSegmentCovered(revealNodes, lastPoint, candidatePoint);
    }

    /**
     * 判断候选点自己的可见圆是否已经被既有覆盖区域完全盖住。
     * <p>
     * 这里在略小于真实半径的圆周上均匀取样检测。
     */
    private static boolean isRevealCircleCovered(List<GeoPoint> revealNodes, GeoPoint candidatePoint) {
        // The centre is checked first, so a candidate outside all coverage fails on one test
        // without sampling its rim.
        if (!isPointCovered(revealNodes, candidatePoint)) {
            return false;
        }
        double sampledRadius = Math.max(0.0, REVEAL_RADIUS_METERS - COVERAGE_SAMPLE_INSET_METERS);
        for (int index = 0; index < CIRCLE_SAMPLE_COUNT; index++) {
            // 360 / 24 gives a sample every 15 degrees, each 28.5 m from the centre.
            double bearingDegrees = index * (360.0 / CIRCLE_SAMPLE_COUNT);
            if (!isPointCovered(revealNodes, offsetPoint(candidatePoint, sampledRadius, bearingDegrees))) {
                return false;
            }
        }
        return true;
    }

    private static boolean isRevealSegmentCovered(List<GeoPoint> revealNodes, GeoPoint startPoint, GeoPoint endPoint) {
        // One sample per started 8 m, at least one; for 50 m, ceil(6.25) = 7 samples at ratios 1/7
        // through 7/7. Index starts at 1 because ratio 0 is the last node itself, which is always
        // covered.
        int sampleCount = Math.max(1, (int) Math.ceil(distanceMeters(startPoint, endPoint) / CONTRIBUTION_SAMPLE_STEP_METERS));
        for (int index = 1; index <= sampleCount; index++) {
            double ratio = index / (double) sampleCount;
            GeoPoint sampledPoint = interpolate(startPoint, endPoint, ratio);
            if (!isPointCovered(revealNodes, sampledPoint)) {
                return false;
            }
        }
        return true;
    }

    private static boolean isPointCovered(List<GeoPoint> revealNodes, GeoPoint queryPoint) {
        return isPointRevealed(revealNodes, null, queryPoint, REVEAL_RADIUS_METERS, MAX_SEGMENT_METERS);
    }

    /**
     * 用 haversine 公式计算两点间球面距离。
     */
    public static double distanceMeters(GeoPoint first, GeoPoint second) {
        double latitude1 = Math.toRadians(first.getLatitude());
        double latitude2 = Math.toRadians(second.getLatitude());
        double deltaLatitude = Math.toRadians(second.getLatitude() - first.getLatitude());
        double deltaLongitude = Math.toRadians(second.getLongitude() - first.getLongitude());

        double a = Math.sin(deltaLatitude / 2) * Math.sin(deltaLatitude / 2)
                + Math.cos(latitude1) * Math.cos(latitude2)
                * Math.sin(deltaLongitude / 2) * Math.sin(deltaLongitude / 2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        return EARTH_RADIUS_METERS * c;
    }

    /**
     * Interpolates linearly in degrees, which matches the great-circle path closely only for short
     * spans such as the 100 m corridors sampled here.
     */
    public static GeoPoint interpolate(GeoPoint startPoint, GeoPoint endPoint, double ratio) {
        double latitude = startPoint.getLatitude() + (endPoint.getLatitude() - startPoint.getLatitude()) * ratio;
        double longitude = startPoint.getLongitude() + (endPoint.getLongitude() - startPoint.getLongitude()) * ratio;
        return new GeoPoint(latitude, longitude);
    }

    /**
     * Standard great-circle destination: from origin, travel distanceMeters along bearingDegrees
     * (0 = north, clockwise) on a sphere of EARTH_RADIUS_METERS.
     */
    public static GeoPoint offsetPoint(GeoPoint origin, double distanceMeters, double bearingDegrees) {
        double angularDistance = distanceMeters / EARTH_RADIUS_METERS;
        double bearingRadians = Math.toRadians(bearingDegrees);
        double sourceLatitude = Math.toRadians(origin.getLatitude());
        double sourceLongitude = Math.toRadians(origin.getLongitude());

        double targetLatitude = Math.asin(
                Math.sin(sourceLatitude) * Math.cos(angularDistance)
                        + Math.cos(sourceLatitude) * Math.sin(angularDistance) * Math.cos(bearingRadians)
        );
        double targetLongitude = sourceLongitude + Math.atan2(
                Math.sin(bearingRadians) * Math.sin(angularDistance) * Math.cos(sourceLatitude),
                Math.cos(angularDistance) - Math.sin(sourceLatitude) * Math.sin(targetLatitude)
        );
        return new GeoPoint(Math.toDegrees(targetLatitude), Math.toDegrees(normalizeLongitudeRadians(targetLongitude)));
    }

    /**
     * 计算目标点到线段 AB 的最短间距。
     * <p>
     * 这里先把经纬度投影到以目标点为原点的局部平面米坐标系，再做平面几何计算。
     */
    private static double distanceToSegmentMeters(GeoPoint target, GeoPoint segmentStart, GeoPoint segmentEnd) {
        // The query point becomes the origin (0, 0), so the closest point's coordinates are
        // directly its offset from the query.
        double originLatitude = Math.toRadians(target.getLatitude());
        double startX = toLocalXMeters(originLatitude, target, segmentStart);
        double startY = toLocalYMeters(target, segmentStart);
        double endX = toLocalXMeters(originLatitude, target, segmentEnd);
        double endY = toLocalYMeters(target, segmentEnd);
        double segmentX = endX - startX;
        double segmentY = endY - startY;
        double segmentLengthSquared = segmentX * segmentX + segmentY * segmentY;
        // A segment shorter than one millimetre is treated as a point, avoiding division by a
        // near-zero length.
        if (segmentLengthSquared <= 0.000001) {
            return Math.hypot(startX, startY);
        }

        // Parameter t of the foot of the perpendicular from the origin; clamping to [0, 1] picks
        // the nearer endpoint when the foot falls outside the segment.
        double projection = -(startX * segmentX + startY * segmentY) / segmentLengthSquared;
        double clampedProjection = Math.max(0.0, Math.min(1.0, projection));
        double closestX = startX + segmentX * clampedProjection;
        double closestY = startY + segmentY * clampedProjection;
        return Math.hypot(closestX, closestY);
    }

    private static double toLocalXMeters(double originLatitudeRadians, GeoPoint origin, GeoPoint target) {
        double deltaLongitude = Math.toRadians(target.getLongitude() - origin.getLongitude());
        // East offset shrinks with the cosine of the origin latitude: one degree of longitude is
        // about 111 km at the equator but about 55.7 km at 60 degrees.
        return EARTH_RADIUS_METERS * deltaLongitude * Math.cos(originLatitudeRadians);
    }

    private static double toLocalYMeters(GeoPoint origin, GeoPoint target) {
        double deltaLatitude = Math.toRadians(target.getLatitude() - origin.getLatitude());
        return EARTH_RADIUS_METERS * deltaLatitude;
    }

    private static double normalizeLongitudeRadians(double longitudeRadians) {
        double normalized = longitudeRadians;
        // Maps the result into (-π, π]; for example 3.5 rad becomes 3.5 - 2π ≈ -2.78 rad.
        while (normalized <= -Math.PI) {
            normalized += Math.PI * 2;
        }
        while (normalized > Math.PI) {
            normalized -= Math.PI * 2;
        }
        return normalized;
    }
}
