/*
 * Holds the fixed tile URL template and the attribution strings for the imagery base map, which
 * needs no API key.
 */
package com.dorrifen.helloworld.map;

public final class EsriWorldImageryConfig {
    /**
     * MapLibre fills the placeholders per tile; the path takes zoom, then row, then column, which
     * is why {y} comes before {x}.
     */
    private static final String TILE_TEMPLATE =
            "https://services.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer/tile/{z}/{y}/{x}";
    private static final String ATTRIBUTION_PLAIN =
            "Source: Esri, Maxar, Earthstar Geographics, and the GIS User Community";
    /**
     * The HTML form goes into the tile set attribution; the plain form is what BaseMapOption
     * exposes.
     */
    private static final String ATTRIBUTION_HTML =
            "Source: <a href=\"https://www.esri.com/\">Esri</a>, Maxar, Earthstar Geographics, and the GIS User Community";

    private EsriWorldImageryConfig() {
    }

    public static String rasterTileUrlTemplate() {
        return TILE_TEMPLATE;
    }

    public static String attributionPlain() {
        return ATTRIBUTION_PLAIN;
    }

    public static String attributionHtml() {
        return ATTRIBUTION_HTML;
    }

    public static boolean isAvailable() {
        return true;
    }
}
