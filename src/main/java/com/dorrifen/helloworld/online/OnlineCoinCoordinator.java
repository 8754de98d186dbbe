/*
 * Shows online coins near the user's latest accepted location on a map overlay, and collects a
 * coin once the user has stayed within 35 m of it for two minutes. Location updates and a
 * 15-second ticker both call evaluateNearbyCoins, which tracks how long the user has been near
 * each coin. They also call requestRefresh, which fetches nearby coins on a single background
 * executor once 25 seconds have passed or the user has moved 250 m. Coin, dwell and collection
 * state is shared between the caller's thread, the scheduler and the executor under one lock.
 * Overlay updates are posted to the UI thread.
 */
package com.dorrifen.helloworld.online;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dorrifen.helloworld.AppDebugLog;
import com.dorrifen.helloworld.map.GeoPoint;
import com.dorrifen.helloworld.map.MapScreen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class OnlineCoinCoordinator {
    /**
     * A coin counts as in range when distanceMeters returns this value or less.
     */
    private static final double COLLECT_RADIUS_METERS = 35.0;
    /**
     * A non-forced refresh also starts early when the user is at least this far from the point of
     * the last refresh, even inside the time window.
     */
    private static final double REFRESH_DISTANCE_METERS = 250.0;
    /**
     * A non-forced refresh is allowed once this much time has passed since the last one started,
     * wherever the user is.
     */
    private static final long MIN_REFRESH_INTERVAL_MS = TimeUnit.SECONDS.toMillis(25L);
    /**
     * How long the user must stay in range of one coin before a collect request is sent.
     */
    private static final long COLLECT_DWELL_MS = TimeUnit.MINUTES.toMillis(2L);
    /**
     * Fixed delay between ticks, so dwell time keeps advancing when no new location points arrive.
     */
    private static final long EVALUATE_INTERVAL_MS = TimeUnit.SECONDS.toMillis(15L);

    private final Activity activity;
    private final AuthSessionStore sessionStore;
    private final OnlineModePreferences preferences;
    private final ConnectivityManager connectivityManager;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    private final CoinOverlayView overlayView;
    /**
     * Guards every mutable field below, including the three collections and the map, because they
     * are read and written from the caller, scheduler and executor threads.
     */
    private final Object lock = new Object();
    /**
     * The last fetched coin list, minus coins collected here; collected and conflicting coins are
     * removed from it as results come in.
     */
    private final List<OnlineAuthApiClient.Coin> visibleCoins = new ArrayList<>();
    /**
     * Coins with a collect request queued or running, so later ticks do not submit the same coin
     * twice.
     */
    private final Set<Long> collectingCoinIds = new HashSet<>();
    /**
     * clearCoins does not empty this set, so coins collected here stay filtered out of every later
     * fetch for the life of this object.
     */
    private final Set<Long> locallyCollectedCoinIds = new HashSet<>();
    /**
     * Time at which the user entered range of each coin; an entry is dropped as soon as the user
     * leaves range or the coin disappears from visibleCoins.
     */
    private final Map<Long, Long> dwellStartByCoinId = new HashMap<>();

    private GeoPoint latestPoint;
    private GeoPoint lastRefreshPoint;
    private long lastRefreshAtMs;
    /**
     * True while a fetch is queued or running, which keeps fetches to one at a time.
     */
    private boolean refreshRunning;
    /**
     * Non-null exactly while the ticker is scheduled.
     */
    private ScheduledFuture<?> evaluationTask;
    private boolean destroyed;

    /**
     * Builds its own preference and session stores on the application context, and attaches the
     * overlay over the whole screen root so coins are drawn above the map.
     */
    public OnlineCoinCoordinator(Activity activity, MapScreen screen) {
        this.activity = activity;
        Context appContext = activity.getApplicationContext();
        this.preferences = new OnlineModePreferences(appContext);
        this.sessionStore = new AuthSessionStore(appContext);
        this.connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.overlayView = new CoinOverlayView(activity, screen);

        FrameLayout.LayoutParams overlayParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        screen.getRoot().addView(overlayView, overlayParams);
    }

    public void onResume() {
        // The ticker starts before the refresh; the refresh returns early if no location has been
        // accepted yet.
        startEvaluationTicker();
        requestRefresh("resume", false);
    }

    public void onPause() {
        // Only the ticker stops; a fetch or collect already on the executor runs to completion.
        stopEvaluationTicker();
    }

    /**
     * The destroyed flag is set under the lock first, so a tick or refresh that races with
     * shutdown sees it and returns before using the stopped executors.
     */
    public void onDestroy() {
        synchronized (lock) {
            destroyed = true;
        }
        stopEvaluationTicker();
        executor.shutdownNow();
        scheduler.shutdownNow();
        if (overlayView.getParent() instanceof ViewGroup) {
            ((ViewGroup) overlayView.getParent()).removeView(overlayView);
        }
    }

    public void onOnlineSessionChanged() {
        // When online mode is off or no unexpired session exists, coins are cleared at once;
        // otherwise a forced refresh skips the time and distance throttle, though it still does
        // nothing if a fetch is running or no point is known.
        if (!hasActiveOnlineSession()) {
            clearCoins();
            return;
        }
        requestRefresh("online_session_changed", true);
    }

    public void handleAcceptedPoint(GeoPoint point, long timestampMs) {
        if (point == null) {
            return;
        }
        synchronized (lock) {
            // A copy is kept so that later ticks and refreshes use this position even after the
            // caller reuses its object.
            latestPoint = point.copy();
        }
        // Evaluation runs on the caller's thread; any collect requests it produces are queued on
        // the executor.
        evaluateNearbyCoins(point, System.currentTimeMillis());
        requestRefresh("accepted_point", false);
    }

    private void startEvaluationTicker() {
        synchronized (lock) {
            // Repeated calls do nothing while a ticker exists; after onDestroy nothing is
            // scheduled.
            if (destroyed || evaluationTask != null) {
                return;
            }
            try {
                // With a fixed delay, the first tick comes 15 s after the start, and each
                // following tick 15 s after the previous one finishes.
                evaluationTask = scheduler.scheduleWithFixedDelay(
                        this::runEvaluationTick,
                        EVALUATE_INTERVAL_MS,
                        EVALUATE_INTERVAL_MS,
                        TimeUnit.MILLISECONDS
                );
            } catch (RejectedExecutionException ignored) {
                // The scheduler has been shut down; leaving the field null lets a later call try
                // again.
                evaluationTask = null;
            }
        }
    }

    private void stopEvaluationTicker() {
        synchronized (lock) {
            if (evaluationTask != null) {
                // cancel(false) lets a tick that is already running finish instead of interrupting
                // it.
                evaluationTask.cancel(false);
                evaluationTask = null;
            }
        }
    }

    private void runEvaluationTick() {
        GeoPoint point;
        synchronized (lock) {
            if (destroyed) {
                return;
            }
            // The point is copied under the lock because handleAcceptedPoint can replace it at any
            // time.
            point = latestPoint == null ? null : latestPoint.copy();
        }
        if (point == null) {
            return;
        }
        evaluateNearbyCoins(point, System.currentTimeMillis());
        requestRefresh("tick", false);
    }

    /**
     * The throttle check and the time and point stamps all happen under one lock, so two threads
     * cannot both start a fetch. Example: a fetch starts at t=0; a request at t=10 s from 100 m
     * away is skipped, and one at t=26 s starts. The stamps are set when the request is made, not
     * when the fetch ends, so a failed fetch still counts against the interval.
     */
    private void requestRefresh(String reason, boolean force) {
        GeoPoint point;
        synchronized (lock) {
            if (destroyed || refreshRunning) {
                return;
            }
            point = latestPoint == null ? null : latestPoint.copy();
            if (point == null) {
                return;
            }
            long now = System.currentTimeMillis();
            if (!force && !shouldRefresh(point, now)) {
                return;
            }
            refreshRunning = true;
            lastRefreshAtMs = now;
            lastRefreshPoint = point.copy();
        }

        try {
            executor.execute(() -> refreshCoins(point, reason));
        } catch (RejectedExecutionException ignored) {
            synchronized (lock) {
                refreshRunning = false;
            }
        }
    }

    /**
     * Runs on the executor. Disabled mode, no session or no network hides all coins. A successful
     * fetch replaces visibleCoins with the server list minus coins collected here. The finally
     * block always releases refreshRunning, even when the fetch throws.
     */
    private void refreshCoins(GeoPoint point, String reason) {
        try {
            AuthSessionStore.Session session = loadActiveSession();
            if (session == null || !preferences.isEnabled() || !isNetworkAvailable()) {
                clearCoins();
                return;
            }

            OnlineAuthApiClient.NearbyCoinsResult result = OnlineAuthApiClient.fetchNearbyCoins(
                    session.getToken(),
                    encodeE7(point.getLatitude()),
                    encodeE7(point.getLongitude())
            );
            // Coins collected here may still come back from the server, so they are removed before
            // they reach the list or the overlay.
            List<OnlineAuthApiClient.Coin> filtered = filterAlreadyCollected(result.getCoins());
            int collectedCount = result.getCollectedCount();
            synchronized (lock) {
                visibleCoins.clear();
                visibleCoins.addAll(filtered);
            }
            // The filtered list is a fresh local copy, so handing it to the UI thread does not
            // share visibleCoins.
            activity.runOnUiThread(() -> {
                overlayView.setCoins(filtered);
                overlayView.setCollectedCount(collectedCount);
            });
            AppDebugLog.log(
                    "ONLINE-COINS",
                    "loaded nearby coins=" + filtered.size() + " collected=" + collectedCount + " reason=" + reason
            );
            // Evaluating right away lets coins from the new list start or complete their dwell
            // without waiting for the next tick. Any collect it submits is queued behind this
            // fetch on the same executor.
            evaluateNearbyCoins(point, System.currentTimeMillis());
        } catch (Exception e) {
            // A 401 or 403 drops the stored session, so later evaluations and refreshes stop until
            // a new sign-in.
            if (isAuthFailure(e)) {
                sessionStore.clear();
                clearCoins();
            }
            AppDebugLog.log("ONLINE-COINS", "refresh failed reason=" + reason + " error=" + e);
        } finally {
            synchronized (lock) {
                refreshRunning = false;
            }
        }
    }

    /**
     * Checks every visible coin against the given point. Example: the user enters range at t=0,
     * which records a dwell start of 0; at t=120 s or later the coin becomes due, if it is not
     * already collected or in flight. Leaving range at t=60 s removes the entry, and the two
     * minutes restart on return.
     */
    private void evaluateNearbyCoins(GeoPoint point, long nowMs) {
        AuthSessionStore.Session session = loadActiveSession();
        if (session == null || !preferences.isEnabled() || !isNetworkAvailable()) {
            return;
        }

        List<OnlineAuthApiClient.Coin> dueCoins = new ArrayList<>();
        synchronized (lock) {
            Set<Long> activeCoinIds = new HashSet<>();
            for (OnlineAuthApiClient.Coin coin : visibleCoins) {
                long coinId = coin.getId();
                activeCoinIds.add(coinId);
                // Coin positions arrive as E7 integers and are decoded back to degrees before the
                // distance is computed.
                double distanceMeters = distanceMeters(
                        point.getLatitude(),
                        point.getLongitude(),
                        decodeE7(coin.getLatitudeE7()),
                        decodeE7(coin.getLongitudeE7())
                );
                if (distanceMeters <= COLLECT_RADIUS_METERS) {
                    Long dwellStartMs = dwellStartByCoinId.get(coinId);
                    if (dwellStartMs == null) {
                        dwellStartMs = nowMs;
                        dwellStartByCoinId.put(coinId, dwellStartMs);
                    }
                    if (nowMs - dwellStartMs >= COLLECT_DWELL_MS
                            && !collectingCoinIds.contains(coinId)
                            && !locallyCollectedCoinIds.contains(coinId)) {
                        // The coin is marked as in flight inside the lock, so a concurrent
                        // evaluation cannot pick it up as well.
                        collectingCoinIds.add(coinId);
                        dueCoins.add(coin);
                    }
                } else {
                    dwellStartByCoinId.remove(coinId);
                }
            }
            // Dwell entries for coins no longer in visibleCoins are dropped, so stale entries
            // cannot give a returning coin an early collect.
            dwellStartByCoinId.keySet().retainAll(activeCoinIds);
        }

        // Collect requests are submitted after the lock is released.
        for (OnlineAuthApiClient.Coin coin : dueCoins) {
            submitCollect(session, coin, point, nowMs);
        }
    }

    /**
     * Queues one collect request on the executor, using the session, point and time at which the
     * coin became due.
     */
    private void submitCollect(
            AuthSessionStore.Session session,
            OnlineAuthApiClient.Coin coin,
            GeoPoint point,
            long collectedAtMs
    ) {
        try {
            executor.execute(() -> {
                try {
                    OnlineAuthApiClient.CoinCollectResult result = OnlineAuthApiClient.collectCoin(
                            session.getToken(),
                            coin.getId(),
                            encodeE7(point.getLatitude()),
                            encodeE7(point.getLongitude()),
                            collectedAtMs > 0L ? collectedAtMs : System.currentTimeMillis()
                    );
                    // The coin id from the server's reply, not the submitted coin's id, is what
                    // gets marked as collected.
                    markCoinCollected(result.getCoinId(), result.getCollectedCount());
                    AppDebugLog.log(
                            "ONLINE-COINS",
                            "collected coinId=" + result.getCoinId() + " isNew=" + result.isCollected()
                                    + " total=" + result.getCollectedCount()
                    );
                } catch (Exception e) {
                    List<OnlineAuthApiClient.Coin> nextCoins;
                    synchronized (lock) {
                        // Clearing the in-flight mark lets a later tick retry the coin after a
                        // failure.
                        collectingCoinIds.remove(coin.getId());
                        // On a 409 the coin is taken off the list, with its dwell entry, instead
                        // of being retried; it is not added to locallyCollectedCoinIds, so a later
                        // fetch can show it again.
                        if (isConflict(e)) {
                            dwellStartByCoinId.remove(coin.getId());
                            removeCoinById(visibleCoins, coin.getId());
                            // A copy is taken inside the lock because visibleCoins keeps changing
                            // on other threads after the UI update is posted.
                            nextCoins = new ArrayList<>(visibleCoins);
                        } else {
                            nextCoins = null;
                        }
                    }
                    if (nextCoins != null) {
                        activity.runOnUiThread(() -> overlayView.setCoins(nextCoins));
                    }
                    if (isAuthFailure(e)) {
                        sessionStore.clear();
                        clearCoins();
                    }
                    AppDebugLog.log("ONLINE-COINS", "collect failed coinId=" + coin.getId() + " error=" + e);
                }
            });
        } catch (RejectedExecutionException ignored) {
            synchronized (lock) {
                collectingCoinIds.remove(coin.getId());
            }
        }
    }

    /**
     * Records the coin as collected here, so every later fetch hides it, and clears its in-flight
     * and dwell state. It then sends the shortened list and the server's count to the overlay.
     */
    private void markCoinCollected(long coinId, int collectedCount) {
        List<OnlineAuthApiClient.Coin> nextCoins;
        synchronized (lock) {
            locallyCollectedCoinIds.add(coinId);
            collectingCoinIds.remove(coinId);
            dwellStartByCoinId.remove(coinId);
            removeCoinById(visibleCoins, coinId);
            nextCoins = new ArrayList<>(visibleCoins);
        }
        activity.runOnUiThread(() -> {
            overlayView.setCoins(nextCoins);
            overlayView.setCollectedCount(collectedCount);
        });
    }

    /**
     * Copies under the lock the coins whose ids are not in locallyCollectedCoinIds; the returned
     * list belongs only to the caller.
     */
    private List<OnlineAuthApiClient.Coin> filterAlreadyCollected(List<OnlineAuthApiClient.Coin> coins) {
        List<OnlineAuthApiClient.Coin> filtered = new ArrayList<>();
        synchronized (lock) {
            for (OnlineAuthApiClient.Coin coin : coins) {
                if (!locallyCollectedCoinIds.contains(coin.getId())) {
                    filtered.add(coin);
                }
            }
        }
        return filtered;
    }

    /**
     * Called only under the lock from requestRefresh. It returns true when no refresh has been
     * stamped yet, when 25 s have passed, or when the user is at least 250 m from the last refresh
     * point.
     */
    private boolean shouldRefresh(GeoPoint point, long nowMs) {
        if (lastRefreshPoint == null || lastRefreshAtMs <= 0L) {
            return true;
        }
        if (nowMs - lastRefreshAtMs >= MIN_REFRESH_INTERVAL_MS) {
            return true;
        }
        return distanceMeters(
                point.getLatitude(),
                point.getLongitude(),
                lastRefreshPoint.getLatitude(),
                lastRefreshPoint.getLongitude()
        ) >= REFRESH_DISTANCE_METERS;
    }

    /**
     * Hides all coins and resets in-flight and dwell state, and passes -1 as the collected count
     * to the overlay. The locally collected ids, the refresh stamps and refreshRunning are left as
     * they are.
     */
    private void clearCoins() {
        synchronized (lock) {
            visibleCoins.clear();
            collectingCoinIds.clear();
            dwellStartByCoinId.clear();
        }
        activity.runOnUiThread(() -> {
            overlayView.setCoins(new ArrayList<>());
            overlayView.setCollectedCount(-1);
        });
    }

    private boolean hasActiveOnlineSession() {
        // Loading the session can also delete an expired one from the store.
        return preferences.isEnabled() && loadActiveSession() != null;
    }

    /**
     * Returns null when no session is stored or the stored one has expired. An expired session is
     * also cleared from the store, so every later caller sees it as signed out.
     */
    private AuthSessionStore.Session loadActiveSession() {
        AuthSessionStore.Session session = sessionStore.load();
        if (session == null) {
            return null;
        }
        if (session.isExpired()) {
            sessionStore.clear();
            return null;
        }
        return session;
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
        // Only checks that the active network has the internet capability; a network that has it
        // but cannot reach the server still counts as available.
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    private static void removeCoinById(List<OnlineAuthApiClient.Coin> coins, long coinId) {
        // Walking backwards keeps the remaining indexes valid after a removal, and it removes
        // every entry with the id, not only the first.
        for (int i = coins.size() - 1; i >= 0; i--) {
            if (coins.get(i).getId() == coinId) {
                coins.remove(i);
            }
        }
    }

    private static boolean isAuthFailure(Exception e) {
        if (!(e instanceof OnlineAuthApiClient.ApiException)) {
            return false;
        }
        int statusCode = ((OnlineAuthApiClient.ApiException) e).getStatusCode();
        // 401 and 403 both count as a lost or rejected session.
        return statusCode == 401 || statusCode == 403;
    }

    private static boolean isConflict(Exception e) {
        return e instanceof OnlineAuthApiClient.ApiException
                && ((OnlineAuthApiClient.ApiException) e).getStatusCode() == 409;
    }

    private static int encodeE7(double value) {
        // Degrees are scaled by 10^7 and rounded. Example: 12.3456789 becomes 123456789. An int
        // holds up to about ±214.7 degrees, which covers latitude and longitude.
        return (int) Math.round(value * 10_000_000d);
    }

    private static double decodeE7(int value) {
        return value / 10_000_000d;
    }

    /**
     * Great-circle distance by the haversine formula, with a mean Earth radius of 6,371,008.8 m.
     * Example: points 0.001 degrees of latitude apart give 0.001 × π/180 × 6,371,008.8 ≈ 111 m.
     */
    private static double distanceMeters(double startLatitude, double startLongitude, double endLatitude, double endLongitude) {
        double earthRadius = 6_371_008.8d;
        double latitudeDelta = Math.toRadians(endLatitude - startLatitude);
        double longitudeDelta = Math.toRadians(endLongitude - startLongitude);
        double startLatitudeRadians = Math.toRadians(startLatitude);
        double endLatitudeRadians = Math.toRadians(endLatitude);
        double a = Math.sin(latitudeDelta / 2d) * Math.sin(latitudeDelta / 2d)
                + Math.cos(startLatitudeRadians) * Math.cos(endLatitudeRadians)
                * Math.sin(longitudeDelta / 2d) * Math.sin(longitudeDelta / 2d);
        double c = 2d * Math.atan2(Math.sqrt(a), Math.sqrt(1d - a));
        return earthRadius * c;
    }
}
