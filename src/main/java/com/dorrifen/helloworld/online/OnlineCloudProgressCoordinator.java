/*
 * Keeps the local movement trail in step with the server copy while an activity is in the
 * foreground. Lifecycle calls register a network callback and a ten-minute repeating timer. These
 * triggers, session changes and manual requests all go through requestSync, which merges them onto
 * one background worker. Each pass loads or repairs the stored session and holds off while local
 * points still await upload. It then fetches the server history and replaces the local trail only
 * when the server holds more points. The sync flags are shared between caller threads and the
 * worker under syncLock; the callback flag and timer handle are not guarded by it.
 */
package com.dorrifen.helloworld.online;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.dorrifen.helloworld.AppDebugLog;
import com.dorrifen.helloworld.map.GeoPoint;
import com.dorrifen.helloworld.map.TrailPreferencesStore;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class OnlineCloudProgressCoordinator {
    /**
     * Used as both the initial delay and the period, so the first timed request comes ten minutes
     * after onResume; onResume itself requests a sync at once.
     */
    private static final long PERIODIC_SYNC_INTERVAL_MINUTES = 10L;

    private final Activity activity;
    private final TrailPreferencesStore trailStore;
    private final OnlineMovementSyncCoordinator movementSyncCoordinator;
    private final Runnable onCloudProgressImported;
    private final OnlineModePreferences preferences;
    private final AuthSessionStore sessionStore;
    private final ConnectivityManager connectivityManager;
    /**
     * A single thread means at most one pass runs at a time, and syncRunning keeps at most one
     * loop queued.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    private final Object syncLock = new Object();
    /**
     * Set by every request and cleared by the worker at the start of each pass, so a request made
     * mid-pass forces one more pass.
     */
    private boolean syncRequested;
    private boolean syncRunning;
    /**
     * Only the newest reason is kept; the reasons of merged requests are overwritten.
     */
    private String latestReason = "initial";
    /**
     * Null whenever the timer is stopped, which startPeriodicSync relies on to avoid scheduling
     * twice.
     */
    private ScheduledFuture<?> periodicSyncFuture;
    private boolean networkCallbackRegistered;

    public OnlineCloudProgressCoordinator(
            Activity activity,
            TrailPreferencesStore trailStore,
            OnlineMovementSyncCoordinator movementSyncCoordinator,
            Runnable onCloudProgressImported
    ) {
        this.activity = activity;
        this.trailStore = trailStore;
        this.movementSyncCoordinator = movementSyncCoordinator;
        this.onCloudProgressImported = onCloudProgressImported;
        Context appContext = activity.getApplicationContext();
        this.preferences = new OnlineModePreferences(appContext);
        this.sessionStore = new AuthSessionStore(appContext);
        // May be null; every use checks first and treats null as offline.
        this.connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public void onResume() {
        registerNetworkCallback();
        startPeriodicSync();
        requestSync("resume");
    }

    public void onPause() {
        unregisterNetworkCallback();
        stopPeriodicSync();
    }

    /**
     * Once the executors are shut down, later requests hit RejectedExecutionException and are
     * dropped, and any running pass gets an interrupt.
     */
    public void onDestroy() {
        onPause();
        executor.shutdownNow();
        scheduler.shutdownNow();
    }

    public void onOnlineSessionChanged() {
        requestSync("online_state_changed");
    }

    public void requestHistory() {
        AppDebugLog.log("ONLINE-CLOUD", "manual history request");
        requestSync("manual_history");
    }

    /**
     * If a pass is already running, the call only sets the flag and the newest reason. For
     * example, three requests during one pass lead to a single extra pass with the last reason.
     */
    private void requestSync(String reason) {
        synchronized (syncLock) {
            syncRequested = true;
            latestReason = reason == null || reason.isEmpty() ? "unspecified" : reason;
            if (syncRunning) {
                return;
            }
            syncRunning = true;
        }
        try {
            executor.execute(this::runSyncLoop);
        } catch (RejectedExecutionException ignored) {
            // Resetting both flags keeps the state from claiming a run that will never happen; the
            // request itself is dropped.
            synchronized (syncLock) {
                syncRunning = false;
                syncRequested = false;
            }
        }
    }

    // Keeps syncing while new requests arrive during a run, so requests are coalesced.
    private void runSyncLoop() {
        while (true) {
            final String reason;
            synchronized (syncLock) {
                reason = latestReason;
                syncRequested = false;
            }
            performSync(reason);
            synchronized (syncLock) {
                // Checking the flag and clearing syncRunning under one lock means a concurrent
                // requestSync either sees the run and has its flag seen here, or sees it stopped
                // and queues a new loop, so no request is lost.
                if (!syncRequested) {
                    syncRunning = false;
                    return;
                }
            }
        }
    }

    private void performSync(String reason) {
        // Passing true lets a stored session without a user id be repaired by fetching the
        // profile.
        AuthSessionStore.Session session = loadActiveSession(true);
        if (session == null) return;
        // Disabled mode, a missing id or no network skips silently; nothing retries until the next
        // trigger.
        if (!preferences.isEnabled() || session.getUserId() <= 0L || !isNetworkAvailable()) return;

        // Local points not yet uploaded must reach the server before the server trail replaces them.
        int pendingCount = movementSyncCoordinator == null
                ? 0
                : movementSyncCoordinator.getPendingPointCount(session.getUserId());
        if (pendingCount > 0) {
            AppDebugLog.log(
                    "ONLINE-CLOUD",
                    "sync blocked pending uploads userId=" + session.getUserId()
                            + " pendingUploadCount=" + pendingCount
                            + " reason=" + reason
            );
            if (movementSyncCoordinator != null) {
                // The import is abandoned for this pass; a later trigger retries once the pending
                // count reaches zero.
                movementSyncCoordinator.requestUploadBeforeCloudImport();
            }
            return;
        }

        try {
            OnlineAuthApiClient.MovementPointsResult serverHistory =
                    OnlineAuthApiClient.fetchMovementPoints(session.getToken());
            int localPointCount = trailStore.countPoints();
            // Equal counts also skip. With a server count of 120 and 150 local points, nothing
            // happens; with 200 and 150, the 150 local points are replaced by the 200 server
            // points.
            if (serverHistory.getPointCount() <= localPointCount) {
                AppDebugLog.log(
                        "ONLINE-CLOUD",
                        "sync skipped serverPointCount=" + serverHistory.getPointCount()
                                + " localPointCount=" + localPointCount
                                + " reason=" + reason
                );
                return;
            }

            ArrayList<GeoPoint> points = new ArrayList<>(serverHistory.getPoints().size());
            for (OnlineAuthApiClient.MovementPoint point : serverHistory.getPoints()) {
                // The server sends integer degrees scaled by ten million, so 515000000 becomes
                // 51.5.
                points.add(new GeoPoint(
                        point.getLatitudeE7() / 1e7,
                        point.getLongitudeE7() / 1e7
                ));
            }
            int importedCount = trailStore.replaceFromServer(points);
            AppDebugLog.log(
                    "ONLINE-CLOUD",
                    "imported server trail userId=" + session.getUserId()
                            + " localPointCount=" + localPointCount
                            + " serverPointCount=" + serverHistory.getPointCount()
                            + " importedPointCount=" + importedCount
                            + " reason=" + reason
            );
            if (onCloudProgressImported != null) {
                // Posted to the UI thread because this code runs on the worker.
                activity.runOnUiThread(onCloudProgressImported);
            }
        } catch (Exception e) {
            // On 401 or 403 the stored session is removed, so later syncs stop at
            // loadActiveSession until a new session is saved; other errors are only logged.
            if (isAuthFailure(e)) {
                sessionStore.clear();
                AppDebugLog.log("ONLINE-CLOUD", "cleared invalid session reason=" + reason);
                return;
            }
            AppDebugLog.log("ONLINE-CLOUD", "sync failed reason=" + reason + " error=" + e);
        }
    }

    /**
     * An expired session is cleared and yields null. A session is returned as stored when its id
     * is already positive or refreshing is off.
     */
    private AuthSessionStore.Session loadActiveSession(boolean refreshUserId) {
        AuthSessionStore.Session session = sessionStore.load();
        if (session == null) return null;
        if (session.isExpired()) {
            sessionStore.clear();
            AppDebugLog.log("ONLINE-CLOUD", "cleared expired session");
            return null;
        }
        if (session.getUserId() > 0L || !refreshUserId) return session;
        return hydrateSessionUserId(session);
    }

    /**
     * Fetches the profile with the stored token and saves it under the server's user id, keeping
     * token and expiry and preferring the server's name and email. It returns the reloaded copy; a
     * blank token, a non-positive id or any error yields null, and auth errors also clear the
     * session.
     */
    private AuthSessionStore.Session hydrateSessionUserId(AuthSessionStore.Session session) {
        if (session == null || session.getToken().isEmpty()) return null;
        try {
            OnlineAuthApiClient.UserProfile user = OnlineAuthApiClient.fetchCurrentUser(session.getToken());
            if (user.getUserId() <= 0L) return null;
            sessionStore.save(
                    user.getUserId(),
                    session.getToken(),
                    session.getExpiresAt(),
                    firstNonEmpty(user.getName(), session.getName()),
                    firstNonEmpty(user.getEmail(), session.getEmail())
            );
            return sessionStore.load();
        } catch (Exception e) {
            if (isAuthFailure(e)) {
                sessionStore.clear();
            }
            return null;
        }
    }

    private void startPeriodicSync() {
        // Prevents a second schedule if onResume repeats without an onPause in between.
        if (periodicSyncFuture != null) return;
        periodicSyncFuture = scheduler.scheduleAtFixedRate(
                () -> requestSync("periodic"),
                PERIODIC_SYNC_INTERVAL_MINUTES,
                PERIODIC_SYNC_INTERVAL_MINUTES,
                TimeUnit.MINUTES
        );
    }

    private void stopPeriodicSync() {
        if (periodicSyncFuture == null) return;
        // This cancels only the timer; a pass already handed to the executor still runs.
        periodicSyncFuture.cancel(true);
        periodicSyncFuture = null;
    }

    private void registerNetworkCallback() {
        // On failure the flag stays false, so the next onResume tries again.
        if (networkCallbackRegistered || connectivityManager == null) return;
        try {
            connectivityManager.registerDefaultNetworkCallback(networkCallback);
            networkCallbackRegistered = true;
        } catch (Exception e) {
            AppDebugLog.log("ONLINE-CLOUD", "network callback registration failed error=" + e);
        }
    }

    private void unregisterNetworkCallback() {
        if (!networkCallbackRegistered || connectivityManager == null) return;
        try {
            connectivityManager.unregisterNetworkCallback(networkCallback);
        } catch (Exception ignored) {
        }
        // Cleared even if unregistering throws, so the next registration is attempted fresh.
        networkCallbackRegistered = false;
    }

    private boolean isNetworkAvailable() {
        if (connectivityManager == null) return false;
        Network network = connectivityManager.getActiveNetwork();
        if (network == null) return false;
        NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
        // NET_CAPABILITY_INTERNET says the network should reach the internet; it does not mean it
        // has been validated.
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    /**
     * Both handlers only request a sync, so the network work stays on the executor rather than the
     * thread that delivers callbacks.
     */
    private final ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
            requestSync("network_available");
        }

        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
            // Capability updates can arrive repeatedly, and requestSync's merging absorbs the
            // repeats.
            if (networkCapabilities != null
                    && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                requestSync("network_capabilities_changed");
            }
        }
    };

    /**
     * Only ApiException with status 401 or 403 counts; network errors and other statuses do not.
     */
    private static boolean isAuthFailure(Exception e) {
        return e instanceof OnlineAuthApiClient.ApiException
                && (((OnlineAuthApiClient.ApiException) e).getStatusCode() == 401
                || ((OnlineAuthApiClient.ApiException) e).getStatusCode() == 403);
    }

    /**
     * Returns the empty string rather than null when both values are missing.
     */
    private static String firstNonEmpty(String first, String second) {
        if (first != null && !first.isEmpty()) return first;
        return second == null ? "" : second;
    }
}
