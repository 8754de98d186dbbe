/*
 * Stores the online-mode switch and the pending sign-in code verifier in a private
 * SharedPreferences file, and writes both with apply(), which saves in the background.
 */
package com.dorrifen.helloworld.online;

import android.content.Context;
import android.content.SharedPreferences;

public final class OnlineModePreferences {
    private static final String PREFS_NAME = "online_mode";
    private static final String PREF_ENABLED = "enabled";
    private static final String PREF_PENDING_CODE_VERIFIER = "pending_code_verifier";

    private final SharedPreferences preferences;

    public OnlineModePreferences(Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public boolean isEnabled() {
        // Online mode is off until it is turned on.
        return preferences.getBoolean(PREF_ENABLED, false);
    }

    public void setEnabled(boolean enabled) {
        preferences.edit().putBoolean(PREF_ENABLED, enabled).apply();
    }

    public String getPendingCodeVerifier() {
        // Returns an empty string when no verifier is stored or after it has been cleared.
        return preferences.getString(PREF_PENDING_CODE_VERIFIER, "");
    }

    /**
     * A null verifier is stored as an empty string, so the getter never returns null for values
     * written here.
     */
    public void setPendingCodeVerifier(String codeVerifier) {
        preferences
                .edit()
                .putString(PREF_PENDING_CODE_VERIFIER, codeVerifier == null ? "" : codeVerifier)
                .apply();
    }

    public void clearPendingCodeVerifier() {
        preferences.edit().remove(PREF_PENDING_CODE_VERIFIER).apply();
    }
}
