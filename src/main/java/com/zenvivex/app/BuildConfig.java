package com.zenvivex.app;

/**
 * Constantes da compilação (equivalente ao BuildConfig gerado pelo AGP).
 */
public final class BuildConfig {

    public static final String APPLICATION_ID = "com.zenvivex.app";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0.0";
    public static final String BUILD_TYPE = "debug";
    public static final boolean DEBUG = Boolean.parseBoolean("true");

    // A setting: the system property zenvivex.panelBaseUrl points the app at another panel.
    public static final String PANEL_BASE_URL = System.getProperty("zenvivex.panelBaseUrl", "https://panel.example");
    public static final String TMDB_API_KEY = "";
    public static final String OPENSUBTITLES_API_KEY = "";
}
