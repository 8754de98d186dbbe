// Stand-in for the MapLibre native renderer, which cannot load on this JVM; only the members the app calls.
// It keeps the camera and the style, calls the listeners, and projects with Web Mercator; it draws no tiles.
package org.maplibre.android.maps;

import android.os.Handler;
import android.os.Looper;

import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.camera.CameraUpdate;
import org.maplibre.android.gestures.MoveGestureDetector;
import org.maplibre.android.gestures.RotateGestureDetector;
import org.maplibre.android.gestures.ShoveGestureDetector;
import org.maplibre.android.gestures.StandardScaleGestureDetector;
import org.maplibre.android.geometry.LatLng;

import java.util.ArrayList;
import java.util.List;

public final class MapLibreMap {
    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMoveListener {
        void onMoveBegin(MoveGestureDetector detector);

        void onMove(MoveGestureDetector detector);

        void onMoveEnd(MoveGestureDetector detector);
    }

    public interface OnRotateListener {
        void onRotateBegin(RotateGestureDetector detector);

        void onRotate(RotateGestureDetector detector);

        void onRotateEnd(RotateGestureDetector detector);
    }

    public interface OnScaleListener {
        void onScaleBegin(StandardScaleGestureDetector detector);

        void onScale(StandardScaleGestureDetector detector);

        void onScaleEnd(StandardScaleGestureDetector detector);
    }

    public interface OnShoveListener {
        void onShoveBegin(ShoveGestureDetector detector);

        void onShove(ShoveGestureDetector detector);

        void onShoveEnd(ShoveGestureDetector detector);
    }

    private final MapView mapView;
    private final UiSettings uiSettings = new UiSettings();
    private final Projection projection;
    private final List<OnCameraMoveListener> cameraMoveListeners = new ArrayList<>();
    private final List<OnCameraIdleListener> cameraIdleListeners = new ArrayList<>();
    final List<OnMoveListener> moveListeners = new ArrayList<>();
    /**
     * Rotate, scale and shove listeners are only stored here, and nothing in this stub ever calls
     * them, whereas MapLibre fires them during the matching touch gestures.
     */
    private final List<OnRotateListener> rotateListeners = new ArrayList<>();
    private final List<OnScaleListener> scaleListeners = new ArrayList<>();
    private final List<OnShoveListener> shoveListeners = new ArrayList<>();
    private CameraPosition cameraPosition = new CameraPosition.Builder().build();
    private Style style;
    private double minPitch;
    private double maxPitch = 60d;

    MapLibreMap(MapView mapView) {
        this.mapView = mapView;
        this.projection = new Projection(this, mapView);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Projection getProjection() {
        return projection;
    }

    public void setMinPitchPreference(double minPitch) {
        this.minPitch = minPitch;
    }

    public void setMaxPitchPreference(double maxPitch) {
        this.maxPitch = maxPitch;
    }

    /**
     * Keeps the style and reports it loaded on the main looper, as the renderer does.
     */
    public void setStyle(Style.Builder builder, Style.OnStyleLoaded callback) {
        Style loaded = new Style(builder);
        style = loaded;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (callback != null && style == loaded) {
                callback.onStyleLoaded(loaded);
            }
        });
    }

    public Style getStyle() {
        return style;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void setCameraPosition(CameraPosition position) {
        // Only the tilt is held within the pitch preferences, while the zoom is kept as given;
        // MapLibre also holds the zoom within its minimum and maximum zoom.
        double tilt = Math.max(minPitch, Math.min(maxPitch, position.tilt));
        cameraPosition = new CameraPosition.Builder()
                .target(position.target)
                .zoom(position.zoom)
                .bearing(position.bearing)
                .tilt(tilt)
                .build();
        // Move and idle listeners both run synchronously, once each, before this method returns,
        // whereas in MapLibre the renderer drives them as the camera changes and then settles.
        for (OnCameraMoveListener listener : new ArrayList<>(cameraMoveListeners)) {
            listener.onCameraMove();
        }
        for (OnCameraIdleListener listener : new ArrayList<>(cameraIdleListeners)) {
            listener.onCameraIdle();
        }
        mapView.invalidate();
    }

    public void moveCamera(CameraUpdate update) {
        setCameraPosition(update.getCameraPosition());
    }

    /**
     * Lands on the target at once; the stand-in renders no frames in between.
     */
    public void animateCamera(CameraUpdate update, int durationMs) {
        setCameraPosition(update.getCameraPosition());
    }

    void panBy(float dx, float dy) {
        LatLng target = projection.fromScreenLocation(mapView.getWidth() / 2f - dx, mapView.getHeight() / 2f - dy);
        setCameraPosition(new CameraPosition.Builder()
                .target(target)
                .zoom(cameraPosition.zoom)
                .bearing(cameraPosition.bearing)
                .tilt(cameraPosition.tilt)
                .build());
    }

    public void addOnCameraMoveListener(OnCameraMoveListener listener) {
        cameraMoveListeners.add(listener);
    }

    public void removeOnCameraMoveListener(OnCameraMoveListener listener) {
        cameraMoveListeners.remove(listener);
    }

    public void addOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListeners.add(listener);
    }

    public void removeOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListeners.remove(listener);
    }

    public void addOnMoveListener(OnMoveListener listener) {
        moveListeners.add(listener);
    }

    public void removeOnMoveListener(OnMoveListener listener) {
        moveListeners.remove(listener);
    }

    public void addOnRotateListener(OnRotateListener listener) {
        rotateListeners.add(listener);
    }

    public void removeOnRotateListener(OnRotateListener listener) {
        rotateListeners.remove(listener);
    }

    public void addOnScaleListener(OnScaleListener listener) {
        scaleListeners.add(listener);
    }

    public void removeOnScaleListener(OnScaleListener listener) {
        scaleListeners.remove(listener);
    }

    public void addOnShoveListener(OnShoveListener listener) {
        shoveListeners.add(listener);
    }

    public void removeOnShoveListener(OnShoveListener listener) {
        shoveListeners.remove(listener);
    }
}
