package com.dorrifen.helloworld;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import com.dorrifen.helloworld.map.GeoPoint;
import com.dorrifen.helloworld.map.TrailPreferencesStore;

import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.maps.MapView;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import standin.StandInServer;

/** Shared steps for driving MainActivity as a user and the device would. */
public final class TestSupport {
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
        return fixAt(LAT + northMeters / 111_320d, LON + eastMeters / (111_320d * Math.cos(Math.toRadians(LAT))));
    }

    static Location fixAt(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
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

    /**
     * Lets the sync passes of the points so far settle, moves the clock past an upload window,
     * then walks on north from the given distance until one more point joins the trail.
     */
    static void walkAfter(long minutes, long seconds, int fromMeters) throws InterruptedException {
        Thread.sleep(1000);
        ShadowLooper.idleMainLooper(minutes * 60 + seconds, TimeUnit.SECONDS);
        walkUntilTrailGrows(fromMeters);
    }

    static void walkUntilTrailGrows(int fromMeters) {
        TrailPreferencesStore store = new TrailPreferencesStore(RuntimeEnvironment.getApplication());
        int before = store.countPoints();
        for (int north = fromMeters; store.countPoints() == before; north += 5) {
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

    /** Starts a fresh stand-in server on the tests' port, stopping the one a test before started. */
    public static StandInServer startServer(long versionCode, String versionName, String mode) throws IOException {
        Object previous = System.getProperties().get("standin.stop");
        if (previous instanceof Runnable) {
            ((Runnable) previous).run();
        }
        int port = URI.create(System.getProperty("dorrifen.server.url")).getPort();
        StandInServer server = StandInServer.start(port, versionCode, versionName, mode);
        System.getProperties().put("standin.stop", (Runnable) server::stop);
        return server;
    }

    /** On a network with internet, turns online mode on and signs in, following the browser's redirect. */
    static void signIn(ActivityController<MainActivity> controller) throws Exception {
        MainActivity activity = controller.get();
        goOnline();
        click(activity, "Enable online features");
        click(activity, "Sign in with Google");
        Uri callback = followBrowser(shadowOf(activity).getNextStartedActivity().getData());
        controller.newIntent(new Intent(Intent.ACTION_VIEW, callback));
        await(() -> text(activity, "Signed in as") != null);
    }

    public static void goOnline() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    /** Opens the page as a browser would and returns where it sends the user back to. */
    public static Uri followBrowser(Uri page) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(page.toString()).openConnection();
        connection.setInstanceFollowRedirects(false);
        return Uri.parse(connection.getHeaderField("Location"));
    }

    /** Runs the main looper until the condition holds, giving background threads (and the coin ticker's 15 s) up to 30 s. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("condition not reached");
        }
    }
}
