// Stand-in for the game's server, its Google sign-in step and the update server, which cannot be had here.
// JDK only, all state in memory. Run: java -cp target/classes standin.StandInServer [port] [versionCode] [versionName] [mode]
// mode (update metadata): ok, bad-hash, no-apk, no-version, chunked (APK sent without a length) or error.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StandInServer {
    /** Coins sit one per grid cell of this many E7 units (about 220 m of latitude). */
    private static final long CELL_E7 = 20_000L;
    private static final double NEARBY_METERS = 600.0;
    private static final double REACH_METERS = 50.0;
    private static final long TOKEN_LIFETIME_SECONDS = 3600L;

    private final HttpServer server;
    private final long versionCode;
    private final String versionName;
    private final String mode;
    private final byte[] apkBytes;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> challengeByAuthCode = new HashMap<>();
    private final Map<String, Instant> expiryByToken = new HashMap<>();
    private final Map<String, Long> userByToken = new HashMap<>();
    private final Map<Long, LinkedHashMap<String, long[]>> pointsByUser = new HashMap<>();
    private final Map<Long, byte[]> snapshotByUser = new HashMap<>();
    private final Map<Long, Set<Long>> coinsByUser = new HashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18089;
        long versionCode = args.length > 1 ? Long.parseLong(args[1]) : 12L;
        String versionName = args.length > 2 ? args[2] : "1.9.2";
        String mode = args.length > 3 ? args[3] : "ok";
        start(port, versionCode, versionName, mode);
        System.out.println("stand-in server on http://127.0.0.1:" + port + " offering " + versionName + " (" + versionCode + ")");
    }

    public static StandInServer start(int port, long versionCode, String versionName, String mode) throws IOException {
        return new StandInServer(port, versionCode, versionName, mode);
    }

    private StandInServer(int port, long versionCode, String versionName, String mode) throws IOException {
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.mode = mode;
        // The APK body is one text line repeated 2000 times, not an installable package, so only
        // its length and SHA-256 can match what the metadata reports.
        this.apkBytes = ("stand-in apk " + versionName + " (" + versionCode + ")\n").repeat(2000).getBytes(StandardCharsets.UTF_8);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                synchronized (this) {
                    handle(exchange);
                }
            } catch (RuntimeException e) {
                reply(exchange, 400, "{\"error\":\"" + e.getMessage() + "\"}");
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The last snapshot a user uploaded, or null. */
    public synchronized byte[] snapshotOf(long userId) {
        return snapshotByUser.get(userId);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        if (path.equals("/updates/latest.json")) {
            handleUpdateMetadata(exchange);
        } else if (path.equals("/updates/app-" + versionCode + ".apk")) {
            exchange.sendResponseHeaders(200, mode.equals("chunked") ? 0 : apkBytes.length);
            exchange.getResponseBody().write(apkBytes);
        } else if (path.equals("/auth/google/start")) {
            String challenge = query.get("code_challenge");
            if (challenge == null || !"S256".equals(query.get("code_challenge_method"))) {
                reply(exchange, 400, "{\"error\":\"code_challenge\"}");
                return;
            }
            String authCode = newSecret();
            challengeByAuthCode.put(authCode, challenge);
            exchange.getResponseHeaders().set("Location", query.getOrDefault("redirect_uri", "dorrifen://auth/callback")
                    + "?auth_code=" + authCode);
            exchange.sendResponseHeaders(302, -1);
        } else if (path.equals("/auth/exchange") && method.equals("POST")) {
            Map<String, String> body = fields(readBody(exchange));
            String challenge = challengeByAuthCode.remove(body.getOrDefault("auth_code", ""));
            if (challenge == null || !challenge.equals(s256(body.getOrDefault("code_verifier", "")))) {
                reply(exchange, 400, "{\"error\":\"invalid_grant\"}");
                return;
            }
            String token = newSecret();
            Instant expiresAt = Instant.now().plusSeconds(TOKEN_LIFETIME_SECONDS);
            expiryByToken.put(token, expiresAt);
            // Every successful exchange signs in user 1 with the same name and email, so all
            // sign-ins share one set of points, snapshot and collected coins.
            userByToken.put(token, 1L);
            reply(exchange, 200, "{\"token\":\"" + token + "\",\"user_id\":1,\"expires_at\":\"" + expiresAt
                    + "\",\"name\":\"Stand-in Player\",\"email\":\"player@localhost\"}");
        } else {
            Long userId = authenticate(exchange);
            if (userId == null) {
                reply(exchange, 401, "{\"error\":\"unauthorized\"}");
                return;
            }
            handleUserRequest(exchange, method, path, query, userId);
        }
    }

    private void handleUserRequest(HttpExchange exchange, String method, String path, Map<String, String> query,
                                   long userId) throws IOException {
        LinkedHashMap<String, long[]> points = pointsByUser.computeIfAbsent(userId, id -> new LinkedHashMap<>());
        Set<Long> collected = coinsByUser.computeIfAbsent(userId, id -> new HashSet<>());
        Matcher collect = Pattern.compile("/coins/(-?\\d+)/collect").matcher(path);
        if (path.equals("/me")) {
            reply(exchange, 200, "{\"user_id\":" + userId + ",\"name\":\"Stand-in Player\",\"email\":\"player@localhost\"}");
        } else if (path.equals("/movement/batch") && method.equals("POST")) {
            String body = readBody(exchange);
            String deviceId = fields(body).getOrDefault("device_id", "");
            Matcher point = Pattern.compile("\\{[^{}]*\\}").matcher(body.substring(body.indexOf("\"points\"")));
            int accepted = 0;
            while (point.find()) {
                Map<String, String> f = fields(point.group());
                long[] value = {Long.parseLong(f.get("lat_e7")), Long.parseLong(f.get("lon_e7"))};
                if (points.putIfAbsent(deviceId + "/" + f.get("client_point_id"), value) == null) {
                    accepted++;
                }
            }
            reply(exchange, 200, "{\"accepted\":" + accepted + "}");
        } else if (path.equals("/movement/points")) {
            StringBuilder json = new StringBuilder("{\"point_count\":" + points.size() + ",\"points\":[");
            for (long[] p : points.values()) {
                json.append(json.charAt(json.length() - 1) == '[' ? "" : ",")
                        .append("{\"lat_e7\":").append(p[0]).append(",\"lon_e7\":").append(p[1]).append('}');
            }
            reply(exchange, 200, json.append("]}").toString());
        } else if (path.equals("/progress/snapshot") && method.equals("PUT")) {
            snapshotByUser.put(userId, exchange.getRequestBody().readAllBytes());
            reply(exchange, 200, "{}");
        } else if (path.equals("/coins/nearby")) {
            long lat = Long.parseLong(query.get("lat_e7"));
            long lon = Long.parseLong(query.get("lon_e7"));
            StringBuilder json = new StringBuilder("{\"coins\":[");
            for (long cellLat = Math.floorDiv(lat, CELL_E7) - 3; cellLat <= Math.floorDiv(lat, CELL_E7) + 3; cellLat++) {
                for (long cellLon = Math.floorDiv(lon, CELL_E7) - 3; cellLon <= Math.floorDiv(lon, CELL_E7) + 3; cellLon++) {
                    long id = cellLat * 1_000_000L + cellLon;
                    long[] coin = coinPosition(id);
                    if (!collected.contains(id) && distanceMeters(lat, lon, coin[0], coin[1]) <= NEARBY_METERS) {
                        json.append(json.charAt(json.length() - 1) == '[' ? "" : ",")
                                .append("{\"id\":").append(id).append(",\"lat_e7\":").append(coin[0])
                                .append(",\"lon_e7\":").append(coin[1]).append('}');
                    }
                }
            }
            reply(exchange, 200, json.append("],\"collected_count\":").append(collected.size()).append('}').toString());
        } else if (collect.matches() && method.equals("POST")) {
            long id = Long.parseLong(collect.group(1));
            Map<String, String> body = fields(readBody(exchange));
            long[] coin = coinPosition(id);
            if (collected.contains(id) || distanceMeters(Long.parseLong(body.get("lat_e7")),
                    Long.parseLong(body.get("lon_e7")), coin[0], coin[1]) > REACH_METERS) {
                reply(exchange, 409, "{\"error\":\"not_collectable\"}");
                return;
            }
            collected.add(id);
            reply(exchange, 200, "{\"coin_id\":" + id + ",\"collected\":true,\"collected_count\":" + collected.size() + "}");
        } else {
            reply(exchange, 404, "{\"error\":\"not_found\"}");
        }
    }

    private void handleUpdateMetadata(HttpExchange exchange) throws IOException {
        if (mode.equals("error")) {
            reply(exchange, 500, "{\"error\":\"server\"}");
            return;
        }
        String host = "http://" + exchange.getRequestHeaders().getFirst("Host");
        String apkUrl = mode.equals("no-apk") ? "" : host + "/updates/app-" + versionCode + ".apk";
        String sha256 = mode.equals("bad-hash") ? hex(sha256Of(new byte[0])) : hex(sha256Of(apkBytes));
        String version = mode.equals("no-version") ? "" : "\"versionCode\":" + versionCode + ",";
        reply(exchange, 200, "{" + version + "\"versionName\":\"" + versionName
                + "\",\"apkUrl\":\"" + apkUrl + "\",\"apkSizeBytes\":" + apkBytes.length
                + ",\"sha256\":\"" + sha256 + "\",\"notes\":\"Stand-in build\"}");
    }

    /** The coin of a cell lies at a point inside the cell that only the cell decides. */
    private static long[] coinPosition(long id) {
        long cellLat = Math.floorDiv(id + 500_000L, 1_000_000L);
        long cellLon = id - cellLat * 1_000_000L;
        long mix = (cellLat * 73_856_093L) ^ (cellLon * 19_349_663L);
        return new long[]{cellLat * CELL_E7 + Math.floorMod(mix, CELL_E7), cellLon * CELL_E7 + Math.floorMod(mix >> 16, CELL_E7)};
    }

    private static double distanceMeters(long latE7a, long lonE7a, long latE7b, long lonE7b) {
        double lat1 = Math.toRadians(latE7a / 1e7);
        double lat2 = Math.toRadians(latE7b / 1e7);
        double dLat = lat2 - lat1;
        double dLon = Math.toRadians((lonE7b - lonE7a) / 1e7);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6_371_000.0 * Math.asin(Math.sqrt(a));
    }

    private Long authenticate(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        String token = header != null && header.startsWith("Bearer ") ? header.substring(7) : "";
        Instant expiresAt = expiryByToken.get(token);
        return expiresAt == null || Instant.now().isAfter(expiresAt) ? null : userByToken.get(token);
    }

    private String newSecret() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static String s256(String verifier) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(sha256Of(verifier.getBytes(StandardCharsets.US_ASCII)));
    }

    private static byte[] sha256Of(byte[] bytes) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(bytes);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(String.format("%02x", b));
        }
        return builder.toString();
    }

    /** Top-level string and number fields of a flat JSON object. */
    private static Map<String, String> fields(String json) {
        Map<String, String> result = new HashMap<>();
        Matcher matcher = Pattern.compile("\"(\\w+)\"\\s*:\\s*(?:\"([^\"]*)\"|(-?\\d+))").matcher(json);
        while (matcher.find()) {
            result.putIfAbsent(matcher.group(1), matcher.group(2) != null ? matcher.group(2) : matcher.group(3));
        }
        return result;
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> result = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    result.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return result;
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
