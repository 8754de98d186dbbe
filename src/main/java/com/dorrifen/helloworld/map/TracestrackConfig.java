/*
 * Supplies the map tile settings: a build-time API key, a raster tile URL template with that key
 * filled in, attribution text in plain and HTML forms, and a message for a missing key. All key
 * accessors read the same build field, so callers can check hasApiKey before calling
 * rasterTileUrlTemplate, which throws when the key is empty.
 */
package com.dorrifen.helloworld.map;

import com.dorrifen.helloworld.BuildConfig;

import java.util.Locale;

public final class TracestrackConfig {
    /**
     * String.format fills only the %s with the key; the {z}, {x} and {y} placeholders pass through
     * unchanged for the map library to fill per tile.
     */
    private static final String TILE_TEMPLATE = "https://tile.tracestrack.com/topo__/{z}/{x}/{y}@1x.png?key=%s";
    private static final String ATTRIBUTION_PLAIN =
            "Data: (c) OpenStreetMap contributors, SRTM, GEBCO, SONNY's LiDAR DTM, NASADEM, ESA WorldCover; " +
                    "Maps (c) Tracestrack";
    private static final String ATTRIBUTION_HTML =
            "Data: &copy; <a href=\"https://www.openstreetmap.org/copyright\">OpenStreetMap contributors</a>, " +
                    "SRTM, GEBCO, SONNY's LiDAR DTM, NASADEM, ESA WorldCover; Maps &copy; " +
                    "<a href=\"https://tracestrack.com/\">Tracestrack</a>";

    private TracestrackConfig() {
    }

    public static boolean hasApiKey() {
        return !apiKey().isEmpty();
    }

    public static String requireApiKey() {
        String key = apiKey();
        if (key.isEmpty()) {
            throw new IllegalStateException("TRACESTRACK_API_KEY is missing");
        }
        return key;
    }

    public static String rasterTileUrlTemplate() {
        // Locale.US keeps the result independent of the device locale; an empty key throws
        // IllegalStateException here instead of yielding a URL without a key.
        return String.format(Locale.US, TILE_TEMPLATE, requireApiKey());
    }

    public static String attributionPlain() {
        return ATTRIBUTION_PLAIN;
    }

    public static String attributionHtml() {
        return ATTRIBUTION_HTML;
    }

    public static String missingApiKeyMessage() {
        return "Tracestrack key missing. Add TRACESTRACK_API_KEY to local.properties.";
    }

    private static String apiKey() {
        return BuildConfig.TRACESTRACK_API_KEY;
    }
}
