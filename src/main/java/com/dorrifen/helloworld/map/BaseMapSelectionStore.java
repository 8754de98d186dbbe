/*
 * Persists the chosen base map by its id in a private SharedPreferences file and reads it back as
 * a usable option.
 */
package com.dorrifen.helloworld.map;

import android.content.Context;
import android.content.SharedPreferences;

public class BaseMapSelectionStore {
    private static final String PREFS_NAME = "dorrifen_map_settings";
    private static final String PREF_BASE_MAP_ID = "base_map_id";

    private final SharedPreferences preferences;

    public BaseMapSelectionStore(Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public BaseMapOption load() {
        String storedId = preferences.getString(
                PREF_BASE_MAP_ID,
                BaseMapOption.defaultOption().getId()
        );
        // A missing, unknown or unconfigured stored id ends up as the first configured option.
        return BaseMapOption.resolveConfiguredOrDefault(BaseMapOption.fromId(storedId));
    }

    public void save(BaseMapOption option) {
        if (option == null) {
            return;
        }
        // apply() writes asynchronously; a null option leaves the stored choice untouched.
        preferences
                .edit()
                .putString(PREF_BASE_MAP_ID, option.getId())
                .apply();
    }

}
