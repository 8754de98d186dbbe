/*
 * Turns platform location updates into a stream of stable positions for one listener. start()
 * drops any earlier registration and subscribes to GPS updates, plus network updates if enabled,
 * on the main looper. It then seeds the pipeline with the best last-known fix, chosen with an
 * optional reference point. Every fix, pushed or last-known, goes through handleRawLocation, which
 * drops network fixes while a GPS fix is recent, stamps GPS fix times, and forwards only what
 * LocationStabilityFilter returns as stable. The GPS timestamp is the only mutable state and is
 * reset on each start().
 */
package com.dorrifen.helloworld.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.dorrifen.helloworld.AppDebugLog;
import com.dorrifen.helloworld.LocationStabilityFilter;
import com.dorrifen.helloworld.map.GeoPoint;

public class LocationUpdateController {

    /**
     * Receives only positions that LocationStabilityFilter returned as non-null; raw fixes never
     * reach it directly.
     */
    public interface Listener {
        void onStableLocationChanged(Location location);
    }

    /**
     * Queried once per start(); a null provider or a null point means last-known selection runs
     * without a reference.
     */
    public interface ReferencePointProvider {
        GeoPoint getReferencePoint();
    }

    /**
     * After an accepted GPS fix, network fixes are dropped for this many milliseconds, boundary
     * included.
     */
    private static final long GPS_DOMINANCE_WINDOW_MS = 45_000L;

    private final LocationManager locationManager;
    private final LocationStabilityFilter locationStabilityFilter;
    private final Listener listener;
    private final long minUpdateIntervalMs;
    private final float minUpdateDistanceMeters;
    private final boolean requestNetworkProvider;
    private final ReferencePointProvider referencePointProvider;
    /**
     * Elapsed-realtime time of the last accepted GPS fix; -1 means none since start(), and
     * shouldIgnoreLocation treats any value not above zero as no GPS fix.
     */
    private long lastGpsFixRealtimeMs = -1L;

    /**
     * One listener instance serves both providers, so a single removeUpdates call in stop()
     * unregisters everything.
     */
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            handleRawLocation(location);
        }
    };

    /**
     * Defaults: 1000 ms minimum interval, 1 m minimum distance, network provider requested, no
     * reference point.
     */
    public LocationUpdateController(
            Context context,
            LocationStabilityFilter locationStabilityFilter,
            Listener listener
    ) {
        this(context, locationStabilityFilter, listener, 1000L, 1f, true, null);
    }

    public LocationUpdateController(
            Context context,
            LocationStabilityFilter locationStabilityFilter,
            Listener listener,
            long minUpdateIntervalMs,
            float minUpdateDistanceMeters
    ) {
        this(context, locationStabilityFilter, listener, minUpdateIntervalMs, minUpdateDistanceMeters, true, null);
    }

    public LocationUpdateController(
            Context context,
            LocationStabilityFilter locationStabilityFilter,
            Listener listener,
            long minUpdateIntervalMs,
            float minUpdateDistanceMeters,
            boolean requestNetworkProvider
    ) {
        this(context, locationStabilityFilter, listener, minUpdateIntervalMs, minUpdateDistanceMeters, requestNetworkProvider, null);
    }

    public LocationUpdateController(
            Context context,
            LocationStabilityFilter locationStabilityFilter,
            Listener listener,
            long minUpdateIntervalMs,
            float minUpdateDistanceMeters,
            boolean requestNetworkProvider,
            ReferencePointProvider referencePointProvider
    ) {
        // May be null if the service is unavailable; start() and stop() then only log and return.
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.locationStabilityFilter = locationStabilityFilter;
        this.listener = listener;
        this.minUpdateIntervalMs = minUpdateIntervalMs;
        this.minUpdateDistanceMeters = minUpdateDistanceMeters;
        this.requestNetworkProvider = requestNetworkProvider;
        this.referencePointProvider = referencePointProvider;
    }

    public void start() {
        if (locationManager == null) {
            AppDebugLog.log("LOC-UPDATES", "start skipped locationManager=null");
            return;
        }

        AppDebugLog.log("LOC-UPDATES", "start");
        // Clearing first keeps repeated start() calls from leaving the listener registered twice.
        stop();
        // Forgets GPS dominance from an earlier session so network fixes are not suppressed by a
        // stale timestamp.
        lastGpsFixRealtimeMs = -1L;
        requestUpdates(LocationManager.GPS_PROVIDER);
        if (requestNetworkProvider) {
            requestUpdates(LocationManager.NETWORK_PROVIDER);
        } else {
            AppDebugLog.log("LOC-UPDATES", "skip provider=network disabled by mode");
        }
        GeoPoint referencePoint = referencePointProvider == null ? null : referencePointProvider.getReferencePoint();
        if (referencePoint != null) {
            AppDebugLog.log(
                    "LOC-UPDATES",
                    "bootstrap reference " + AppDebugLog.formatPoint(
                            referencePoint.getLatitude(),
                            referencePoint.getLongitude()
                    )
            );
        }

        Location bestLastKnownLocation =
                BestLocationChooser.getBestLastKnownLocation(
                        locationManager,
                        requestNetworkProvider,
                        referencePoint
                );
        if (bestLastKnownLocation != null) {
            AppDebugLog.log(
                    "LOC-UPDATES",
                    "lastKnown "
                            + AppDebugLog.formatLocation(bestLastKnownLocation)
            );
            // Routed through the normal path, so a last-known GPS fix stamps lastGpsFixRealtimeMs
            // with the current time, not the fix time, and network fixes for the next 45 s are
            // ignored.
            handleRawLocation(bestLastKnownLocation);
        } else {
            AppDebugLog.log("LOC-UPDATES", "lastKnown none");
        }
    }

    public void stop() {
        if (locationManager == null) {
            AppDebugLog.log("LOC-UPDATES", "stop skipped locationManager=null");
            return;
        }
        AppDebugLog.log("LOC-UPDATES", "stop");
        try {
            locationManager.removeUpdates(locationListener);
        } catch (Exception ignored) {
        }
    }

    private void requestUpdates(String provider) {
        try {
            // A disabled provider is skipped without registering and is not requested again until
            // the next start().
            if (!locationManager.isProviderEnabled(provider)) {
                AppDebugLog.log(
                        "LOC-UPDATES",
                        "provider disabled provider=" + provider
                );
                return;
            }

            AppDebugLog.log(
                    "LOC-UPDATES",
                    "request provider="
                            + provider
                            + " minTimeMs="
                            + minUpdateIntervalMs
                            + " minDistanceM="
                            + minUpdateDistanceMeters
            );
            // Callbacks arrive on the main thread whichever thread called start().
            locationManager.requestLocationUpdates(
                    provider,
                    minUpdateIntervalMs,
                    minUpdateDistanceMeters,
                    locationListener,
                    Looper.getMainLooper()
            );
        } catch (Exception exception) {
            AppDebugLog.log(
                    "LOC-UPDATES",
                    "request failed provider=" + provider + " error=" + exception
            );
        }
    }

    /**
     * Example with the default window: a GPS fix is accepted at elapsed 100000 ms; a network fix
     * at 130000 ms is dropped (30000 <= 45000), one at 146000 ms passes (46000 > 45000) and goes
     * on to the filter.
     */
    private void handleRawLocation(Location location) {
        if (location == null) {
            return;
        }

        AppDebugLog.log(
                "RAW-LOCATION",
                AppDebugLog.formatLocation(location)
        );

        if (shouldIgnoreLocation(location)) {
            AppDebugLog.log(
                    "RAW-LOCATION",
                    "ignored due to recent GPS provider=" + location.getProvider()
            );
            return;
        }

        // Only fixes that survived the dominance check reach here, and only GPS fixes restart the
        // window; network fixes never extend it.
        if (LocationManager.GPS_PROVIDER.equals(location.getProvider())) {
            lastGpsFixRealtimeMs = SystemClock.elapsedRealtime();
        }

        // A null result means the filter has not settled yet; the listener is then not called for
        // this fix.
        Location stableLocation = locationStabilityFilter.update(location);
        if (stableLocation != null) {
            AppDebugLog.log(
                    "LOC-UPDATES",
                    "emitting stable "
                            + AppDebugLog.formatLocation(stableLocation)
            );
            listener.onStableLocationChanged(stableLocation);
        } else {
            AppDebugLog.log("LOC-UPDATES", "stable update pending");
        }
    }

    /**
     * All three must hold: a network fix, a GPS fix seen since start(), and at most
     * GPS_DOMINANCE_WINDOW_MS since it. GPS fixes and fixes from other providers are never
     * ignored.
     */
    private boolean shouldIgnoreLocation(Location location) {
        return LocationManager.NETWORK_PROVIDER.equals(location.getProvider())
                && lastGpsFixRealtimeMs > 0L
                && SystemClock.elapsedRealtime() - lastGpsFixRealtimeMs <= GPS_DOMINANCE_WINDOW_MS;
    }
}
