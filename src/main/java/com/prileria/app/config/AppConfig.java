package com.prileria.app.config;

/**
 * Service URLs for the dev and prod environments.
 *
 * IS_DEV selects which set of endpoints the getters return.
 */
public class AppConfig {

    // ── Environment switch ────────────────────────────────────────────
    public static final boolean IS_DEV = false;

    // ── Dev endpoints ─────────────────────────────────────────────────
    private static final String DEV_SERVER_URL               = "https://server.dev.example";
    private static final String DEV_WEB_URL                  = "https://web.dev.example";
    private static final String DEV_NOTIFICATION_SERVICE_URL = "https://notify.dev.example";

    // ── Prod endpoints ────────────────────────────────────────────────
    private static final String PROD_SERVER_URL               = "https://server.example";
    private static final String PROD_WEB_URL                  = "https://web.example";
    private static final String PROD_NOTIFICATION_SERVICE_URL = "https://notify.example";

    // ── Active URLs ───────────────────────────────────────────────────
    public static String getServerUrl() {
        // IS_DEV is a static final constant, so every getter picks the same environment for the
        // whole run.
        return IS_DEV ? DEV_SERVER_URL : PROD_SERVER_URL;
    }

    public static String getWebUrl() {
        return IS_DEV ? DEV_WEB_URL : PROD_WEB_URL;
    }

    public static String getNotificationServiceUrl() {
        return IS_DEV ? DEV_NOTIFICATION_SERVICE_URL : PROD_NOTIFICATION_SERVICE_URL;
    }

    /** Base API path: serverUrl + "/api" */
    public static String getApiUrl() {
        return getServerUrl() + "/api";
    }

    private AppConfig() {}
}
