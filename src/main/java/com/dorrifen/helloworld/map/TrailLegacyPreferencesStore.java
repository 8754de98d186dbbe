/*
 * Keeps the trail as one preferences string of "lat,lon" pairs joined by semicolons.
 * TrailPreferencesStore calls load to import a trail stored this way and clear once the trail is
 * saved in its other stores.
 */
package com.dorrifen.helloworld.map;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class TrailLegacyPreferencesStore {
    private static final String PREFS_NAME = "fog_map";
    private static final String PREF_REVEALED_TRAIL = "revealed_trail";

    private final SharedPreferences preferences;

    TrailLegacyPreferencesStore(Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    List<GeoPoint> load() {
        List<GeoPoint> trail = new ArrayList<>();
        String encoded = preferences.getString(PREF_REVEALED_TRAIL, "");
        if (encoded == null || encoded.isEmpty()) {
            return trail;
        }

        // Entries without exactly two comma-separated parts, or with numbers that fail to parse,
        // are skipped, so one damaged entry does not lose the rest.
        for (String item : encoded.split(";")) {
            String[] parts = item.split(",");
            if (parts.length != 2) {
                continue;
            }
            try {
                trail.add(new GeoPoint(
                        Double.parseDouble(parts[0]),
                        Double.parseDouble(parts[1])
                ));
            } catch (NumberFormatException ignored) {
            }
        }
        return trail;
    }

    void save(List<GeoPoint> trail) {
        StringBuilder encoded = new StringBuilder();
        for (GeoPoint point : trail) {
            if (encoded.length() > 0) {
                encoded.append(';');
            }
            // Locale.US forces a dot decimal separator; a locale that writes decimal commas would
            // produce extra comma-separated parts that load would skip. Seven decimals match the
            // 1e-7 degree precision of the other stores.
            encoded.append(String.format(
                    Locale.US,
                    "%.7f,%.7f",
                    point.getLatitude(),
                    point.getLongitude()
            ));
        }
        preferences.edit().putString(PREF_REVEALED_TRAIL, encoded.toString()).apply();
    }

    void clear() {
        preferences.edit().remove(PREF_REVEALED_TRAIL).apply();
    }
}
