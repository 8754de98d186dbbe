/*
 * Queues accepted location points per signed-in user and uploads them in batches on one background
 * thread. handleAcceptedPoint stores E7-encoded coordinates and calls requestSync, which also
 * receives triggers from lifecycle calls, connectivity callbacks and online-state changes, and
 * merges them so that at most one runSyncLoop runs per instance. performSync checks the session,
 * online mode, user id, network and queue in that order. It then enforces a per-user five-minute
 * window stored in the throttle store, deferring through the scheduler when the last attempt was
 * too recent. onResume and onPause pair the network callback; after onDestroy both executors are
 * shut down, so later requests are rejected and dropped.
 */
package com.dorrifen.helloworld.online;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.dorrifen.helloworld.AppDebugLog;
import com.dorrifen.helloworld.map.GeoPoint;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class OnlineMovementSyncCoordinator {
    /**
     * Minimum gap between recorded upload attempts for one user, and also the retry delay after an
     * upload failure that is not an auth failure.
     */
    private static final long MIN_UPLOAD_INTERVAL_MS = TimeUnit.MINUTES.toMillis(5);
    /**
     * A batch shorter than this means the queue has been drained, which ends the upload loop.
     */
    private static final int UPLOAD_BATCH_SIZE = 128;

    // Shared by all coordinator instances so that none of them bypasses the
    // five-minute upload window recorded in the throttle store.
    private static final Object PROCESS_UPLOAD_LOCK = new Object();

    /**
     * Single-threaded, so passes of runSyncLoop, including uploads and session hydration, never
     * overlap within one coordinator.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Used only to defer syncs; a scheduled task just calls requestSync, so the actual work still
     * runs on executor.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    private final OnlineModePreferences preferences;
    private final AuthSessionStore sessionStore;
    private final MovementQueueStore queueStore;
    private final MovementUploadThrottleStore throttleStore;
    private final String deviceId;
    private final ConnectivityManager connectivityManager;
    /**
     * Guards syncRequested, syncRunning, latestSyncReason, delayedSyncAtMs and delayedSyncFuture,
     * which are shared between callers, the executor and the scheduler.
     */
    private final Object syncLock = new Object();

    /**
     * Makes registration and unregistration idempotent, so repeated onResume or onPause calls
     * neither double-register nor unregister twice.
     */
    private boolean networkCallbackRegistered;
    private boolean syncRequested;
    private boolean syncRunning;
    /**
     * Wall-clock time at which the pending delayed sync is due, or 0 when none is pending;
     * scheduleDelayedSync compares against it to keep the earliest one.
     */
    private long delayedSyncAtMs;
    private ScheduledFuture<?> delayedSyncFuture;
    private String latestSyncReason = "initial";

    private final ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
            requestSync("network_available");
        }

        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
            // Only a change that reports internet capability triggers a sync; performSync still
            // checks connectivity itself before uploading.
            if (networkCapabilities != null
                    && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                requestSync("network_capabilities_changed");
            }
        }
    };

    /**
     * All stores are built from the application context, so the coordinator keeps no reference to
     * the context passed in.
     */
    public OnlineMovementSyncCoordinator(Context context) {
        Context appContext = context.getApplicationContext();
        preferences = new OnlineModePreferences(appContext);
        sessionStore = new AuthSessionStore(appContext);
        queueStore = new MovementQueueStore(appContext);
        throttleStore = new MovementUploadThrottleStore(appContext);
        deviceId = new InstallationIdStore(appContext).getOrCreateDeviceId();
        connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public void onResume() {
        registerNetworkCallback();
        requestSync("resume");
    }

    public void onPause() {
        unregisterNetworkCallback();
    }

    /**
     * The callback is unregistered first, so no new network-triggered requests arrive while the
     * executors shut down; any later requestSync is rejected and dropped.
     */
    public void onDestroy() {
        onPause();
        executor.shutdownNow();
        scheduler.shutdownNow();
        queueStore.close();
    }

    public void onOnlineStateChanged() {
        requestSync("online_state_changed");
    }

    public void requestUploadBeforeCloudImport() {
        requestSync("before_cloud_import");
    }

    public int getPendingPointCount(long userId) {
        return queueStore.countPendingPoints(userId);
    }

    /**
     * Drops the point silently when it is null, online mode is off or there is no valid session.
     * Passing false avoids a network call on the caller's thread. When the user id is still
     * unknown, a sync is requested to hydrate it, and this point is not queued. Example: latitude
     * 52.5200123 is encoded as 525200123.
     */
    public void handleAcceptedPoint(GeoPoint point, long acceptedAtEpochMs) {
        if (point == null) {
            return;
        }
        if (!preferences.isEnabled()) {
            return;
        }

        AuthSessionStore.Session session = loadActiveSession(false);
        if (session == null) {
            return;
        }
        if (session.getUserId() <= 0L) {
            requestSync("hydrate_user_id");
            return;
        }

        int latitudeE7 = encodeE7(point.getLatitude());
        int longitudeE7 = encodeE7(point.getLongitude());
        // A non-positive timestamp is replaced by the current time, so every queued point carries
        // a usable time.
        long safeAcceptedAt = acceptedAtEpochMs > 0L ? acceptedAtEpochMs : System.currentTimeMillis();
        boolean inserted = queueStore.enqueuePoint(session.getUserId(), latitudeE7, longitudeE7, safeAcceptedAt);
        // When the store reports nothing inserted, no sync is requested.
        if (!inserted) {
            return;
        }

        int pendingCount = queueStore.countPendingPoints(session.getUserId());
        AppDebugLog.log("ONLINE-SYNC", "queued point userId=" + session.getUserId()
                + " pending=" + pendingCount
                + " point=" + AppDebugLog.formatPoint(point.getLatitude(), point.getLongitude()));
        requestSync("point_enqueued");
    }

    /**
     * Sets the flag and reason under the lock. If a loop is already running, it sees the flag
     * after its current pass, and only the latest reason is kept. Otherwise it marks the loop as
     * running before submitting it. If the executor rejects the task, as happens after onDestroy,
     * both flags are reset, so the next request can start a loop, and this request is dropped.
     */
    private void requestSync(String reason) {
        synchronized (syncLock) {
            syncRequested = true;
            latestSyncReason = reason == null || reason.isEmpty() ? "unspecified" : reason;
            if (syncRunning) {
                return;
            }
            syncRunning = true;
        }
        try {
            executor.execute(this::runSyncLoop);
        } catch (RejectedExecutionException ex) {
            synchronized (syncLock) {
                syncRunning = false;
                syncRequested = false;
            }
        }
    }

    /**
     * Clears syncRequested before each pass, so any request that arrives during performSync forces
     * exactly one more pass. It exits only when no request arrived, and it clears syncRunning
     * under the same lock, so no request can slip in between the check and the exit. Example:
     * three requests during one pass lead to one extra pass that carries the last reason.
     */
    private void runSyncLoop() {
        while (true) {
            String reason;
            synchronized (syncLock) {
                reason = latestSyncReason;
                syncRequested = false;
            }
            performSync(reason);
            synchronized (syncLock) {
                if (!syncRequested) {
                    syncRunning = false;
                    return;
                }
            }
        }
    }

    private void performSync(String reason) {
        AppDebugLog.log("ONLINE-SYNC", "sync start reason=" + reason);
        // Hydration is allowed here, so a missing user id can trigger a server call before the
        // network check below.
        AuthSessionStore.Session session = loadActiveSession(true);
        if (session == null) {
            AppDebugLog.log("ONLINE-SYNC", "sync skipped no active session reason=" + reason);
            return;
        }
        if (!preferences.isEnabled()) {
            AppDebugLog.log("ONLINE-SYNC", "sync skipped online mode disabled reason=" + reason);
            return;
        }
        if (session.getUserId() <= 0L) {
            AppDebugLog.log("ONLINE-SYNC", "sync skipped missing userId reason=" + reason);
            return;
        }
        if (!isNetworkAvailable()) {
            AppDebugLog.log("ONLINE-SYNC", "sync skipped offline reason=" + reason);
            return;
        }

        int pendingBefore = queueStore.countPendingPoints(session.getUserId());
        // An empty queue returns before the throttle, so no upload attempt is recorded for it.
        if (pendingBefore <= 0) {
            AppDebugLog.log("ONLINE-SYNC", "sync skipped empty queue userId=" + session.getUserId() + " reason=" + reason);
            return;
        }

        long nowMs = System.currentTimeMillis();
        long throttleDelayMs = 0L;
        // The shared lock makes the read, compare and record steps atomic across instances. The
        // attempt is recorded before uploading, so failed uploads also consume the window.
        // Example: last attempt at 1,000,000 ms and now 1,120,000 ms gives a gap of 120,000 <
        // 300,000, so the delay is 180,000 ms.
        synchronized (PROCESS_UPLOAD_LOCK) {
            long lastAttemptAtMs = throttleStore.getLastUploadAttemptAtMs(session.getUserId());
            if (lastAttemptAtMs > 0L && nowMs - lastAttemptAtMs < MIN_UPLOAD_INTERVAL_MS) {
                throttleDelayMs = lastAttemptAtMs + MIN_UPLOAD_INTERVAL_MS - nowMs;
            } else {
                throttleStore.recordUploadAttempt(session.getUserId(), nowMs);
            }
        }
        if (throttleDelayMs > 0L) {
            AppDebugLog.log("ONLINE-SYNC", "sync throttled userId=" + session.getUserId()
                    + " pending=" + pendingBefore
                    + " retryInMs=" + throttleDelayMs
                    + " reason=" + reason);
            scheduleDelayedSync(throttleDelayMs, "rate_limited");
            return;
        }

        int uploadedTotal = 0;
        // Batches are peeked and deleted only after a successful upload, so a failed batch stays
        // queued and is re-sent later; points enqueued during the loop are picked up by later
        // iterations.
        while (true) {
            List<MovementQueueStore.PendingPoint> batch = queueStore.peekPendingPoints(session.getUserId(), UPLOAD_BATCH_SIZE);
            if (batch.isEmpty()) {
                break;
            }
            try {
                OnlineAuthApiClient.uploadMovementBatch(session.getToken(), deviceId, batch);
            } catch (Exception ex) {
                // An auth failure clears the session and schedules no retry; any other failure
                // retries after the five-minute interval, by which time the recorded attempt has
                // aged out of the window.
                if (!handleSyncFailure("upload", reason, ex)) {
                    scheduleDelayedSync(MIN_UPLOAD_INTERVAL_MS, "retry_after_failure");
                }
                return;
            }
            queueStore.deletePendingPoints(batch);
            uploadedTotal += batch.size();
            // Example: 300 pending points go up as 128, 128 and 44, stopping after the short
            // batch; exactly 256 points end with an empty peek instead.
            if (batch.size() < UPLOAD_BATCH_SIZE) {
                break;
            }
        }

        if (uploadedTotal > 0) {
            AppDebugLog.log("ONLINE-SYNC", "uploaded points=" + uploadedTotal
                    + " pendingBefore=" + pendingBefore
                    + " pendingAfter=" + queueStore.countPendingPoints(session.getUserId())
                    + " reason=" + reason);
        }
    }

    /**
     * An expired session is deleted from the store rather than only ignored; a missing user id is
     * filled in from the server only when the caller allows it.
     */
    private AuthSessionStore.Session loadActiveSession(boolean allowHydrateUserId) {
        AuthSessionStore.Session session = sessionStore.load();
        if (session == null) {
            return null;
        }
        if (session.isExpired()) {
            sessionStore.clear();
            AppDebugLog.log("ONLINE-SYNC", "cleared expired session");
            return null;
        }
        if (session.getUserId() <= 0L && allowHydrateUserId) {
            return hydrateSessionUserId(session);
        }
        return session;
    }

    /**
     * Fetches the current user profile, saves it with the existing token and expiry, and prefers
     * the server's name and email when they are non-empty. It returns the reloaded session. An
     * empty token returns null without a call, and errors go through handleSyncFailure, so a 401
     * or 403 clears the session.
     */
    private AuthSessionStore.Session hydrateSessionUserId(AuthSessionStore.Session session) {
        if (session == null || session.getToken().isEmpty()) {
            return null;
        }
        try {
            OnlineAuthApiClient.UserProfile profile = OnlineAuthApiClient.fetchCurrentUser(session.getToken());
            if (profile.getUserId() <= 0L) {
                AppDebugLog.log("ONLINE-SYNC", "session hydration returned empty user id");
                return null;
            }
            sessionStore.save(
                    profile.getUserId(),
                    session.getToken(),
                    session.getExpiresAt(),
                    firstNonEmpty(profile.getName(), session.getName()),
                    firstNonEmpty(profile.getEmail(), session.getEmail())
            );
            AppDebugLog.log("ONLINE-SYNC", "hydrated session userId=" + profile.getUserId());
            return sessionStore.load();
        } catch (Exception ex) {
            handleSyncFailure("hydrate", "hydrate_user_id", ex);
            return null;
        }
    }

    /**
     * Returns true only when the session was cleared for a 401 or 403; callers use false to decide
     * to retry.
     */
    private boolean handleSyncFailure(String phase, String reason, Exception ex) {
        if (isAuthFailure(ex)) {
            sessionStore.clear();
            AppDebugLog.log("ONLINE-SYNC", "cleared invalid session phase=" + phase + " reason=" + reason);
            return true;
        }
        AppDebugLog.log("ONLINE-SYNC", phase + " failed reason=" + reason + " error=" + ex);
        return false;
    }

    /**
     * Keeps a single pending delayed sync, the earliest one. A new target at or after the pending
     * one is ignored; an earlier one cancels the pending task without interrupting it and replaces
     * it. Example: a pending task due in 3 minutes ignores a 5-minute request but is replaced by a
     * 1-minute request. Negative delays are clamped to 0.
     */
    private void scheduleDelayedSync(long delayMs, String reason) {
        long safeDelayMs = Math.max(0L, delayMs);
        long targetAtMs = System.currentTimeMillis() + safeDelayMs;
        synchronized (syncLock) {
            ScheduledFuture<?> existingFuture = delayedSyncFuture;
            if (existingFuture != null && !existingFuture.isDone()) {
                if (delayedSyncAtMs <= targetAtMs) {
                    return;
                }
                existingFuture.cancel(false);
            }
            delayedSyncAtMs = targetAtMs;
            try {
                delayedSyncFuture = scheduler.schedule(() -> {
                    // The fields are cleared before requestSync, so a throttled pass inside that
                    // sync can schedule a fresh delayed sync.
                    synchronized (syncLock) {
                        delayedSyncFuture = null;
                        delayedSyncAtMs = 0L;
                    }
                    requestSync(reason);
                }, safeDelayMs, TimeUnit.MILLISECONDS);
            } catch (RejectedExecutionException ex) {
                // Rejection occurs once the scheduler has been shut down; the fields are reset so
                // no stale due time blocks later scheduling.
                delayedSyncFuture = null;
                delayedSyncAtMs = 0L;
                AppDebugLog.log("ONLINE-SYNC", "delayed sync scheduling failed reason=" + reason + " error=" + ex);
                return;
            }
        }
        AppDebugLog.log("ONLINE-SYNC", "scheduled delayed sync inMs=" + safeDelayMs + " reason=" + reason);
    }

    private void registerNetworkCallback() {
        if (networkCallbackRegistered || connectivityManager == null) {
            return;
        }
        try {
            connectivityManager.registerDefaultNetworkCallback(networkCallback);
            // The flag is set only after success, so a failed registration is retried on the next
            // onResume.
            networkCallbackRegistered = true;
        } catch (Exception ex) {
            AppDebugLog.log("ONLINE-SYNC", "network callback registration failed error=" + ex);
        }
    }

    private void unregisterNetworkCallback() {
        if (!networkCallbackRegistered || connectivityManager == null) {
            return;
        }
        try {
            connectivityManager.unregisterNetworkCallback(networkCallback);
        } catch (Exception ignored) {
        }
        // The flag is reset even if unregistering throws, keeping later register calls possible.
        networkCallbackRegistered = false;
    }

    /**
     * Requires an active network that reports internet capability; whether the network is
     * validated is not checked.
     */
    private boolean isNetworkAvailable() {
        if (connectivityManager == null) {
            return false;
        }
        Network network = connectivityManager.getActiveNetwork();
        if (network == null) {
            return false;
        }
        NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    /**
     * Only HTTP 401 and 403 from the API client count; every other exception, including I/O
     * errors, is treated as transient.
     */
    private static boolean isAuthFailure(Exception ex) {
        if (!(ex instanceof OnlineAuthApiClient.ApiException)) {
            return false;
        }
        int statusCode = ((OnlineAuthApiClient.ApiException) ex).getStatusCode();
        return statusCode == 401 || statusCode == 403;
    }

    /**
     * Degrees are scaled by 10^7 and rounded; ±180 becomes ±1,800,000,000, which still fits in an
     * int.
     */
    private static int encodeE7(double degrees) {
        return (int) Math.round(degrees * 1e7d);
    }

    /**
     * Never returns null: the result is the value, else the fallback, else an empty string.
     */
    private static String firstNonEmpty(String value, String fallback) {
        if (value != null && !value.isEmpty()) {
            return value;
        }
        return fallback == null ? "" : fallback;
    }
}
