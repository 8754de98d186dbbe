/*
 * Builds a map style with one raster tile source and one raster layer that draws it, linked by the
 * shared source ID. The tile URL and attribution come from TracestrackConfig, so create throws
 * IllegalStateException when the API key is missing.
 */
package com.dorrifen.helloworld.map;

import org.maplibre.android.maps.Style;
import org.maplibre.android.style.layers.RasterLayer;
import org.maplibre.android.style.sources.RasterSource;
import org.maplibre.android.style.sources.TileSet;

public final class TracestrackStyleFactory {
    private static final String SOURCE_ID = "tracestrack-topo-source";
    private static final String LAYER_ID = "tracestrack-topo-layer";
    private static final int TILE_SIZE = 256;

    private TracestrackStyleFactory() {
    }

    public static Style.Builder create() {
        TileSet tileSet = new TileSet("2.2.0", TracestrackConfig.rasterTileUrlTemplate());
        tileSet.setName("Tracestrack Topo");
        tileSet.setAttribution(TracestrackConfig.attributionHtml());
        tileSet.setMinZoom(0);
        tileSet.setMaxZoom(19);
        // The xyz scheme counts tile rows from the top, which is what the {y} placeholder in the
        // URL template receives.
        tileSet.setScheme("xyz");

        return new Style.Builder()
                .withSource(new RasterSource(SOURCE_ID, tileSet, TILE_SIZE))
                .withLayer(new RasterLayer(LAYER_ID, SOURCE_ID));
    }
}
