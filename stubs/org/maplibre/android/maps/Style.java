// Stand-in for the MapLibre native renderer, which cannot load on this JVM; only the members the app calls.
// A style only keeps what it was built from; no tiles are fetched or drawn.
package org.maplibre.android.maps;

import org.maplibre.android.style.layers.RasterLayer;
import org.maplibre.android.style.sources.RasterSource;

import java.util.ArrayList;
import java.util.List;

public class Style {
    private final Builder builder;

    Style(Builder builder) {
        this.builder = builder;
    }

    public RasterSource getSource(String id) {
        for (RasterSource source : builder.sources) {
            if (source.getId().equals(id)) {
                return source;
            }
        }
        return null;
    }

    public interface OnStyleLoaded {
        void onStyleLoaded(Style style);
    }

    public static class Builder {
        private final List<RasterSource> sources = new ArrayList<>();
        private final List<RasterLayer> layers = new ArrayList<>();
        private String json;

        public Builder fromJson(String json) {
            this.json = json;
            return this;
        }

        public Builder withSource(RasterSource source) {
            sources.add(source);
            return this;
        }

        public Builder withLayer(RasterLayer layer) {
            layers.add(layer);
            return this;
        }
    }
}
