// Stand-in for the MapLibre native renderer, which cannot load on this JVM; only the members the app calls.
package org.maplibre.android.style.sources;

public class TileSet {
    private final String tileJson;
    private final String[] tiles;
    private String name;
    private String attribution;
    private float minZoom;
    private float maxZoom;
    private String scheme;

    public TileSet(String tileJson, String... tiles) {
        this.tileJson = tileJson;
        this.tiles = tiles;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAttribution(String attribution) {
        this.attribution = attribution;
    }

    public void setMinZoom(float minZoom) {
        this.minZoom = minZoom;
    }

    public void setMaxZoom(float maxZoom) {
        this.maxZoom = maxZoom;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }
}
