/*
 * Builds a MapLibre style with one raster source over the imagery tile template and one raster
 * layer that draws it.
 */
package com.dorrifen.helloworld.map;

import org.maplibre.android.maps.Style;
import org.maplibre.android.style.layers.RasterLayer;
import org.maplibre.android.style.sources.RasterSource;
import org.maplibre.android.style.sources.TileSet;

public final class EsriWorldImageryStyleFactory {
    private static final String SOURCE_ID = "esri-world-imagery-source";
    private static final String LAYER_ID = "esri-world-imagery-layer";
    private static final int TILE_SIZE = 256;

    private EsriWorldImageryStyleFactory() {
    }

    public static Style.Builder create() {
        // The first argument is the TileJSON spec version string the tile set declares.
        TileSet tileSet = new TileSet("2.2.0", EsriWorldImageryConfig.rasterTileUrlTemplate());
        tileSet.setName("Esri World Imagery");
        tileSet.setAttribution(EsriWorldImageryConfig.attributionHtml());
        tileSet.setMinZoom(0);
        tileSet.setMaxZoom(19);
        // xyz puts tile row 0 at the north edge, matching the template's {y}; tms would flip the
        // rows.
        tileSet.setScheme("xyz");

        // The layer refers to its source by SOURCE_ID, so both must use the same id.
        return new Style.Builder()
                .withSource(new RasterSource(SOURCE_ID, tileSet, TILE_SIZE))
                .withLayer(new RasterLayer(LAYER_ID, SOURCE_ID));
    }
}
