/*
 * Lists the selectable base maps; each constant reports whether its backing config is usable,
 * supplies attribution text and a missing-config message, and builds a MapLibre style.
 * createStyleOrEmpty falls back to a blank style when a map is not configured, and the static
 * helpers map stored ids to constants and substitute the first configured option when the
 * requested one cannot be used.
 */
package com.dorrifen.helloworld.map;

import com.dorrifen.helloworld.AppDebugLog;

import org.maplibre.android.maps.Style;

public enum BaseMapOption {
    /**
     * Usable only when TracestrackConfig reports an API key; it is still what defaultOption()
     * returns either way.
     */
    TRACESTRACK_TOPO(
            "tracestrack_topo",
            "Tracestrack Topo"
    ) {
        @Override
        public boolean isConfigured() {
            return TracestrackConfig.hasApiKey();
        }

        @Override
        public String attributionPlain() {
            return TracestrackConfig.attributionPlain();
        }

        @Override
        public String missingConfigurationMessage() {
            return TracestrackConfig.missingApiKeyMessage();
        }

        @Override
        protected Style.Builder configuredStyleBuilder() {
            return TracestrackStyleFactory.create();
        }
    },
    MAPTILER_HYBRID(
            "maptiler_hybrid",
            "MapTiler Hybrid"
    ) {
        @Override
        public boolean isConfigured() {
            return MapTilerHybridConfig.hasApiKey();
        }

        @Override
        public String attributionPlain() {
            return MapTilerHybridConfig.attributionPlain();
        }

        @Override
        public String missingConfigurationMessage() {
            return MapTilerHybridConfig.missingApiKeyMessage();
        }

        @Override
        protected Style.Builder configuredStyleBuilder() {
            return MapTilerHybridStyleFactory.create();
        }
    },
    /**
     * EsriWorldImageryConfig.isAvailable() returns true unconditionally, so this option needs no
     * key and counts as configured.
     */
    ESRI_WORLD_IMAGERY(
            "esri_world_imagery",
            "Esri World Imagery"
    ) {
        @Override
        public boolean isConfigured() {
            return EsriWorldImageryConfig.isAvailable();
        }

        @Override
        public String attributionPlain() {
            return EsriWorldImageryConfig.attributionPlain();
        }

        @Override
        public String missingConfigurationMessage() {
            return "";
        }

        @Override
        protected Style.Builder configuredStyleBuilder() {
            return EsriWorldImageryStyleFactory.create();
        }
    };

    /**
     * Stable string persisted by BaseMapSelectionStore and matched exactly, case-sensitively, by
     * fromId; title is display text only.
     */
    private final String id;
    private final String title;

    BaseMapOption(String id, String title) {
        this.id = id;
        this.title = title;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public abstract boolean isConfigured();

    public abstract String attributionPlain();

    public abstract String missingConfigurationMessage();

    /**
     * Configuration is checked on each call, so a key that becomes available later is picked up
     * the next time a style is built.
     */
    public Style.Builder createStyleOrEmpty() {
        if (isConfigured()) {
            return configuredStyleBuilder();
        }
        AppDebugLog.log(
                "MAP",
                "base map not configured id=" + id
        );
        return emptyStyle();
    }

    protected abstract Style.Builder configuredStyleBuilder();

    public static BaseMapOption defaultOption() {
        return TRACESTRACK_TOPO;
    }

    /**
     * Returns the first configured constant in declaration order; for example, with no Tracestrack
     * key but a MapTiler key, MAPTILER_HYBRID wins over ESRI_WORLD_IMAGERY.
     */
    public static BaseMapOption defaultConfiguredOption() {
        for (BaseMapOption option : values()) {
            if (option.isConfigured()) {
                return option;
            }
        }
        return defaultOption();
    }

    /**
     * Null, empty and unknown ids all map to TRACESTRACK_TOPO, which may be unconfigured;
     * resolveConfiguredOrDefault handles that case.
     */
    public static BaseMapOption fromId(String id) {
        if (id == null || id.isEmpty()) {
            return defaultOption();
        }

        for (BaseMapOption option : values()) {
            if (option.id.equals(id)) {
                return option;
            }
        }

        return defaultOption();
    }

    public static BaseMapOption resolveConfiguredOrDefault(BaseMapOption option) {
        if (option == null || !option.isConfigured()) {
            return defaultConfiguredOption();
        }
        return option;
    }

    /**
     * Style spec version 8 with no sources or layers, so the map loads but shows nothing instead
     * of failing.
     */
    private static Style.Builder emptyStyle() {
        return new Style.Builder().fromJson("{\"version\":8,\"sources\":{},\"layers\":[]}");
    }
}
