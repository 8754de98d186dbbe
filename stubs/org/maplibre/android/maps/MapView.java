// Stand-in for the MapLibre native renderer, which cannot load on this JVM; only the members the app calls.
// It paints one plain colour, hands its map out on the main looper and pans the camera on a one-finger drag.
package org.maplibre.android.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import org.maplibre.android.gestures.MoveGestureDetector;

import java.util.ArrayList;

public class MapView extends FrameLayout {
    private static final int MAP_COLOR = 0xFFDCE6D2;

    private final MapLibreMap map;
    /**
     * Every move listener call gets this detector, but it carries no data, unlike MapLibre's
     * detector, which reports the focal point and the distance moved.
     */
    private final MoveGestureDetector moveGestureDetector = new MoveGestureDetector();
    private float lastX;
    private float lastY;
    private float downX;
    private float downY;
    private boolean moving;

    public MapView(Context context) {
        super(context);
        setBackgroundColor(MAP_COLOR);
        map = new MapLibreMap(this);
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                downY = lastY = event.getY();
                moving = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!moving && Math.hypot(event.getX() - downX, event.getY() - downY)
                        < ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    return true;
                }
                if (!moving) {
                    moving = true;
                    for (MapLibreMap.OnMoveListener listener : new ArrayList<>(map.moveListeners)) {
                        listener.onMoveBegin(moveGestureDetector);
                    }
                }
                map.panBy(event.getX() - lastX, event.getY() - lastY);
                lastX = event.getX();
                lastY = event.getY();
                for (MapLibreMap.OnMoveListener listener : new ArrayList<>(map.moveListeners)) {
                    listener.onMove(moveGestureDetector);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (moving) {
                    moving = false;
                    for (MapLibreMap.OnMoveListener listener : new ArrayList<>(map.moveListeners)) {
                        listener.onMoveEnd(moveGestureDetector);
                    }
                }
                return true;
            default:
                return true;
        }
    }

    /**
     * These lifecycle calls do nothing here, while MapLibre's MapView uses them to start, pause
     * and release its renderer.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public void onLowMemory() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }
}
