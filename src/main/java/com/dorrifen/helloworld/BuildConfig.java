package com.dorrifen.helloworld;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.dorrifen.helloworld";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String MAPTILER_API_KEY = "YOUR_MAPTILER_API_KEY";
    public static final String TRACESTRACK_API_KEY = "YOUR_TRACESTRACK_API_KEY";
    public static final int VERSION_CODE = 11;
    public static final String VERSION_NAME = "1.9.1";
}
