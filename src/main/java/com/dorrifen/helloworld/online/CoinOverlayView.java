/*
 * Draws collectable coins as gold circles over a MapLibre map, plus a rounded counter pill centred
 * near the top. setCoins replaces the coin list under a lock, and onDraw copies it under the same
 * lock before projecting each coin's E7 coordinates to screen pixels through MapScreen. While the
 * view is attached to a window it listens to the map's camera move and idle events, so the circles
 * are redrawn as the map pans and zooms. The listeners are removed when the view is detached. A
 * negative collected count hides the counter.
 */
package com.dorrifen.helloworld.online;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.View;

import com.dorrifen.helloworld.map.GeoPoint;
import com.dorrifen.helloworld.map.MapScreen;

import java.util.ArrayList;
import java.util.List;

import org.maplibre.android.maps.MapLibreMap;

final class CoinOverlayView extends View
        implements MapLibreMap.OnCameraMoveListener, MapLibreMap.OnCameraIdleListener {

    /**
     * Sizes are in dp and converted to pixels once in the constructor using the display density.
     */
    private static final float OUTER_RADIUS_DP = 10f;
    private static final float INNER_RADIUS_DP = 6f;
    private static final float STROKE_WIDTH_DP = 2f;
    private static final float COUNTER_MARGIN_DP = 16f;
    private static final float COUNTER_PADDING_H_DP = 12f;
    private static final float COUNTER_PADDING_V_DP = 6f;
    private static final float COUNTER_TEXT_DP = 14f;

    private final MapScreen mapScreen;
    private final Paint outerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint innerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint counterBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint counterTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * setCoins and onDraw both lock on this list, so the draw loop walks a private copy that a
     * concurrent replacement cannot change.
     */
    private final List<OnlineAuthApiClient.Coin> coins = new ArrayList<>();

    private final float outerRadiusPx;
    private final float innerRadiusPx;
    private final float counterMarginPx;
    private final float counterPaddingHPx;
    private final float counterPaddingVPx;

    private MapLibreMap attachedMap;
    /**
     * -1 keeps the counter hidden until setCollectedCount supplies a value of 0 or more.
     */
    private int collectedCount = -1;

    CoinOverlayView(Context context, MapScreen mapScreen) {
        super(context);
        this.mapScreen = mapScreen;
        // With density 2.0 the outer circle is 20 px in radius and the inner one 12 px.
        float density = context.getResources().getDisplayMetrics().density;
        outerRadiusPx = OUTER_RADIUS_DP * density;
        innerRadiusPx = INNER_RADIUS_DP * density;
        counterMarginPx = COUNTER_MARGIN_DP * density;
        counterPaddingHPx = COUNTER_PADDING_H_DP * density;
        counterPaddingVPx = COUNTER_PADDING_V_DP * density;
        outerPaint.setStyle(Paint.Style.FILL);
        outerPaint.setColor(0x99F8C447);
        innerPaint.setStyle(Paint.Style.FILL);
        innerPaint.setColor(0xFFF8C447);
        strokePaint.setStyle(Paint.Style.STROKE);
        // The stroke is at least 1 px wide, even on low-density screens.
        strokePaint.setStrokeWidth(Math.max(1f, STROKE_WIDTH_DP * density));
        strokePaint.setColor(0xFF7A4A06);
        counterBackgroundPaint.setStyle(Paint.Style.FILL);
        counterBackgroundPaint.setColor(0xCC2A2118);
        counterTextPaint.setColor(0xFFF8C447);
        counterTextPaint.setTextSize(COUNTER_TEXT_DP * density);
        counterTextPaint.setTextAlign(Paint.Align.CENTER);
        counterTextPaint.setFakeBoldText(true);
        // A plain View skips onDraw unless this flag is cleared.
        setWillNotDraw(false);
        // The overlay does not claim touches or focus itself.
        setClickable(false);
        setFocusable(false);
    }

    /**
     * Passing null clears all coins. Redraws are posted, so the list can be replaced from outside
     * the UI thread.
     */
    void setCoins(List<OnlineAuthApiClient.Coin> freshCoins) {
        synchronized (coins) {
            coins.clear();
            if (freshCoins != null) {
                coins.addAll(freshCoins);
            }
        }
        postInvalidateOnAnimation();
    }

    void setCollectedCount(int count) {
        this.collectedCount = count;
        postInvalidateOnAnimation();
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The listeners are added only once mapScreen.whenReady hands the map instance to
        // attachToMap.
        mapScreen.whenReady(this::attachToMap);
    }

    @Override protected void onDetachedFromWindow() {
        // Listeners are removed before the superclass detach so that the map stops calling back
        // into a detached view.
        detachFromMap();
        super.onDetachedFromWindow();
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        List<OnlineAuthApiClient.Coin> snapshot;
        synchronized (coins) {
            snapshot = new ArrayList<>(coins);
        }
        for (OnlineAuthApiClient.Coin coin : snapshot) {
            // Each coin is projected again on every frame, so camera moves shift the circles
            // without the coin list being touched.
            PointF point = mapScreen.toScreenLocation(
                    new GeoPoint(decodeE7(coin.getLatitudeE7()), decodeE7(coin.getLongitudeE7())));
            // Coins that the projection cannot place are skipped rather than drawn at a default
            // position.
            if (point == null) {
                continue;
            }
            canvas.drawCircle(point.x, point.y, outerRadiusPx, outerPaint);
            canvas.drawCircle(point.x, point.y, innerRadiusPx, innerPaint);
            // The stroke uses the inner radius, so it outlines the solid centre and sits inside
            // the translucent outer halo.
            canvas.drawCircle(point.x, point.y, innerRadiusPx, strokePaint);
        }
        drawCollectedCounter(canvas);
    }

    private void drawCollectedCounter(Canvas canvas) {
        if (collectedCount < 0) return;
        // The label is a surrogate-pair character, a space and the count.
        String text = "\uD83E\uDE99 " + collectedCount;
        Paint.FontMetrics metrics = counterTextPaint.getFontMetrics();
        float textHeight = metrics.descent - metrics.ascent;
        float textWidth = counterTextPaint.measureText(text);
        float boxHeight = textHeight + counterPaddingVPx * 2f;
        float boxWidth = textWidth + counterPaddingHPx * 2f;
        // The box is centred horizontally, and the text uses CENTER alignment at the same x, so
        // both stay centred whatever the width of the count.
        float boxLeft = getWidth() / 2f - boxWidth / 2f;
        float boxTop = counterMarginPx + getPaddingTop();
        RectF bounds = new RectF(boxLeft, boxTop, boxLeft + boxWidth, boxTop + boxHeight);
        canvas.drawRoundRect(bounds, boxHeight / 2f, boxHeight / 2f, counterBackgroundPaint);
        // ascent is negative, so the baseline falls below the top padding. With a box top of 16
        // px, padding of 12 px and an ascent of -13 px, the baseline is at 41 px.
        canvas.drawText(text, getWidth() / 2f, boxTop + counterPaddingVPx - metrics.ascent,
                counterTextPaint);
    }

    @Override public void onCameraMove() {
        postInvalidateOnAnimation();
    }

    @Override public void onCameraIdle() {
        postInvalidateOnAnimation();
    }

    private void attachToMap(MapLibreMap map) {
        // This guard stops the same listeners being registered twice if whenReady delivers the
        // same map again.
        if (attachedMap == map) {
            return;
        }
        // Listeners are first removed from any previously attached map.
        detachFromMap();
        attachedMap = map;
        attachedMap.addOnCameraMoveListener(this);
        attachedMap.addOnCameraIdleListener(this);
        postInvalidateOnAnimation();
    }

    private void detachFromMap() {
        if (attachedMap == null) {
            return;
        }
        attachedMap.removeOnCameraMoveListener(this);
        attachedMap.removeOnCameraIdleListener(this);
        attachedMap = null;
    }

    /**
     * Converts fixed-point degrees times 10^7 to degrees: 515000000 becomes 51.5.
     */
    private static double decodeE7(int value) {
        return value / 10_000_000d;
    }
}
