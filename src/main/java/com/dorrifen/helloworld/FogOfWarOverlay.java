/*
 * Draws a black fog layer over a map view and cuts transparent holes in it along the path the user
 * has covered. A location update is appended to an in-memory trail only when TrailRevealDecider
 * says it enlarges the revealed area. The latest position is kept separately, so it is revealed
 * even when it is not stored. draw projects the trail through a MapProjection, clearing a 30 m
 * circle at every point and a stroke of the same width between consecutive points that lie close
 * enough together. restoreTrail, getTrailSnapshot and clearTrail let the caller persist and reload
 * the trail.
 */
package com.dorrifen.helloworld;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import com.dorrifen.helloworld.map.GeoPoint;
import com.dorrifen.helloworld.map.MapProjection;
import com.dorrifen.helloworld.map.TrailRevealDecider;

import java.util.ArrayList;
import java.util.List;

public class FogOfWarOverlay {

    /**
     * Ground radius in meters cleared around each point. Segments use twice this as their stroke
     * width, so their edges line up with the circles.
     */
    private static final double REVEAL_RADIUS_METERS = 30.0;

    private final Paint fogPaint;
    private final Paint clearCirclePaint;
    private final Paint clearStrokePaint;
    private final List<GeoPoint> revealedTrail;

    /**
     * Latest position, even when it was not added to the trail. restoreTrail and clearTrail reset
     * it to null.
     */
    private GeoPoint currentLocation;

    public FogOfWarOverlay() {
        fogPaint = new Paint();
        fogPaint.setColor(0xFF000000);
        fogPaint.setStyle(Paint.Style.FILL);

        clearCirclePaint = new Paint();
        clearCirclePaint.setAntiAlias(true);
        clearCirclePaint.setStyle(Paint.Style.FILL);
        // CLEAR sets destination pixels to fully transparent, so drawing with these paints removes
        // fog rather than adding colour.
        clearCirclePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        clearStrokePaint = new Paint();
        clearStrokePaint.setAntiAlias(true);
        clearStrokePaint.setStyle(Paint.Style.STROKE);
        // Round caps and joins give each segment rounded ends that meet the circles at its
        // endpoints.
        clearStrokePaint.setStrokeCap(Paint.Cap.ROUND);
        clearStrokePaint.setStrokeJoin(Paint.Join.ROUND);
        clearStrokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        revealedTrail = new ArrayList<>();
    }

    /**
     * Returns true only when the point was appended to the persisted trail. The current location
     * is updated either way.
     */
    public boolean updateLocation(GeoPoint location) {
        currentLocation = copyPoint(location);
        boolean trailExpanded = addTrailPoint(currentLocation);
        AppDebugLog.log(
                "FOG",
                "updateLocation trailExpanded=" + trailExpanded
                        + " persistedCount=" + revealedTrail.size()
                        + " point=" + AppDebugLog.formatPoint(
                                currentLocation.getLatitude(),
                                currentLocation.getLongitude()));
        return trailExpanded;
    }

    /**
     * Replaces the whole trail with the given points, each passed through copyPoint, without
     * running the reveal check again. It also forgets the current location.
     */
    public void restoreTrail(List<GeoPoint> points) {
        revealedTrail.clear();
        currentLocation = null;
        for (GeoPoint point : points) {
            revealedTrail.add(copyPoint(point));
        }
        AppDebugLog.log("FOG", "restoreTrail points=" + revealedTrail.size());
    }

    public List<GeoPoint> getTrailSnapshot() {
        List<GeoPoint> snapshot = new ArrayList<>(revealedTrail.size());
        for (GeoPoint point : revealedTrail) {
            snapshot.add(copyPoint(point));
        }
        return snapshot;
    }

    public void clearTrail() {
        revealedTrail.clear();
        currentLocation = null;
        AppDebugLog.log("FOG", "clearTrail");
    }

    public int getPersistedTrailPointCount() {
        return revealedTrail.size();
    }

    public void draw(Canvas canvas, MapProjection projection) {
        if (canvas == null || projection == null) {
            return;
        }

        int width = projection.getViewWidth();
        int height = projection.getViewHeight();
        if (width <= 0 || height <= 0) {
            return;
        }

        float zoom = projection.getZoom();
        // Everything is drawn into an offscreen layer, so the CLEAR paints erase only fog.
        // Restoring the layer composites the fog, with its holes, over whatever the canvas already
        // holds.
        int saveCount = canvas.saveLayer(0f, 0f, width, height, null);
        canvas.drawRect(0f, 0f, width, height, fogPaint);

        GeoPoint previousPoint = null;
        for (GeoPoint historicalPoint : revealedTrail) {
            // Segments are skipped across gaps longer than TrailRevealDecider.MAX_SEGMENT_METERS,
            // so a long jump between consecutive points reveals only the two circles.
            if (previousPoint != null
                    && shouldConnectPoints(previousPoint, historicalPoint)) {
                drawRevealSegment(canvas, projection, zoom, previousPoint, historicalPoint);
            }
            drawRevealCircle(canvas, projection, zoom, historicalPoint);
            previousPoint = historicalPoint;
        }

        // The current position is joined to the trail's last point under the same distance rule,
        // unless it equals that point, which has already been drawn.
        if (previousPoint != null
                && currentLocation != null
                && !samePoint(previousPoint, currentLocation)
                && shouldConnectPoints(previousPoint, currentLocation)) {
            drawRevealSegment(canvas, projection, zoom, previousPoint, currentLocation);
        }

        // With an empty trail previousPoint is null and samePoint returns false, so the current
        // position still gets its circle.
        if (currentLocation != null && !samePoint(previousPoint, currentLocation)) {
            drawRevealCircle(
                    canvas,
                    projection,
                    zoom,
                    currentLocation,
                    REVEAL_RADIUS_METERS);
        }

        canvas.restoreToCount(saveCount);
    }

    /**
     * Heading is ignored; fog-of-war only draws the reveal area.
     */
    public void setUserHeadingDegrees(Float headingDegrees) {
        // Intentionally unused.
    }

    private boolean addTrailPoint(GeoPoint location) {
        if (!TrailRevealDecider.expandsRevealArea(revealedTrail, location)) {
            return false;
        }

        revealedTrail.add(copyPoint(location));
        return true;
    }

    private void drawRevealCircle(Canvas canvas, MapProjection projection, float zoom, GeoPoint location) {
        drawRevealCircle(
                canvas,
                projection,
                zoom,
                location,
                REVEAL_RADIUS_METERS);
    }

    /**
     * Skips the circle when the center cannot be projected or its pixel radius comes out as zero.
     */
    private void drawRevealCircle(
            Canvas canvas,
            MapProjection projection,
            float zoom,
            GeoPoint location,
            double radiusMeters) {
        PointF center = projection.toScreenLocation(location);
        if (center == null) {
            return;
        }

        float radiusPixels = radiusPixels(projection, location, radiusMeters);
        if (radiusPixels <= 0f) {
            return;
        }

        canvas.drawCircle(center.x, center.y, radiusPixels, clearCirclePaint);
    }

    private void drawRevealSegment(
            Canvas canvas,
            MapProjection projection,
            float zoom,
            GeoPoint previousPoint,
            GeoPoint currentPoint) {
        PointF previousScreenPoint = projection.toScreenLocation(previousPoint);
        PointF currentScreenPoint = projection.toScreenLocation(currentPoint);
        if (previousScreenPoint == null || currentScreenPoint == null) {
            return;
        }

        // The width is measured at the averaged midpoint, so a single stroke width stands for the
        // whole segment.
        double midLatitude = (previousPoint.getLatitude() + currentPoint.getLatitude()) / 2.0;
        double midLongitude = (previousPoint.getLongitude() + currentPoint.getLongitude()) / 2.0;
        float strokeWidth = radiusPixels(
                projection,
                new GeoPoint(midLatitude, midLongitude),
                REVEAL_RADIUS_METERS) * 2f;
        if (strokeWidth <= 0f) {
            return;
        }

        clearStrokePaint.setStrokeWidth(strokeWidth);
        canvas.drawLine(
                previousScreenPoint.x,
                previousScreenPoint.y,
                currentScreenPoint.x,
                currentScreenPoint.y,
                clearStrokePaint);
    }

    /**
     * Converts a ground distance to pixels by projecting a point radiusMeters away from center and
     * measuring its screen distance from the projected center. East (90 degrees) is tried first,
     * then north, south and west, each only if every earlier edge point failed to project. A
     * result of 0 means no usable answer.
     */
    private float radiusPixels(
            MapProjection projection,
            GeoPoint center,
            double radiusMeters) {
        PointF centerPoint = projection.toScreenLocation(center);
        if (centerPoint == null) {
            return 0f;
        }

        double[] directions = new double[]{90d, 0d, 180d, 270d};
        for (double direction : directions) {
            GeoPoint edgePoint = TrailRevealDecider.offsetPoint(center, radiusMeters, direction);
            PointF edgeScreenPoint = projection.toScreenLocation(edgePoint);
            if (edgeScreenPoint != null) {
                return (float) Math.hypot(
                        edgeScreenPoint.x - centerPoint.x,
                        edgeScreenPoint.y - centerPoint.y);
            }
        }
        return 0f;
    }

    /**
     * The limit is inclusive: a gap exactly equal to MAX_SEGMENT_METERS is still connected.
     */
    private boolean shouldConnectPoints(GeoPoint previousPoint, GeoPoint currentPoint) {
        double distanceMeters = TrailRevealDecider.distanceMeters(previousPoint, currentPoint);
        return distanceMeters <= TrailRevealDecider.MAX_SEGMENT_METERS;
    }

    private static GeoPoint copyPoint(GeoPoint point) {
        return point == null ? null : point.copy();
    }

    /**
     * Null-safe equality: two nulls match, a single null never does, and otherwise GeoPoint.equals
     * decides.
     */
    private static boolean samePoint(GeoPoint first, GeoPoint second) {
        if (first == second) {
            return true;
        }
        return first != null && second != null && first.equals(second);
    }
}
