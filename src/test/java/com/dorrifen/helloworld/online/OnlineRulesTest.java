/*
 * Robolectric tests for the online features, run against the local test server: the per-user
 * movement queue, upload throttling, losing the session when a token is rejected, importing
 * history, collecting coins, refreshing the coin list, session expiry, and HTTP refusals. signIn
 * runs the same code-exchange flow the app uses, then stores the session and turns online mode on,
 * so that the coordinators see a signed-in user with id 1. Many checks wait on background work
 * with Thread.sleep or TestSupport.await, and they advance the throttle and dwell clocks by idling
 * the Robolectric main looper for set times.
 */
package com.dorrifen.helloworld.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import com.dorrifen.helloworld.TestSupport;
import com.dorrifen.helloworld.map.BaseMapOption;
import com.dorrifen.helloworld.map.GeoPoint;
import com.dorrifen.helloworld.map.MapScreenFactory;
import com.dorrifen.helloworld.map.TrailRevealDecider;
import com.dorrifen.helloworld.map.TrailPreferencesStore;

import java.lang.reflect.Field;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class OnlineRulesTest {
    private Context context;

    /**
     * Each test starts the server again in "ok" mode, so it begins without state from the others.
     */
    @Before
    public void startServer() throws Exception {
        TestSupport.startServer(12, "1.9.2", "ok");
        context = RuntimeEnvironment.getApplication();
    }

    /** Signs in through the client as the app does and stores the session with online mode on. */
    private OnlineAuthApiClient.ExchangeResult signIn() throws Exception {
        // A code verifier is created and its challenge is sent in the start URI; the callback's
        // auth_code can be exchanged only with that same verifier.
        String verifier = OnlineAuthApiClient.createCodeVerifier();
        Uri callback = TestSupport.followBrowser(
                OnlineAuthApiClient.buildGoogleStartUri(OnlineAuthApiClient.createCodeChallenge(verifier)));
        OnlineAuthApiClient.ExchangeResult result =
                OnlineAuthApiClient.exchangeAuthCode(callback.getQueryParameter("auth_code"), verifier);
        new AuthSessionStore(context).save(result.getUserId(), result.getToken(), result.getExpiresAt(),
                result.getName(), result.getEmail());
        new OnlineModePreferences(context).setEnabled(true);
        TestSupport.goOnline();
        return result;
    }

    @Test
    public void queueNumbersPointsPerUserSkipsRepeatsAndDeletesWhatWasSent() {
        MovementQueueStore queue = new MovementQueueStore(context);
        // An identical point for the same user, time and position is refused, as are user id 0 and
        // timestamp 0.
        assertTrue(queue.enqueuePoint(1, 10, 20, 1000));
        assertFalse(queue.enqueuePoint(1, 10, 20, 1000));
        assertTrue(queue.enqueuePoint(1, 11, 20, 2000));
        assertTrue(queue.enqueuePoint(2, 10, 20, 1000));
        assertFalse(queue.enqueuePoint(0, 12, 20, 3000));
        assertFalse(queue.enqueuePoint(1, 12, 20, 0));

        // Client point ids count from 1 for each user, so user 1's two points get ids 1 and 2 no
        // matter what user 2 queues.
        List<MovementQueueStore.PendingPoint> batch = queue.peekPendingPoints(1, 10);
        assertEquals(2, batch.size());
        assertEquals(1L, batch.get(0).getClientPointId());
        assertEquals(2L, batch.get(1).getClientPointId());
        // Deleting removes only the points in the batch, and numbering does not restart: user 1's
        // next point gets id 3.
        queue.deletePendingPoints(batch);
        assertEquals(0, queue.countPendingPoints(1));
        assertEquals(1, queue.countPendingPoints(2));
        assertTrue(queue.enqueuePoint(1, 13, 20, 4000));
        assertEquals(3L, queue.peekPendingPoints(1, 10).get(0).getClientPointId());
    }

    @Test
    public void uploadsAreThrottledToFiveMinutesAndARejectedTokenEndsTheSession() throws Exception {
        OnlineAuthApiClient.ExchangeResult session = signIn();
        OnlineMovementSyncCoordinator sync = new OnlineMovementSyncCoordinator(context);
        MovementQueueStore queue = new MovementQueueStore(context);
        // The first accepted point uploads at once and empties the queue; the second falls inside
        // the throttle window and stays queued.
        sync.handleAcceptedPoint(new GeoPoint(55.03, 82.92), 1000);
        TestSupport.await(() -> queue.countPendingPoints(1) == 0);
        sync.handleAcceptedPoint(new GeoPoint(55.031, 82.92), 2000);
        Thread.sleep(500);
        assertEquals(1, queue.countPendingPoints(1));
        assertEquals(1, OnlineAuthApiClient.fetchMovementPoints(session.getToken()).getPointCount());

        new AuthSessionStore(context).save(1, "revoked", "", "", "");
        // Advancing five minutes opens the window again, so the next upload is sent with the
        // revoked token.
        ShadowLooper.idleMainLooper(5, TimeUnit.MINUTES);
        sync.handleAcceptedPoint(new GeoPoint(55.032, 82.92), 3000);
        // The server rejects the token, the stored session is cleared, and both points stay
        // queued.
        TestSupport.await(() -> new AuthSessionStore(context).load() == null);
        assertEquals(2, queue.countPendingPoints(1));
    }

    @Test
    public void historyIsImportedOnlyWhenTheServerHoldsMoreAndNothingWaitsToUpload() throws Exception {
        OnlineAuthApiClient.ExchangeResult session = signIn();
        MovementQueueStore queue = new MovementQueueStore(context);
        // These two points are uploaded as another device under this session, so the server holds
        // two points for user 1.
        queue.enqueuePoint(99, 550_300_000, 829_200_000, 1000);
        queue.enqueuePoint(99, 550_310_000, 829_200_000, 2000);
        OnlineAuthApiClient.uploadMovementBatch(session.getToken(), "other-device", queue.peekPendingPoints(99, 10));
        TrailPreferencesStore trail = new TrailPreferencesStore(context);
        trail.save(Arrays.asList(new GeoPoint(1, 1), new GeoPoint(1, 2), new GeoPoint(1, 3)));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AtomicInteger imports = new AtomicInteger();
        OnlineMovementSyncCoordinator sync = new OnlineMovementSyncCoordinator(context);
        OnlineCloudProgressCoordinator cloud =
                new OnlineCloudProgressCoordinator(activity, trail, sync, imports::incrementAndGet);
        cloud.requestHistory();
        Thread.sleep(500);
        // The local trail already has three points, more than the server's two, so nothing is
        // imported.
        assertEquals(3, trail.countPoints());

        trail.clear();
        // A point still queued here must go first, and the throttle holds it back.
        queue.enqueuePoint(1, 1, 1, 1000);
        // An attempt recorded at Long.MAX_VALUE / 2 keeps the throttle closed, so the queued point
        // cannot go first and history is not imported.
        new MovementUploadThrottleStore(context).recordUploadAttempt(1, Long.MAX_VALUE / 2);
        cloud.requestHistory();
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertEquals(0, imports.get());

        queue.deletePendingPoints(queue.peekPendingPoints(1, 10));
        assertEquals(0, trail.countPoints());
        cloud.requestHistory();
        TestSupport.await(() -> imports.get() == 1);
        // The import now runs, and its last point is 550_310_000 and 829_200_000 divided by 1e7.
        assertEquals(new GeoPoint(55.031, 82.92), trail.loadLastPoint());
    }

    @Test
    public void coinIsCollectedAfterTwoMinutesWithinReachAndLeavingRestartsTheClock() throws Exception {
        OnlineAuthApiClient.ExchangeResult session = signIn();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        OnlineCoinCoordinator coins = new OnlineCoinCoordinator(activity,
                MapScreenFactory.create(activity, null, BaseMapOption.TRACESTRACK_TOPO));
        OnlineAuthApiClient.Coin coin = OnlineAuthApiClient.fetchNearbyCoins(session.getToken(), 550_300_000, 829_200_000)
                .getCoins().get(0);
        // The server sends coin positions as integers scaled by 1e7, so dividing gives degrees.
        GeoPoint at = new GeoPoint(coin.getLatitudeE7() / 1e7, coin.getLongitudeE7() / 1e7);
        // away is 0.0005 degrees of latitude north of the coin, out of reach.
        GeoPoint away = new GeoPoint(at.getLatitude() + 0.0005, at.getLongitude());

        coins.handleAcceptedPoint(at, 1);
        Thread.sleep(500);
        // The dwell clock runs as follows: 119 s at the coin, then leaving resets it; on return
        // another 119 s still falls one second short.
        ShadowLooper.idleMainLooper(119, TimeUnit.SECONDS);
        coins.handleAcceptedPoint(at, 1);
        coins.handleAcceptedPoint(away, 1);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        coins.handleAcceptedPoint(at, 1);
        ShadowLooper.idleMainLooper(119, TimeUnit.SECONDS);
        coins.handleAcceptedPoint(at, 1);
        Thread.sleep(500);
        assertEquals(0, collected(session));

        // The extra second completes 120 s in reach, and the next point collects the coin.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        coins.handleAcceptedPoint(at, 1);
        TestSupport.await(() -> collected(session) == 1);
        coins.onDestroy();
    }

    @Test
    public void coinListIsRefreshedAfter25SecondsOr250Metres() throws Exception {
        signIn();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        OnlineCoinCoordinator coins = new OnlineCoinCoordinator(activity,
                MapScreenFactory.create(activity, null, BaseMapOption.TRACESTRACK_TOPO));
        // lastRefreshAtMs is private, so reflection reads it to tell when the coin list was
        // fetched again.
        Field lastRefresh = OnlineCoinCoordinator.class.getDeclaredField("lastRefreshAtMs");
        lastRefresh.setAccessible(true);
        GeoPoint start = new GeoPoint(55.03, 82.92);

        coins.handleAcceptedPoint(start, 1);
        Thread.sleep(500);
        long first = lastRefresh.getLong(coins);
        ShadowLooper.idleMainLooper(24, TimeUnit.SECONDS);
        // After 24 s and 200 m the list is not refreshed; at 260 m the distance alone triggers a
        // refresh.
        coins.handleAcceptedPoint(TrailRevealDecider.offsetPoint(start, 200, 0), 1);
        Thread.sleep(500);
        assertEquals(first, lastRefresh.getLong(coins));
        coins.handleAcceptedPoint(TrailRevealDecider.offsetPoint(start, 260, 0), 1);
        Thread.sleep(500);
        long moved = lastRefresh.getLong(coins);
        assertTrue(moved > first);
        ShadowLooper.idleMainLooper(25, TimeUnit.SECONDS);
        // The point at 265 m is only 5 m from the last refresh, so this refresh comes from the 25
        // seconds that have passed.
        coins.handleAcceptedPoint(TrailRevealDecider.offsetPoint(start, 265, 0), 1);
        Thread.sleep(500);
        assertTrue(lastRefresh.getLong(coins) > moved);
        coins.onDestroy();
    }

    /**
     * The coordinates 0, 0 are passed only to read the collected count; checked exceptions are
     * wrapped so the method can be used inside await's lambda.
     */
    private static int collected(OnlineAuthApiClient.ExchangeResult session) {
        try {
            return OnlineAuthApiClient.fetchNearbyCoins(session.getToken(), 0, 0).getCollectedCount();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void sessionExpiryReadsTheIsoInstant() {
        AuthSessionStore store = new AuthSessionStore(context);
        // The expiry is parsed as an ISO-8601 instant; an empty expiry never counts as expired,
        // and an empty token makes load return null.
        store.save(1, "t", Instant.now().minusSeconds(1).toString(), "", "");
        assertTrue(store.load().isExpired());
        store.save(1, "t", Instant.now().plusSeconds(60).toString(), "", "");
        assertFalse(store.load().isExpired());
        store.save(1, "t", "", "", "");
        assertFalse(store.load().isExpired());
        store.save(1, "", "", "", "");
        assertNull(store.load());
    }

    @Test
    public void clientMapsServerRefusalsToStatusCodes() throws Exception {
        // An unknown token gives 401 and a made-up code gives 400, before any sign-in.
        assertStatus(401, () -> OnlineAuthApiClient.fetchCurrentUser("nobody"));
        assertStatus(400, () -> OnlineAuthApiClient.exchangeAuthCode("made-up", "verifier"));
        OnlineAuthApiClient.ExchangeResult session = signIn();
        assertEquals(1L, OnlineAuthApiClient.fetchCurrentUser(session.getToken()).getUserId());
        OnlineAuthApiClient.Coin coin = OnlineAuthApiClient.fetchNearbyCoins(session.getToken(), 550_300_000, 829_200_000)
                .getCoins().get(0);
        // A position 100_000 units of 1e-7 degrees off the coin is refused with 409, and so is a
        // second collection of a coin already collected.
        assertStatus(409, () -> OnlineAuthApiClient.collectCoin(session.getToken(), coin.getId(),
                coin.getLatitudeE7() + 100_000, coin.getLongitudeE7(), 1));
        OnlineAuthApiClient.CoinCollectResult collected = OnlineAuthApiClient.collectCoin(session.getToken(),
                coin.getId(), coin.getLatitudeE7(), coin.getLongitudeE7(), 1);
        assertTrue(collected.isCollected());
        assertEquals(1, collected.getCollectedCount());
        assertStatus(409, () -> OnlineAuthApiClient.collectCoin(session.getToken(), coin.getId(),
                coin.getLatitudeE7(), coin.getLongitudeE7(), 2));
    }

    /**
     * A variant of Runnable that may throw checked exceptions, so API calls can be passed to
     * assertStatus.
     */
    private interface Call {
        void run() throws Exception;
    }

    /**
     * Only ApiException is caught; any other exception propagates and fails the test.
     */
    private static void assertStatus(int status, Call call) throws Exception {
        try {
            call.run();
            fail("expected http " + status);
        } catch (OnlineAuthApiClient.ApiException e) {
            assertEquals(status, e.getStatusCode());
        }
    }
}
