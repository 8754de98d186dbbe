/*
 * Turns the start of any user pan, rotate, scale or shove gesture into one follow-interrupted
 * notification, labelled with the gesture kind, but only while the provider reports follow mode
 * on. Registration waits for MapScreen.whenReady, so the listeners are added only after the first
 * style load. onDestroy removes them again. Progress and end callbacks do nothing, so one gesture
 * notifies at most once.
 */
package com.dorrifen.helloworld.map;

import org.maplibre.android.gestures.MoveGestureDetector;
import org.maplibre.android.gestures.RotateGestureDetector;
import org.maplibre.android.gestures.ShoveGestureDetector;
import org.maplibre.android.gestures.StandardScaleGestureDetector;
import org.maplibre.android.maps.MapLibreMap;

public class MapGestureController implements MapLibreMap.OnMoveListener,
        MapLibreMap.OnRotateListener, MapLibreMap.OnScaleListener, MapLibreMap.OnShoveListener {

    public interface FollowStateProvider {
        boolean isFollowUserModeEnabled();
    }

    public interface Listener {
        void onFollowInterrupted(String gesture);
    }

    private final MapScreen mapScreen;
    private final FollowStateProvider followStateProvider;
    private final Listener listener;
    /**
     * The map the listeners are registered on, or null; detachFromMap uses it to remove exactly
     * what was added.
     */
    private MapLibreMap attachedMap;

    public MapGestureController(MapScreen mapScreen, FollowStateProvider followStateProvider, Listener listener) {
        this.mapScreen = mapScreen;
        this.followStateProvider = followStateProvider;
        this.listener = listener;
        this.mapScreen.whenReady(this::attachToMap);
    }

    public void onDestroy() {
        detachFromMap();
    }

    private void attachToMap(MapLibreMap mapLibreMap) {
        // For the same map, returning avoids adding the four listeners twice. For a different map,
        // the old registrations are removed first.
        if (attachedMap == mapLibreMap) {
            return;
        }
        detachFromMap();
        attachedMap = mapLibreMap;
        attachedMap.addOnMoveListener(this);
        attachedMap.addOnRotateListener(this);
        attachedMap.addOnScaleListener(this);
        attachedMap.addOnShoveListener(this);
    }

    private void detachFromMap() {
        if (attachedMap == null) {
            return;
        }
        attachedMap.removeOnMoveListener(this);
        attachedMap.removeOnRotateListener(this);
        attachedMap.removeOnScaleListener(this);
        attachedMap.removeOnShoveListener(this);
        attachedMap = null;
    }

    private void interruptFollow(String gesture) {
        // The provider is asked on every gesture start rather than cached, so the check reflects
        // follow mode at that moment.
        if (!followStateProvider.isFollowUserModeEnabled()) {
            return;
        }
        listener.onFollowInterrupted(gesture);
    }

    @Override
    public void onMoveBegin(MoveGestureDetector detector) {
        interruptFollow("mapMove");
    }

    /**
     * Only the begin callbacks act; ongoing and end events are empty, so a gesture notifies once.
     */
    @Override
    public void onMove(MoveGestureDetector detector) {
    }

    @Override
    public void onMoveEnd(MoveGestureDetector detector) {
    }

    @Override
    public void onRotateBegin(RotateGestureDetector detector) {
        interruptFollow("mapRotate");
    }

    @Override
    public void onRotate(RotateGestureDetector detector) {
    }

    @Override
    public void onRotateEnd(RotateGestureDetector detector) {
    }

    @Override
    public void onScaleBegin(StandardScaleGestureDetector detector) {
        interruptFollow("mapScale");
    }

    @Override
    public void onScale(StandardScaleGestureDetector detector) {
    }

    @Override
    public void onScaleEnd(StandardScaleGestureDetector detector) {
    }

    @Override
    public void onShoveBegin(ShoveGestureDetector detector) {
        interruptFollow("mapShove");
    }

    @Override
    public void onShove(ShoveGestureDetector detector) {
    }

    @Override
    public void onShoveEnd(ShoveGestureDetector detector) {
    }
}
