/*
 * Persists a single signed-in session in a private SharedPreferences file and rebuilds it on
 * demand. save writes all five fields in one edit, load treats an absent or empty token as "no
 * session" and returns null, and clear wipes the whole file. Null strings are stored as empty
 * strings and negative user ids as 0, so a Session built by load never holds null fields.
 */
package com.dorrifen.helloworld.online;

import android.content.Context;
import android.content.SharedPreferences;

import java.time.Instant;

public final class AuthSessionStore {

    private static final String PREFS_NAME = "online_auth";
    private static final String PREF_USER_ID = "user_id";
    private static final String PREF_TOKEN = "token";
    private static final String PREF_EXPIRES_AT = "expires_at";
    private static final String PREF_NAME = "name";
    private static final String PREF_EMAIL = "email";

    private final SharedPreferences preferences;

    public AuthSessionStore(Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * A stored token is what marks a session as present, so any other fields left behind without a
     * token are ignored here.
     */
    public Session load() {
        String token = preferences.getString(PREF_TOKEN, "");
        if (token == null || token.isEmpty()) {
            return null;
        }
        // A missing user id reads as 0, the same value the four-argument save writes, so callers
        // cannot tell "never stored" from "saved without an id".
        return new Session(
                preferences.getLong(PREF_USER_ID, 0),
                token,
                stringOrEmpty(preferences.getString(PREF_EXPIRES_AT, "")),
                stringOrEmpty(preferences.getString(PREF_NAME, "")),
                stringOrEmpty(preferences.getString(PREF_EMAIL, ""))
        );
    }

    /**
     * The edit is applied asynchronously, but an immediate load sees the new values. A negative id
     * such as -5 is stored as 0. Saving a null or empty token makes the next load return null.
     */
    public void save(long userId, String token, String expiresAt, String name, String email) {
        preferences.edit()
                .putLong(PREF_USER_ID, Math.max(0L, userId))
                .putString(PREF_TOKEN, stringOrEmpty(token))
                .putString(PREF_EXPIRES_AT, stringOrEmpty(expiresAt))
                .putString(PREF_NAME, stringOrEmpty(name))
                .putString(PREF_EMAIL, stringOrEmpty(email))
                .apply();
    }

    /**
     * Stores user id 0, which the other stores in this package treat as an invalid id and ignore.
     */
    public void save(String token, String expiresAt, String name, String email) {
        save(0L, token, expiresAt, name, email);
    }

    /**
     * Removes every key in this preferences file, so load returns null afterwards.
     */
    public void clear() {
        preferences.edit().clear().apply();
    }

    private static String stringOrEmpty(String value) {
        return value == null ? "" : value;
    }

    public static final class Session {
        private final long userId;
        private final String token;
        private final String expiresAt;
        private final String name;
        private final String email;

        /**
         * Only load calls this constructor, and it has already replaced nulls with empty strings;
         * the id clamp repeats the one in save.
         */
        private Session(long userId, String token, String expiresAt, String name, String email) {
            this.userId = Math.max(0L, userId);
            this.token = token;
            this.expiresAt = expiresAt;
            this.name = name;
            this.email = email;
        }

        public long getUserId() {
            return userId;
        }

        public String getToken() {
            return token;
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

        /**
         * An empty expiry, or one that Instant.parse rejects (it expects an ISO-8601 UTC instant
         * ending in Z), counts as not expired. The check is strictly "after", so at the exact
         * expiry instant the session still counts as valid.
         */
        public boolean isExpired() {
            if (expiresAt == null || expiresAt.isEmpty()) {
                return false;
            }
            try {
                return Instant.now().isAfter(Instant.parse(expiresAt));
            } catch (Exception ignored) {
                return false;
            }
        }
    }
}
