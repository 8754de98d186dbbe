// Stand-in for the MapLibre native renderer, which cannot load on this JVM; only the members the app calls.
package org.maplibre.android.style.sources;

public class RasterSource {
    private final String id;
    private final TileSet tileSet;
    private final int tileSize;

    public RasterSource(String id, TileSet tileSet, int tileSize) {
        this.id = id;
        this.tileSet = tileSet;
        this.tileSize = tileSize;
    }

    public String getId() {
        return id;
    }
}
