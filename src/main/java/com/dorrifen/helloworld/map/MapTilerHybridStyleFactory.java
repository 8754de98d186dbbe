/*
 * Builds a MapLibre style with one raster source of MapTiler hybrid tiles and one raster layer
 * that draws it.
 */
package com.dorrifen.helloworld.map;

import org.maplibre.android.maps.Style;
import org.maplibre.android.style.layers.RasterLayer;
import org.maplibre.android.style.sources.RasterSource;
import org.maplibre.android.style.sources.TileSet;

public final class MapTilerHybridStyleFactory {

    private static final String SOURCE_ID = "maptiler-hybrid-source";
    private static final String LAYER_ID = "maptiler-hybrid-layer";
    private static final int TILE_SIZE = 256;

    private MapTilerHybridStyleFactory() {
    }

    public static Style.Builder create() {
        // Reading the URL template means this throws IllegalStateException when the API key is
        // empty.
        TileSet tileSet = new TileSet("2.2.0", MapTilerHybridConfig.rasterTileUrlTemplate());
        tileSet.setName("MapTiler Hybrid");
        tileSet.setAttribution(MapTilerHybridConfig.attributionHtml());
        // Tiles are requested from zoom 0 to 19 in the XYZ scheme; the layer refers to the source
        // through SOURCE_ID.
        tileSet.setMinZoom(0f);
        tileSet.setMaxZoom(19f);
        tileSet.setScheme("xyz");

        return new Style.Builder()
                .withSource(new RasterSource(SOURCE_ID, tileSet, TILE_SIZE))
                .withLayer(new RasterLayer(LAYER_ID, SOURCE_ID));
    }
}
