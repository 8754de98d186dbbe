/*
 * Foreground service that keeps taking location fixes while the app is in the background and grows
 * the saved fog-of-war trail from them. onCreate restores the saved trail into a FogOfWarOverlay,
 * seeds a background stability filter with the trail's newest point, and builds a
 * LocationUpdateController whose stable fixes go to handleStableLocation. onStartCommand rechecks
 * the coordinator's requirements, promotes the service to the foreground with an ongoing
 * notification, and starts updates once, guarded by trackingStarted. Each stable fix that expands
 * the trail is saved through TrailPreferencesStore and handed to the online sync coordinator. A
 * partial wake lock is held from the first accepted start until onDestroy.
 */
package com.dorrifen.helloworld.location;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;

import com.dorrifen.helloworld.AppDebugLog;
import com.dorrifen.helloworld.FogOfWarOverlay;
import com.dorrifen.helloworld.LocationStabilityFilter;
import com.dorrifen.helloworld.MainActivity;
import com.dorrifen.helloworld.map.GeoPoint;
import com.dorrifen.helloworld.map.TrailPreferencesStore;
import com.dorrifen.helloworld.online.OnlineMovementSyncCoordinator;

import java.util.List;

public class BackgroundTrackingService extends Service {
    private static final String NOTIFICATION_CHANNEL_ID = "dorrifen-background-tracking";
    private static final int NOTIFICATION_ID = 4101;
    /**
     * Passed to LocationUpdateController as a 15 s interval with a zero distance threshold, so
     * movement is not required between updates.
     */
    private static final long BACKGROUND_MIN_UPDATE_INTERVAL_MS = 15000L;
    private static final float BACKGROUND_MIN_UPDATE_DISTANCE_METERS = 0f;

    private TrailPreferencesStore trailStore;
    private FogOfWarOverlay fogOfWarOverlay;
    private LocationUpdateController locationUpdateController;
    private OnlineMovementSyncCoordinator onlineMovementSyncCoordinator;
    /**
     * Set by the first accepted start command and cleared in onDestroy, so repeated start commands
     * never start location updates twice.
     */
    private boolean trackingStarted;
    private PowerManager.WakeLock wakeLock;

    /**
     * startForegroundService obliges the service to call startForeground shortly after starting;
     * onStartCommand does that first whenever the requirements hold.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, BackgroundTrackingService.class);
        context.startForegroundService(intent);
    }

    public static void stop(Context context) {
        Intent intent = new Intent(context, BackgroundTrackingService.class);
        context.stopService(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service; binding is not offered.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // START_STICKY lets the system recreate this service without the activity, so it
        // initialises logging itself.
        AppDebugLog.init(this);
        AppDebugLog.log("BG-SERVICE", "onCreate");
        trailStore = new TrailPreferencesStore(this);
        fogOfWarOverlay = new FogOfWarOverlay();
        onlineMovementSyncCoordinator = new OnlineMovementSyncCoordinator(this);
        List<GeoPoint> persistedTrail = trailStore.load();
        fogOfWarOverlay.restoreTrail(persistedTrail);

        LocationStabilityFilter locationStabilityFilter = LocationStabilityFilter.forBackgroundTracking();
        // The newest saved point seeds the filter; an empty trail leaves the filter unseeded.
        GeoPoint latestStableLocation = persistedTrail.isEmpty()
                ? null
                : persistedTrail.get(persistedTrail.size() - 1);
        if (latestStableLocation != null) {
            locationStabilityFilter.seedStableLocation(createSeedLocation(latestStableLocation));
            AppDebugLog.log(
                    "BG-SERVICE",
                    "seeded filter from saved trail "
                            + AppDebugLog.formatPoint(
                            latestStableLocation.getLatitude(),
                            latestStableLocation.getLongitude()
                    )
            );
        }
        // The last argument reads the saved last point on demand and yields null when trailStore
        // is null.
        locationUpdateController = new LocationUpdateController(
                this,
                locationStabilityFilter,
                this::handleStableLocation,
                BACKGROUND_MIN_UPDATE_INTERVAL_MS,
                BACKGROUND_MIN_UPDATE_DISTANCE_METERS,
                false,
                () -> trailStore == null ? null : trailStore.loadLastPoint()
        );
        AppDebugLog.log("BG-SERVICE", "using background stability filter");
        // The channel must exist before startForeground posts a notification that uses its ID.
        createNotificationChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Permissions or settings may have changed since the coordinator checked them, and a
        // sticky restart comes through here too; without them the service stops and asks not to be
        // recreated.
        if (!hasRequiredAccess()) {
            AppDebugLog.log("BG-SERVICE", "start skipped missing requirements");
            stopSelf();
            return START_NOT_STICKY;
        }

        // Promotion comes before any setup work, so the foreground deadline from
        // startForegroundService is met.
        startForeground(NOTIFICATION_ID, buildNotification());
        if (!trackingStarted) {
            trackingStarted = true;
            acquireWakeLock();
            onlineMovementSyncCoordinator.onResume();
            AppDebugLog.log("BG-SERVICE", "start tracking");
            locationUpdateController.start();
        } else {
            // A repeat start leaves updates running but re-acquires the wake lock (a no-op while
            // held) and resumes online sync again.
            acquireWakeLock();
            onlineMovementSyncCoordinator.onResume();
            AppDebugLog.log("BG-SERVICE", "tracking already active");
        }
        // START_STICKY asks the system to recreate the service after killing it; that restart
        // passes the same requirement check.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        AppDebugLog.log("BG-SERVICE", "onDestroy");
        trackingStarted = false;
        if (locationUpdateController != null) {
            locationUpdateController.stop();
        }
        if (onlineMovementSyncCoordinator != null) {
            onlineMovementSyncCoordinator.onDestroy();
        }
        releaseWakeLock();
        super.onDestroy();
    }

    /**
     * Only a fix that expands the trail is saved and sent for sync; otherwise the logged count
     * comes from the overlay without building a snapshot.
     */
    private void handleStableLocation(Location location) {
        if (location == null) {
            return;
        }

        GeoPoint stablePoint = new GeoPoint(location.getLatitude(), location.getLongitude());
        boolean trailExpanded = fogOfWarOverlay.updateLocation(stablePoint);
        int trailPointCount = fogOfWarOverlay.getPersistedTrailPointCount();
        if (trailExpanded) {
            List<GeoPoint> trailSnapshot = fogOfWarOverlay.getTrailSnapshot();
            trailStore.save(trailSnapshot);
            trailPointCount = trailSnapshot.size();
        }
        AppDebugLog.log(
                "BG-SERVICE",
                "stable location"
                        + " trailExpanded=" + trailExpanded
                        + " trailPoints=" + trailPointCount
                        + " point=" + AppDebugLog.formatPoint(stablePoint.getLatitude(), stablePoint.getLongitude())
        );
        if (trailExpanded && onlineMovementSyncCoordinator != null) {
            // A fix whose time is 0 or less is stamped with the current wall-clock time instead.
            long fixTimestampMs = location.getTime() > 0L
                    ? location.getTime()
                    : System.currentTimeMillis();
            onlineMovementSyncCoordinator.handleAcceptedPoint(stablePoint, fixTimestampMs);
        }
    }

    private boolean hasRequiredAccess() {
        // Must match the coordinator's isReady checks; if they diverge, the coordinator can start
        // a service that stops itself at once.
        return LocationPermissionHelper.hasLocationPermission(this)
                && LocationPermissionHelper.hasBackgroundLocationPermission(this)
                && LocationPermissionHelper.hasNotificationPermission(this)
                && LocationPermissionHelper.isLocationEnabled(this)
                && LocationPermissionHelper.isIgnoringBatteryOptimizations(this);
    }

    private Notification buildNotification() {
        // FLAG_IMMUTABLE is required for pending intents on recent Android versions. CLEAR_TOP
        // with SINGLE_TOP brings an existing MainActivity forward instead of stacking a new one.
        PendingIntent contentIntent = PendingIntent.getActivity(
                this,
                0,
                new Intent(this, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );

        Notification.Builder builder = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID);

        builder.setContentTitle("Dorrifen background mode")
                .setContentText("Tracking location and updating fog of war")
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setWhen(System.currentTimeMillis());

        return builder.build();
    }

    /**
     * Creating a channel whose ID already exists does not reset its importance, so repeating this
     * on every onCreate is harmless, but a later change to IMPORTANCE_LOW would not reach
     * installed apps.
     */
    private void createNotificationChannel() {
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return;
        }

        NotificationChannel channel = new NotificationChannel(
                NOTIFICATION_CHANNEL_ID,
                "Background tracking",
                NotificationManager.IMPORTANCE_LOW
        );
        channel.setDescription("Keeps Dorrifen location tracking active in the background");
        notificationManager.createNotificationChannel(channel);
    }

    /**
     * Returns early while the lock is held, so repeated start commands keep one lock. The lock is
     * not reference counted, so the single release in releaseWakeLock frees it. It has no timeout
     * and stays held until onDestroy.
     */
    private void acquireWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            return;
        }
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (powerManager == null) {
            AppDebugLog.log("BG-SERVICE", "wake lock unavailable powerManager=null");
            return;
        }
        wakeLock = powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                getPackageName() + ":BackgroundTracking"
        );
        wakeLock.setReferenceCounted(false);
        wakeLock.acquire();
        AppDebugLog.log("BG-SERVICE", "wake lock acquired");
    }

    private void releaseWakeLock() {
        if (wakeLock == null) {
            return;
        }
        if (wakeLock.isHeld()) {
            wakeLock.release();
            AppDebugLog.log("BG-SERVICE", "wake lock released");
        }
        // Dropping the reference makes the next acquireWakeLock build a fresh lock.
        wakeLock = null;
    }

    /**
     * Only the saved coordinates carry over; accuracy is fixed at 5 m and both timestamps are set
     * to now, so the seed does not take on the saved point's age.
     */
    private static Location createSeedLocation(GeoPoint point) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(point.getLatitude());
        location.setLongitude(point.getLongitude());
        location.setAccuracy(5f);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }
}
