package com.dorrifen.helloworld;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import com.dorrifen.helloworld.map.GeoPoint;

import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.maps.MapView;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Shared steps for driving MainActivity as a user and the device would. */
final class TestSupport {
    static final double LAT = 55.0302;
    static final double LON = 82.9204;

    private TestSupport() {
    }

    static void grantLocation() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** A precise GPS fix taken now, the given metres north and east of (LAT, LON). */
    static Location fix(double northMeters, double eastMeters) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(LAT + northMeters / 111_320d);
        location.setLongitude(LON + eastMeters / (111_320d * Math.cos(Math.toRadians(LAT))));
        location.setAccuracy(5f);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /** Delivers the fix two seconds after the last one, as the location manager's 1 s interval allows. */
    static void feed(Location location) {
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        ShadowLooper.idleMainLooper();
    }

    /** Feeds fixes along a walk north, one every 5 m. */
    static void walkNorth(int fromMeters, int toMeters) {
        for (int north = fromMeters; north <= toMeters; north += 5) {
            feed(fix(north, 0));
        }
    }

    static ViewGroup root(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        content.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        content.layout(0, 0, 1080, 1920);
        return content;
    }

    static <T extends View> List<T> views(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return found;
    }

    /** The first text view whose text starts with the prefix, or null. */
    static TextView text(Activity activity, String prefix) {
        for (TextView view : views(root(activity), TextView.class)) {
            if (view.getText().toString().startsWith(prefix)) {
                return view;
            }
        }
        return null;
    }

    static void click(Activity activity, String prefix) {
        TextView view = text(activity, prefix);
        if (view == null) {
            throw new AssertionError("no view " + prefix);
        }
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    static MapView mapView(Activity activity) {
        return views(root(activity), MapView.class).get(0);
    }

    static MapLibreMap map(Activity activity) {
        AtomicReference<MapLibreMap> map = new AtomicReference<>();
        mapView(activity).getMapAsync(map::set);
        ShadowLooper.idleMainLooper();
        return map.get();
    }

    /** The fog's opacity (0 cleared, 255 fog) where the point shows on screen. */
    static int fogAlphaAt(Activity activity, GeoPoint point) {
        ViewGroup root = root(activity);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        ((ViewGroup) root.getChildAt(0)).getChildAt(1).draw(new Canvas(bitmap));
        PointF screen = map(activity).getProjection().toScreenLocation(new LatLng(point.getLatitude(), point.getLongitude()));
        return bitmap.getPixel(Math.round(screen.x), Math.round(screen.y)) >>> 24;
    }

    /** Runs the main looper until the condition holds, giving background threads up to 10 s. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("condition not reached");
        }
    }
}
