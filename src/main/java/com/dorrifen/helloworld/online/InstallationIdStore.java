/*
 * Returns a random UUID that stays the same for this installation. The first call generates the
 * UUID and stores it in private SharedPreferences, and later calls return the stored value. A
 * missing or empty stored value leads to a new UUID being generated.
 */
package com.dorrifen.helloworld.online;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class InstallationIdStore {

    private static final String PREFS_NAME = "online_installation";
    private static final String PREF_DEVICE_ID = "device_id";

    private final SharedPreferences preferences;

    public InstallationIdStore(Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public String getOrCreateDeviceId() {
        String existing = preferences.getString(PREF_DEVICE_ID, "");
        if (existing != null && !existing.isEmpty()) {
            return existing;
        }

        String generated = UUID.randomUUID().toString();
        // The write is applied asynchronously, and the generated value is returned without waiting
        // for it to be saved.
        preferences.edit().putString(PREF_DEVICE_ID, generated).apply();
        return generated;
    }
}
