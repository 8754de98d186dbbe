/*
 * Overlays a tappable person image and a heading fan on the map's root layout and keeps both
 * pinned to one geographic point. The constructor adds both views hidden and registers camera move
 * and idle listeners once the map is ready. show stores the location, and setHeadingDegrees stores
 * the heading. Those two calls and every camera event lead to syncMarker, which projects the
 * stored point to screen pixels, scales both views by map zoom and positions them. The compass
 * view draws its own arc from the current heading minus the map bearing. onDestroy removes the
 * listeners and both views.
 */
package com.dorrifen.helloworld.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dorrifen.helloworld.R;

import org.maplibre.android.maps.MapLibreMap;

/**
 * Pins a transparent "you are here" image anchored to the user's geographic location. The view
 * stays attached to this geo point and is repositioned on camera move and idle.
 */
public class UserMarkerController implements
        MapLibreMap.OnCameraMoveListener,
        MapLibreMap.OnCameraIdleListener {
    /** 高比宽约 1.208，保留这个比例才不会出现用户人像压扁。 */
    private static final float MARKER_WIDTH_DP = 32f;
    /**
     * 32 x 38.67 dp keeps the image's height/width ratio of about 1.208.
     */
    private static final float MARKER_HEIGHT_DP = 38.67f;
    /** 锚点放在脚底中心，让人像脚底对准用户坐标。 */
    private static final float MARKER_ANCHOR_Y = 0.92f;
    /** 显示原始大小的缩放级别；更远时按比例缩小。 */
    private static final float MARKER_FULL_SIZE_ZOOM = 19f;
    /** true zoom 每变化 1 级，距离会变化 2 倍；0.5 对应按面积衰减。 */
    private static final float MARKER_ZOOM_SCALE_EXPONENT = 0.5f;
    /**
     * Smallest scale applied to both views, reached at zoom 19 - 2·log2(1/0.45) ≈ 16.7 and below.
     */
    private static final float MARKER_MIN_SCALE = 0.45f;
    /**
     * 罗盘视锥的绘制半径（像素）。
     */
    private static final float COMPASS_RADIUS_PIXELS = 82f;
    /**
     * 罗盘视锥的扇形夹角。
     */
    private static final float COMPASS_SWEEP_DEGREES = 62f;
    /**
     * 罗盘与人物按同样的地图缩放规则缩放。
     */
    private static final float COMPASS_MIN_SCALE = MARKER_MIN_SCALE;
    /**
     * 让罗盘中心落在人物锚点上方，按人物渲染高度的比例偏移。
     */
    private static final float COMPASS_CENTER_OFFSET_Y = 0.52f;

    private final Context context;
    private final MapScreen mapScreen;
    /** 点击人像后要触发的动作，由调用页决定。 */
    private final Runnable onMarkerTapped;
    private final int markerWidthPx;
    private final int markerHeightPx;
    private final int compassDiameterPx;
    private final ImageView markerView;
    private final View compassView;
    private final Paint compassPaint = new Paint();
    private final RectF compassOval = new RectF();

    /**
     * Null until show is called; while null, both views stay hidden.
     */
    private GeoPoint lastPoint;
    private MapLibreMap attachedMap;
    /**
     * Boxed so null can mean no heading, which hides the fan.
     */
    private Float headingDegrees;

    public UserMarkerController(Context context, MapScreen mapScreen, Runnable onMarkerTapped) {
        this.context = context;
        this.mapScreen = mapScreen;
        this.onMarkerTapped = onMarkerTapped;
        float density = context.getResources().getDisplayMetrics().density;
        markerWidthPx = Math.max(1, Math.round(MARKER_WIDTH_DP * density));
        markerHeightPx = Math.max(1, Math.round(MARKER_HEIGHT_DP * density));
        // The fan diameter is COMPASS_RADIUS_PIXELS doubled, 164 px, without density scaling,
        // unlike the marker.
        compassDiameterPx = Math.max(1, Math.round(COMPASS_RADIUS_PIXELS * 2f));

        compassPaint.setAntiAlias(true);
        compassPaint.setColor(0xAA59B9FF);
        compassPaint.setStyle(Paint.Style.FILL);

        compassView = new View(context) {
            @Override
            protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);
                drawCompassIndicator(canvas);
            }
        };
        compassView.setWillNotDraw(false);
        compassView.setClickable(false);
        compassView.setFocusable(false);
        FrameLayout.LayoutParams compassLayoutParams = new FrameLayout.LayoutParams(
                compassDiameterPx,
                compassDiameterPx
        );
        mapScreen.getRoot().addView(compassView, compassLayoutParams);
        compassView.setVisibility(View.GONE);
        // Elevation 0.5 keeps the fan below the marker at elevation 1, so the person draws on top.
        // The fan is not clickable, so taps reach the marker.
        compassView.setElevation(0.5f);

        markerView = new ImageView(context);
        markerView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        markerView.setImageBitmap(loadMarkerBitmap());
        markerView.setClickable(true);
        markerView.setOnClickListener(view -> onMarkerTapped.run());
        markerView.setElevation(1f);

        FrameLayout.LayoutParams markerLayoutParams = new FrameLayout.LayoutParams(
                markerWidthPx,
                markerHeightPx,
                Gravity.TOP | Gravity.START
        );
        mapScreen.getRoot().addView(markerView, markerLayoutParams);
        markerView.setVisibility(View.GONE);
        // Listener registration waits for the map; whenReady hands the map to attachToMap.
        mapScreen.whenReady(this::attachToMap);
    }

    /** 把透明人像定位到指定经纬度。 */
    public void show(GeoPoint point) {
        if (point == null) {
            return;
        }
        lastPoint = point.copy();
        // A copy is stored, and positioning waits for the map, since projection needs it.
        mapScreen.whenReady(map -> syncMarker());
    }

    /**
     * 更新设备朝向；传入空值时罗盘视锥会被隐藏。
     */
    public void setHeadingDegrees(Float headingDegrees) {
        this.headingDegrees = headingDegrees;
        // Posted to the root view, so the views are updated on its UI thread whichever thread
        // delivers the heading.
        mapScreen.getRoot().post(this::syncMarker);
    }

    public void onDestroy() {
        detachFromMap();
        mapScreen.getRoot().removeView(compassView);
        mapScreen.getRoot().removeView(markerView);
    }

    @Override
    public void onCameraMove() {
        syncMarker();
    }

    @Override
    public void onCameraIdle() {
        syncMarker();
    }

    private void attachToMap(MapLibreMap map) {
        // Guards against registering the same listeners twice when whenReady supplies the map
        // again.
        if (attachedMap == map) {
            return;
        }
        detachFromMap();
        attachedMap = map;
        attachedMap.addOnCameraMoveListener(this);
        attachedMap.addOnCameraIdleListener(this);
        syncMarker();
    }

    private void detachFromMap() {
        if (attachedMap == null) {
            return;
        }
        attachedMap.removeOnCameraMoveListener(this);
        attachedMap.removeOnCameraIdleListener(this);
        attachedMap = null;
    }

    private void syncMarker() {
        if (lastPoint == null) {
            markerView.setVisibility(View.GONE);
            compassView.setVisibility(View.GONE);
            return;
        }
        // A null projection hides both views rather than leaving them at a stale position.
        PointF screenPoint = mapScreen.toScreenLocation(lastPoint);
        if (screenPoint == null) {
            markerView.setVisibility(View.GONE);
            compassView.setVisibility(View.GONE);
            return;
        }

        float scale = resolveMarkerScale();
        float renderedWidth = markerWidthPx * scale;
        float renderedHeight = markerHeightPx * scale;
        // With the pivot at the top-left, scaling shrinks toward that corner, so placement must
        // use the rendered size. At density 2 (64 x 77 px) and scale 1, the image sits 32 px left
        // of the point and 70.84 px above it, putting the feet on the location.
        markerView.setPivotX(0f);
        markerView.setPivotY(0f);
        markerView.setScaleX(scale);
        markerView.setScaleY(scale);
        markerView.setX(screenPoint.x - renderedWidth / 2f);
        markerView.setY(screenPoint.y - renderedHeight * MARKER_ANCHOR_Y);
        markerView.setVisibility(View.VISIBLE);
        syncCompassView(screenPoint, scale);
    }

    private Bitmap loadMarkerBitmap() {
        // 预先缩放到目标尺寸，原图在缩放后不再需要。
        Bitmap source = BitmapFactory.decodeResource(
                context.getResources(),
                R.drawable.ic_user_person_chatgpt
        );
        if (source == null) {
            return null;
        }
        // createScaledBitmap may return the source itself when sizes already match, so the source
        // is recycled only when a new bitmap was made.
        Bitmap scaled = Bitmap.createScaledBitmap(source, markerWidthPx, markerHeightPx, true);
        if (scaled != source) {
            source.recycle();
        }
        return scaled;
    }

    /**
     * 屏幕覆盖层不会随地图自动缩放，这里按当前地图 zoom 计算人像缩放比例。
     */
    private float resolveMarkerScale() {
        // 2^((zoom - 19) × 0.5), capped to [0.45, 1]: zoom 17 gives 0.5, zoom 16 gives 0.354 which
        // rises to 0.45, and zoom 20 gives 1.41 which is cut to 1.
        double relativeBase = Math.pow(
                2.0,
                (mapScreen.getCameraState().getZoom() - MARKER_FULL_SIZE_ZOOM) * MARKER_ZOOM_SCALE_EXPONENT
        );
        return (float) Math.max(MARKER_MIN_SCALE, Math.min(1f, relativeBase));
    }

    private void drawCompassIndicator(Canvas canvas) {
        if (canvas == null || headingDegrees == null) {
            return;
        }

        // 如果地图像指南针一样旋转，必须把真实设备 heading 减去地图 bearing 再绘制，否则视锥会和地图方向脱节。
        float relativeAngle = normalizeAngle(headingDegrees - (float) mapScreen.getCameraState().getBearing());
        // Canvas arc angles start at 3 o'clock and run clockwise, so 90 is subtracted to make 0
        // point up and half the sweep to centre the fan. With heading 90 and bearing 30, the
        // relative angle is 60, the arc runs from -61 to 1, and it centres 60 degrees clockwise
        // from up.
        compassOval.set(0f, 0f, compassDiameterPx, compassDiameterPx);
        canvas.drawArc(
                compassOval,
                relativeAngle - COMPASS_SWEEP_DEGREES / 2f - 90f,
                COMPASS_SWEEP_DEGREES,
                true,
                compassPaint
        );
    }

    private void syncCompassView(PointF screenPoint, float markerScale) {
        if (screenPoint == null || headingDegrees == null) {
            compassView.setVisibility(View.GONE);
            return;
        }

        float scale = resolveCompassScale();
        // The fan centre sits above the screen point by 52% of the marker's rendered height, so it
        // moves with the marker's scale.
        float centerY = screenPoint.y - markerHeightPx * markerScale * COMPASS_CENTER_OFFSET_Y;
        float halfSize = compassDiameterPx / 2f;
        // With the pivot at the centre, scaling keeps the fan centred on the same spot, so the
        // unscaled half-size places it.
        compassView.setPivotX(halfSize);
        compassView.setPivotY(halfSize);
        compassView.setScaleX(scale);
        compassView.setScaleY(scale);
        compassView.setX(screenPoint.x - halfSize);
        compassView.setY(centerY - halfSize);
        compassView.setVisibility(View.VISIBLE);
        // Redraws the arc because the heading or bearing may have changed even if the position did
        // not.
        compassView.postInvalidateOnAnimation();
    }

    private float resolveCompassScale() {
        double relativeBase = Math.pow(
                2.0,
                (mapScreen.getCameraState().getZoom() - MARKER_FULL_SIZE_ZOOM) * MARKER_ZOOM_SCALE_EXPONENT
        );
        return (float) Math.max(COMPASS_MIN_SCALE, Math.min(1f, relativeBase));
    }

    private static float normalizeAngle(float value) {
        // Java's % keeps the sign of the dividend, so -30 gives -30, and adding 360 yields 330.
        float normalized = value % 360f;
        return normalized < 0f ? normalized + 360f : normalized;
    }
}
