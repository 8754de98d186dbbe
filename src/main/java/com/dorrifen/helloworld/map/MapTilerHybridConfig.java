/*
 * Supplies MapTiler hybrid raster settings: the tile URL template with the build-time API key
 * filled in, attribution in plain and HTML form, and the message shown when the key is empty.
 */
package com.dorrifen.helloworld.map;

import com.dorrifen.helloworld.BuildConfig;

import java.util.Locale;

public final class MapTilerHybridConfig {

    private static final String TILE_TEMPLATE =
            "https://api.maptiler.com/maps/hybrid-v4/{z}/{x}/{y}@2x.jpg?key=%s";
    private static final String ATTRIBUTION_PLAIN =
            "(c) MapTiler (c) OpenStreetMap contributors";
    private static final String ATTRIBUTION_HTML =
            "&copy; <a href=\"https://www.maptiler.com/copyright/\">MapTiler</a> "
                    + "&copy; <a href=\"https://www.openstreetmap.org/copyright\">OpenStreetMap contributors</a>";

    private MapTilerHybridConfig() {
    }

    /**
     * An empty key means not configured; requireApiKey throws IllegalStateException in that case,
     * so rasterTileUrlTemplate only succeeds when hasApiKey is true.
     */
    public static boolean hasApiKey() {
        return !apiKey().isEmpty();
    }

    public static String requireApiKey() {
        String key = apiKey();
        if (key.isEmpty()) {
            throw new IllegalStateException("MAPTILER_API_KEY is missing");
        }
        return key;
    }

    public static String rasterTileUrlTemplate() {
        // String.format replaces only %s, so the {z}, {x} and {y} placeholders pass through for
        // the tile source to fill; Locale.US keeps the result independent of the device locale.
        return String.format(Locale.US, TILE_TEMPLATE, requireApiKey());
    }

    public static String attributionPlain() {
        return ATTRIBUTION_PLAIN;
    }

    public static String attributionHtml() {
        return ATTRIBUTION_HTML;
    }

    public static String missingApiKeyMessage() {
        return "MapTiler key missing. Add MAPTILER_API_KEY to local.properties.";
    }

    private static String apiKey() {
        return BuildConfig.MAPTILER_API_KEY;
    }
}
