/*
 * Transparent full-screen view that paints the fog overlay over the map and repaints whenever the
 * camera moves or settles. Once it is attached to a window and the map is ready, it registers
 * itself as the map's camera listener, and it unregisters on detach. Every touch is forwarded to
 * the map view, so the view never blocks map gestures.
 */
package com.dorrifen.helloworld.map;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import com.dorrifen.helloworld.FogOfWarOverlay;

import org.maplibre.android.maps.MapLibreMap;

final class FogOfWarView extends View
        implements MapLibreMap.OnCameraMoveListener, MapLibreMap.OnCameraIdleListener {

    private final MapScreen mapScreen;
    private final FogOfWarOverlay fogOfWarOverlay;
    private MapLibreMap attachedMap;

    FogOfWarView(Context context, MapScreen mapScreen, FogOfWarOverlay fogOfWarOverlay) {
        super(context);
        this.mapScreen = mapScreen;
        this.fogOfWarOverlay = fogOfWarOverlay;

        // A View without a background skips onDraw by default; without this the fog would never
        // paint.
        setWillNotDraw(false);
        setClickable(false);
        setFocusable(false);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mapScreen.whenReady(this::attachToMap);
    }

    @Override
    protected void onDetachedFromWindow() {
        detachFromMap();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The projection is read on each draw, so the fog lines up with the current camera.
        fogOfWarOverlay.draw(canvas, mapScreen.getProjection());
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return mapScreen.getMapView().dispatchTouchEvent(event);
    }

    @Override
    public void onCameraMove() {
        invalidate();
    }

    @Override
    public void onCameraIdle() {
        invalidate();
    }

    private void attachToMap(MapLibreMap map) {
        // Prevents adding the same listeners twice when whenReady fires again for the same map.
        if (attachedMap == map) {
            return;
        }

        detachFromMap();
        attachedMap = map;
        attachedMap.addOnCameraMoveListener(this);
        attachedMap.addOnCameraIdleListener(this);
        invalidate();
    }

    private void detachFromMap() {
        if (attachedMap == null) {
            return;
        }

        attachedMap.removeOnCameraMoveListener(this);
        attachedMap.removeOnCameraIdleListener(this);
        attachedMap = null;
    }
}
