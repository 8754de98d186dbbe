/*
 * Uploads a whole progress snapshot, built by the caller's SnapshotProvider, on one background
 * thread when online mode is on and the session has a user id. requestSync merges triggers from
 * lifecycle calls, trail changes, online-state changes and connectivity callbacks, so only one
 * runSyncLoop runs at a time. performSync skips a snapshot whose fingerprint matches the last
 * successful upload, skips snapshots whose leading point count is not positive, and drops
 * trail_changed triggers within 15 seconds of the last upload. Failures are only logged, or they
 * clear the session on 401 or 403; nothing is scheduled for retry, so the next trigger decides.
 * After onDestroy the executor is shut down and new requests are dropped.
 */
package com.dorrifen.helloworld.online;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.SystemClock;

import com.dorrifen.helloworld.AppDebugLog;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.zip.CRC32;

public final class OnlineProgressSnapshotSyncCoordinator {
    /**
     * Called on the executor thread. Any exception skips that pass, and the result's first four
     * bytes are read as the point count.
     */
    public interface SnapshotProvider {
        byte[] createSnapshot() throws IOException;
    }

    /**
     * Applies only to the trail_changed reason; any other reason uploads immediately if the
     * snapshot changed.
     */
    private static final long MIN_TRAIL_CHANGED_UPLOAD_INTERVAL_MS = 15L * 1000L;

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final OnlineModePreferences preferences;
    private final AuthSessionStore sessionStore;
    private final SnapshotProvider snapshotProvider;
    private final ConnectivityManager connectivityManager;
    private final Object syncLock = new Object();

    private boolean networkCallbackRegistered;
    private boolean syncRequested;
    private boolean syncRunning;
    /**
     * Starts at 0 and is set only after a successful upload, so failed or skipped uploads are
     * retried on the next trigger; read and written only inside performSync on the executor
     * thread.
     */
    private long lastUploadedFingerprint;
    /**
     * -1 means no upload yet, which disables the trail throttle. elapsedRealtime is monotonic, so
     * wall-clock changes do not affect the interval.
     */
    private long lastUploadElapsedRealtimeMs = -1L;
    private String latestReason = "initial";

    private final ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
            requestSync("network_available");
        }

        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
            if (networkCapabilities != null
                    && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                requestSync("network_capabilities_changed");
            }
        }
    };

    public OnlineProgressSnapshotSyncCoordinator(Context context, SnapshotProvider snapshotProvider) {
        Context appContext = context.getApplicationContext();
        this.preferences = new OnlineModePreferences(appContext);
        this.sessionStore = new AuthSessionStore(appContext);
        this.snapshotProvider = snapshotProvider;
        this.connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public void onResume() {
        registerNetworkCallback();
        requestSync("resume");
    }

    public void onPause() {
        unregisterNetworkCallback();
    }

    public void onDestroy() {
        onPause();
        executor.shutdownNow();
    }

    public void onOnlineStateChanged() {
        requestSync("online_state_changed");
    }

    public void onTrailChanged() {
        requestSync("trail_changed");
    }

    /**
     * Records the latest reason under the lock and starts a loop only if none is running. A
     * running loop picks up the flag after its pass. Executor rejection, after onDestroy, resets
     * both flags and drops the request.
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
        } catch (RejectedExecutionException ex) {
            synchronized (syncLock) {
                syncRunning = false;
                syncRequested = false;
            }
        }
    }

    /**
     * Clears the request flag before each pass and exits only if nothing new arrived, with the
     * check and the clear of syncRunning under one lock, so no request is lost.
     */
    private void runSyncLoop() {
        while (true) {
            String reason;
            synchronized (syncLock) {
                reason = latestReason;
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

    /**
     * Checks run before the snapshot is built, so a throttled or offline pass costs no encoding. A
     * throttled trail change is not retried on its own and waits for a later trigger.
     */
    private void performSync(String reason) {
        AuthSessionStore.Session session = loadActiveSession(true);
        if (session == null || !preferences.isEnabled() || session.getUserId() <= 0L) {
            return;
        }
        if (!isNetworkAvailable()) {
            return;
        }
        if (shouldThrottleTrailChanged(reason)) {
            return;
        }

        byte[] snapshotBytes;
        try {
            snapshotBytes = snapshotProvider.createSnapshot();
        } catch (Exception ex) {
            AppDebugLog.log("ONLINE-SNAPSHOT", "snapshot encode failed reason=" + reason + " error=" + ex);
            return;
        }

        // An empty snapshot leaves the fingerprint unchanged, so the first non-empty snapshot
        // afterwards is always compared against the last real upload.
        int pointCount = readPointCount(snapshotBytes);
        if (pointCount <= 0) {
            AppDebugLog.log("ONLINE-SNAPSHOT", "upload skipped empty snapshot reason=" + reason);
            return;
        }

        long fingerprint = fingerprint(snapshotBytes);
        // Example: if the trail is unchanged since the last upload, the bytes and fingerprint are
        // identical, so no request is sent and the throttle clock is not reset.
        if (fingerprint == lastUploadedFingerprint) {
            return;
        }

        try {
            OnlineAuthApiClient.uploadProgressSnapshot(session.getToken(), snapshotBytes);
            lastUploadedFingerprint = fingerprint;
            lastUploadElapsedRealtimeMs = SystemClock.elapsedRealtime();
            AppDebugLog.log("ONLINE-SNAPSHOT", "uploaded snapshot userId=" + session.getUserId()
                    + " points=" + pointCount
                    + " bytes=" + snapshotBytes.length
                    + " reason=" + reason);
        } catch (Exception ex) {
            // A 401 or 403 clears the stored session, so later passes stop at the session check
            // until a new session is saved.
            if (isAuthFailure(ex)) {
                sessionStore.clear();
                AppDebugLog.log("ONLINE-SNAPSHOT", "cleared invalid session reason=" + reason);
                return;
            }
            AppDebugLog.log("ONLINE-SNAPSHOT", "upload failed reason=" + reason + " error=" + ex);
        }
    }

    private AuthSessionStore.Session loadActiveSession(boolean allowHydrateUserId) {
        AuthSessionStore.Session session = sessionStore.load();
        if (session == null) {
            return null;
        }
        if (session.isExpired()) {
            sessionStore.clear();
            AppDebugLog.log("ONLINE-SNAPSHOT", "cleared expired session");
            return null;
        }
        if (session.getUserId() <= 0L && allowHydrateUserId) {
            return hydrateSessionUserId(session);
        }
        return session;
    }

    /**
     * Same hydration as the movement coordinator's: server name and email win when non-empty, and
     * the session is reloaded. Failures are not logged here; only a 401 or 403 clears the session.
     */
    private AuthSessionStore.Session hydrateSessionUserId(AuthSessionStore.Session session) {
        if (session == null || session.getToken().isEmpty()) {
            return null;
        }
        try {
            OnlineAuthApiClient.UserProfile profile = OnlineAuthApiClient.fetchCurrentUser(session.getToken());
            if (profile.getUserId() <= 0L) {
                return null;
            }
            sessionStore.save(
                    profile.getUserId(),
                    session.getToken(),
                    session.getExpiresAt(),
                    firstNonEmpty(profile.getName(), session.getName()),
                    firstNonEmpty(profile.getEmail(), session.getEmail())
            );
            return sessionStore.load();
        } catch (Exception ex) {
            if (isAuthFailure(ex)) {
                sessionStore.clear();
            }
            return null;
        }
    }

    /**
     * Example: last upload at elapsed 100,000 ms and a trail_changed at 110,000 gives a gap of
     * 10,000 < 15,000, so it is skipped; at 116,000 it proceeds.
     */
    private boolean shouldThrottleTrailChanged(String reason) {
        return "trail_changed".equals(reason)
                && lastUploadElapsedRealtimeMs >= 0L
                && SystemClock.elapsedRealtime() - lastUploadElapsedRealtimeMs < MIN_TRAIL_CHANGED_UPLOAD_INTERVAL_MS;
    }

    private void registerNetworkCallback() {
        if (networkCallbackRegistered || connectivityManager == null) {
            return;
        }
        try {
            connectivityManager.registerDefaultNetworkCallback(networkCallback);
            networkCallbackRegistered = true;
        } catch (Exception ex) {
            AppDebugLog.log("ONLINE-SNAPSHOT", "network callback registration failed error=" + ex);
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
        networkCallbackRegistered = false;
    }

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

    // The snapshot begins with a big-endian int holding its point count.
    private static int readPointCount(byte[] bytes) {
        // Fewer than four bytes counts as empty, and a negative count is clamped to 0, so both
        // cases skip the upload.
        if (bytes == null || bytes.length < 4) {
            return 0;
        }
        return Math.max(0, ByteBuffer.wrap(bytes, 0, 4).getInt());
    }

    // CRC32 in the high 32 bits, mixed with the byte length.
    private static long fingerprint(byte[] value) {
        CRC32 crc32 = new CRC32();
        crc32.update(value);
        return (crc32.getValue() << 32) ^ value.length;
    }

    /**
     * Only HTTP 401 and 403 from the API client count as auth failures; anything else is just
     * logged by performSync.
     */
    private static boolean isAuthFailure(Exception ex) {
        if (!(ex instanceof OnlineAuthApiClient.ApiException)) {
            return false;
        }
        int statusCode = ((OnlineAuthApiClient.ApiException) ex).getStatusCode();
        return statusCode == 401 || statusCode == 403;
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
