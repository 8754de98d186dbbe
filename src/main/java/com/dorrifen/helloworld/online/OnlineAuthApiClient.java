/*
 * Talks to the game server through blocking HttpURLConnection calls. Sign-in is PKCE:
 * createCodeVerifier makes a random secret, createCodeChallenge hashes it for the start URI from
 * buildGoogleStartUri, and exchangeAuthCode later sends the same verifier with the returned code
 * to get a token. That token is passed to every later call and sent as a Bearer header. JSON calls
 * go through request, which encodes the body and parses the reply. Both request and the snapshot
 * upload end in send, which opens a new connection per call and turns a non-2xx status into
 * ApiException.
 */
package com.dorrifen.helloworld.online;

import android.net.Uri;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static blocking calls to the game server: PKCE sign-in, profile, movement upload and history,
 * progress snapshots and coins. A non-2xx answer surfaces as ApiException with its status; an
 * unreadable body as IOException. The server address is the system property dorrifen.server.url.
 */
public final class OnlineAuthApiClient {
    /**
     * Read once when the class loads, so setting the property later has no effect. Every path
     * starts with a slash and is appended as is.
     */
    private static final String SERVER_URL = System.getProperty("dorrifen.server.url", "https://api.dorrifen.example");
    /**
     * Sent as redirect_uri in the start URI.
     */
    private static final String REDIRECT_URI = "dorrifen://auth/callback";
    /**
     * URL-safe alphabet, no '=' padding and no line breaks, the form PKCE values take.
     */
    private static final int FLAGS = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;

    private OnlineAuthApiClient() {
    }

    /**
     * 32 random bytes encode to 43 characters with these flags (256 bits / 6 bits per character,
     * rounded up). The caller must keep this exact string until exchangeAuthCode, which sends it
     * back.
     */
    public static String createCodeVerifier() {
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        return Base64.encodeToString(bytes, FLAGS);
    }

    /**
     * The S256 challenge: base64url of the verifier's SHA-256, without padding.
     */
    public static String createCodeChallenge(String codeVerifier) throws NoSuchAlgorithmException {
        // The verifier is hashed as ASCII. SHA-256 always gives 32 bytes, so the challenge is also
        // 43 characters.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(codeVerifier.getBytes(StandardCharsets.US_ASCII));
        return Base64.encodeToString(digest, FLAGS);
    }

    public static Uri buildGoogleStartUri(String codeChallenge) {
        // appendQueryParameter percent-encodes each value, so the colon and slashes of the
        // redirect URI travel as one parameter.
        return Uri.parse(SERVER_URL + "/auth/google/start").buildUpon()
                .appendQueryParameter("code_challenge", codeChallenge)
                .appendQueryParameter("code_challenge_method", "S256")
                .appendQueryParameter("redirect_uri", REDIRECT_URI)
                .build();
    }

    public static ExchangeResult exchangeAuthCode(String authCode, String codeVerifier) throws IOException {
        // No token is sent, because this call is what obtains one.
        JSONObject json = request("POST", "/auth/exchange", null,
                object("auth_code", authCode, "code_verifier", codeVerifier));
        // Missing fields become empty strings or 0 instead of errors. A reply without a token
        // therefore yields an empty token, which the caller has to check.
        return new ExchangeResult(json.optString("token", ""), json.optLong("user_id", 0L),
                json.optString("expires_at", ""), json.optString("name", ""), json.optString("email", ""));
    }

    public static UserProfile fetchCurrentUser(String token) throws IOException {
        JSONObject json = request("GET", "/me", token, null);
        // With the same defaults, an empty reply body gives user id 0 and an empty name and email.
        return new UserProfile(json.optLong("user_id", 0L), json.optString("name", ""), json.optString("email", ""));
    }

    public static void uploadMovementBatch(String token, String deviceId,
                                           List<MovementQueueStore.PendingPoint> points) throws IOException {
        // Encoding errors from JSONObject.put are rewrapped, so callers handle only IOException.
        try {
            JSONArray array = new JSONArray();
            for (MovementQueueStore.PendingPoint point : points) {
                array.put(new JSONObject()
                        .put("client_point_id", point.getClientPointId())
                        .put("lat_e7", point.getLatitudeE7())
                        .put("lon_e7", point.getLongitudeE7())
                        .put("recorded_at_ms", point.getRecordedAtMs()));
            }
            // The reply is still parsed, so a non-JSON body fails the call, but its content is not
            // used.
            request("POST", "/movement/batch", token, new JSONObject().put("device_id", deviceId).put("points", array));
        } catch (JSONException e) {
            throw new IOException("movement batch encode failed", e);
        }
    }

    public static MovementPointsResult fetchMovementPoints(String token) throws IOException {
        JSONObject json = request("GET", "/movement/points", token, null);
        JSONArray array = json.optJSONArray("points");
        List<MovementPoint> points = new ArrayList<>();
        // A missing points array gives an empty list instead of an error.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject point = array.optJSONObject(i);
            points.add(new MovementPoint(point.optInt("lat_e7"), point.optInt("lon_e7")));
        }
        // point_count falls back to the number of points received: a reply with three points and
        // no count reports 3.
        return new MovementPointsResult(json.optInt("point_count", points.size()), points);
    }

    public static void uploadProgressSnapshot(String token, byte[] snapshotBytes) throws IOException {
        // Raw bytes go straight to send with an octet-stream type; the reply body is read and then
        // dropped.
        send("PUT", "/progress/snapshot", token, "application/octet-stream", snapshotBytes);
    }

    public static NearbyCoinsResult fetchNearbyCoins(String token, int latitudeE7, int longitudeE7) throws IOException {
        // Integer coordinates are written into the query string directly and need no escaping.
        JSONObject json = request("GET", "/coins/nearby?lat_e7=" + latitudeE7 + "&lon_e7=" + longitudeE7, token, null);
        JSONArray array = json.optJSONArray("coins");
        List<Coin> coins = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject coin = array.optJSONObject(i);
            coins.add(new Coin(coin.optLong("id"), coin.optInt("lat_e7"), coin.optInt("lon_e7")));
        }
        return new NearbyCoinsResult(coins, json.optInt("collected_count", 0));
    }

    public static CoinCollectResult collectCoin(String token, long coinId, int latitudeE7, int longitudeE7,
                                                long collectedAtMs) throws IOException {
        JSONObject json = request("POST", "/coins/" + coinId + "/collect", token,
                object("lat_e7", latitudeE7, "lon_e7", longitudeE7, "collected_at_ms", collectedAtMs));
        // coin_id falls back to the requested id, and collected is false when the field is absent.
        return new CoinCollectResult(json.optLong("coin_id", coinId), json.optBoolean("collected", false),
                json.optInt("collected_count", 0));
    }

    /**
     * Arguments alternate key then value, and every key must be a String: object("a", 1, "b", 2)
     * gives {"a":1,"b":2}.
     */
    private static JSONObject object(Object... keysAndValues) throws IOException {
        try {
            JSONObject json = new JSONObject();
            for (int i = 0; i < keysAndValues.length; i += 2) {
                json.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
            return json;
        } catch (JSONException e) {
            throw new IOException("request encode failed", e);
        }
    }

    private static JSONObject request(String method, String path, String token, JSONObject body) throws IOException {
        // A null body means no request body and no Content-Type header.
        byte[] bytes = body == null ? null : body.toString().getBytes(StandardCharsets.UTF_8);
        String response = new String(send(method, path, token, "application/json", bytes), StandardCharsets.UTF_8);
        try {
            // An empty or whitespace-only reply becomes an empty object, so the callers' opt
            // defaults apply instead of a parse failure.
            return response.trim().isEmpty() ? new JSONObject() : new JSONObject(response);
        } catch (JSONException e) {
            throw new IOException(method + " " + path + " parse failed", e);
        }
    }

    private static byte[] send(String method, String path, String token, String contentType, byte[] body)
            throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(SERVER_URL + path).openConnection();
        // 15 s to connect and 15 s per read. A stalled server ends in a SocketTimeoutException,
        // which is an IOException.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        connection.setRequestMethod(method);
        connection.setRequestProperty("Accept", "application/json");
        // Of the calls here, only the token exchange passes null and so sends no Authorization
        // header.
        if (token != null) {
            connection.setRequestProperty("Authorization", "Bearer " + token);
        }
        try {
            // Output is enabled only when there is a body, and every GET here passes none.
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType);
                try (OutputStream outputStream = connection.getOutputStream()) {
                    outputStream.write(body);
                }
            }
            // getResponseCode sends the request and waits for the status line.
            int status = connection.getResponseCode();
            // The status is checked before reading, so an error status never reaches
            // getInputStream, and the caller gets the code through ApiException.
            if (status < 200 || status >= 300) {
                throw new ApiException(status, method + " " + path + " http " + status);
            }
            try (InputStream inputStream = new BufferedInputStream(connection.getInputStream())) {
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                // Copies the whole reply in 8 KB chunks until end of stream and holds the full
                // body in memory.
                byte[] buffer = new byte[8 * 1024];
                int read;
                while ((read = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, read);
                }
                return outputStream.toByteArray();
            }
        } finally {
            // Runs on success and on every exception, so the connection is released on each path.
            connection.disconnect();
        }
    }

    /**
     * Because it is an IOException, catch blocks for network failures also catch it. getStatusCode
     * tells an HTTP error apart from a failed connection.
     */
    public static final class ApiException extends IOException {
        private final int statusCode;

        public ApiException(int statusCode, String message) {
            super(message);
            this.statusCode = statusCode;
        }

        public int getStatusCode() {
            return statusCode;
        }
    }

    /**
     * Token and sign-in details from exchangeAuthCode. A field holds an empty string or 0 when the
     * server left it out.
     */
    public static final class ExchangeResult {
        private final String token;
        private final long userId;
        private final String expiresAt;
        private final String name;
        private final String email;

        ExchangeResult(String token, long userId, String expiresAt, String name, String email) {
            this.token = token;
            this.userId = userId;
            this.expiresAt = expiresAt;
            this.name = name;
            this.email = email;
        }

        public String getToken() {
            return token;
        }

        public long getUserId() {
            return userId;
        }

        public String getExpiresAt() {
            return expiresAt;
        }

        public String getName() {
            return name;
        }

        public String getEmail() {
            return email;
        }
    }

    public static final class UserProfile {
        private final long userId;
        private final String name;
        private final String email;

        UserProfile(long userId, String name, String email) {
            this.userId = userId;
            this.name = name;
            this.email = email;
        }

        public long getUserId() {
            return userId;
        }

        public String getName() {
            return name;
        }

        public String getEmail() {
            return email;
        }
    }

    /**
     * Latitude and longitude as received in lat_e7 and lon_e7; a missing field reads as 0.
     */
    public static final class MovementPoint {
        private final int latitudeE7;
        private final int longitudeE7;

        MovementPoint(int latitudeE7, int longitudeE7) {
            this.latitudeE7 = latitudeE7;
            this.longitudeE7 = longitudeE7;
        }

        public int getLatitudeE7() {
            return latitudeE7;
        }

        public int getLongitudeE7() {
            return longitudeE7;
        }
    }

    public static final class MovementPointsResult {
        private final int pointCount;
        private final List<MovementPoint> points;

        MovementPointsResult(int pointCount, List<MovementPoint> points) {
            this.pointCount = pointCount;
            // Wrapped read-only. The list passed in is built fresh by fetchMovementPoints and not
            // kept anywhere else.
            this.points = Collections.unmodifiableList(points);
        }

        public int getPointCount() {
            return pointCount;
        }

        public List<MovementPoint> getPoints() {
            return points;
        }
    }

    public static final class Coin {
        private final long id;
        private final int latitudeE7;
        private final int longitudeE7;

        Coin(long id, int latitudeE7, int longitudeE7) {
            this.id = id;
            this.latitudeE7 = latitudeE7;
            this.longitudeE7 = longitudeE7;
        }

        public long getId() {
            return id;
        }

        public int getLatitudeE7() {
            return latitudeE7;
        }

        public int getLongitudeE7() {
            return longitudeE7;
        }
    }

    /**
     * collectedCount is 0 when the reply omits collected_count.
     */
    public static final class NearbyCoinsResult {
        private final List<Coin> coins;
        private final int collectedCount;

        NearbyCoinsResult(List<Coin> coins, int collectedCount) {
            this.coins = Collections.unmodifiableList(coins);
            this.collectedCount = collectedCount;
        }

        public List<Coin> getCoins() {
            return coins;
        }

        public int getCollectedCount() {
            return collectedCount;
        }
    }

    public static final class CoinCollectResult {
        private final long coinId;
        private final boolean collected;
        private final int collectedCount;

        CoinCollectResult(long coinId, boolean collected, int collectedCount) {
            this.coinId = coinId;
            this.collected = collected;
            this.collectedCount = collectedCount;
        }

        public long getCoinId() {
            return coinId;
        }

        public boolean isCollected() {
            return collected;
        }

        public int getCollectedCount() {
            return collectedCount;
        }
    }
}
