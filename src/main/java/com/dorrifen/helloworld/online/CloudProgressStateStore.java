/*
 * Keeps two kinds of flags in private SharedPreferences: a per-user "restore suppressed" flag and
 * a single bootstrap-pending flag shared by all users. Suppression can be set here but never
 * cleared. User ids of zero or below are ignored on both read and write, so they always read as
 * not suppressed.
 */
package com.dorrifen.helloworld.online;

import android.content.Context;
import android.content.SharedPreferences;

public final class CloudProgressStateStore {

    private static final String PREFS_NAME = "cloud_progress";
    /**
     * The user id is appended to this prefix, so user 42 gets the key "suppressed_42".
     */
    private static final String KEY_SUPPRESSED_PREFIX = "suppressed_";
    private static final String KEY_BOOTSTRAP_PENDING = "bootstrap_pending";

    private final SharedPreferences preferences;

    public CloudProgressStateStore(Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public boolean isRestoreSuppressed(long userId) {
        if (userId <= 0L) {
            return false;
        }
        return preferences.getBoolean(KEY_SUPPRESSED_PREFIX + userId, false);
    }

    public void suppressRestore(long userId) {
        if (userId <= 0L) {
            return;
        }
        preferences.edit()
                .putBoolean(KEY_SUPPRESSED_PREFIX + userId, true)
                .apply();
    }

    public boolean isBootstrapPending() {
        return preferences.getBoolean(KEY_BOOTSTRAP_PENDING, false);
    }

    /**
     * Unlike suppression, this flag can be switched both on and off, and it is not tied to any
     * user.
     */
    public void setBootstrapPending(boolean pending) {
        preferences.edit()
                .putBoolean(KEY_BOOTSTRAP_PENDING, pending)
                .apply();
    }
}
