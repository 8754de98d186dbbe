/*
 * Persists the user's background-tracking switch in a private shared-preferences file; the switch
 * reads false until first set.
 */
package com.dorrifen.helloworld.location;

import android.content.Context;
import android.content.SharedPreferences;

public class BackgroundTrackingPreferences {
    private static final String PREFS_NAME = "background_tracking";
    private static final String PREF_ENABLED = "enabled";

    private final SharedPreferences preferences;

    public BackgroundTrackingPreferences(Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public boolean isEnabled() {
        return preferences.getBoolean(PREF_ENABLED, false);
    }

    public void setEnabled(boolean enabled) {
        // apply() writes to disk asynchronously, but isEnabled sees the new value immediately.
        preferences.edit().putBoolean(PREF_ENABLED, enabled).apply();
    }
}
