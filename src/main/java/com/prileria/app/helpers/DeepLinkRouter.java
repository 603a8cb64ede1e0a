package com.prileria.app.helpers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.prileria.app.DevToolsActivity;
import com.prileria.app.SettingsActivity;
import com.prileria.app.SyncActivity;
import com.prileria.app.settings.SettingsManager;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * DeepLinkRouter – resolves URLs and paths to app destinations.
 *
 * ┌─────────────────────────────────────────────────────────────────┐
 * │  DESIGN PATTERN: Strategy + Registry                           │
 * │                                                                  │
 * │  Route Types:                                                    │
 * │    1. NATIVE_ACTIVITY  – opens a native Android Activity         │
 * │    2. WEB_URL          – builds a web URL (open in WebView)      │
 * │    3. ACTION           – runs a Runnable                         │
 * │                                                                  │
 * │  Resolution Order:                                               │
 * │    1. Extract a normalized path from the URL, custom-scheme URI  │
 * │       or plain path                                              │
 * │    2. Look up the path in the native activity routes             │
 * │    3. Look up the path in the action routes                      │
 * │    4. Fallback → full http(s) URL on an app host as-is,          │
 * │       otherwise build a web URL using SettingsManager.getWebUrl()│
 * └─────────────────────────────────────────────────────────────────┘
 *
 * Usage:
 *   DeepLinkRouter router = DeepLinkRouter.getInstance(context);
 *   RouteResult result = router.resolve(url);
 *   switch (result.type) {
 *       case NATIVE_ACTIVITY: startActivity(new Intent(ctx, result.activityClass)); break;
 *       case WEB_URL:         loadUrl(result.webUrl); break;
 *       case ACTION:          result.action.run(); break;
 *   }
 */
public class DeepLinkRouter {

    private static final String TAG = "DeepLinkRouter";

    // ── Route Types ─────────────────────────────────────────────────

    public enum RouteType {
        /** Route to a native Android Activity */
        NATIVE_ACTIVITY,
        /** Route to a web URL (open in WebView or browser) */
        WEB_URL,
        /** Execute a custom action (Runnable) */
        ACTION,
        /** No matching route found */
        NONE
    }

    // ── Route Result ────────────────────────────────────────────────

    /**
     * The result of resolving a path/URL through the router.
     */
    public static class RouteResult {
        public final RouteType type;
        public final Class<?> activityClass;   // Non-null for NATIVE_ACTIVITY
        public final String webUrl;            // Non-null for WEB_URL
        public final Runnable action;          // Non-null for ACTION
        /**
         * Normalized form (lowercase, no query or fragment); "" for NONE.
         */
        public final String path;              // Path that was resolved

        /**
         * Only the factories below call this, so each type carries exactly its one payload field.
         */
        private RouteResult(RouteType type, Class<?> activityClass, String webUrl,
                            Runnable action, String path) {
            this.type = type;
            this.activityClass = activityClass;
            this.webUrl = webUrl;
            this.action = action;
            this.path = path;
        }

        static RouteResult nativeActivity(Class<?> cls, String path) {
            return new RouteResult(RouteType.NATIVE_ACTIVITY, cls, null, null, path);
        }

        static RouteResult webUrl(String url, String path) {
            return new RouteResult(RouteType.WEB_URL, null, url, null, path);
        }

        static RouteResult action(Runnable action, String path) {
            return new RouteResult(RouteType.ACTION, null, null, action, path);
        }

        static RouteResult none() {
            return new RouteResult(RouteType.NONE, null, null, null, "");
        }
    }

    // ── Configuration ───────────────────────────────────────────────

    /** The deep-link subdomain host */
    public static final String DEEP_LINK_HOST = "link.web.example";

    /** Custom URI scheme */
    public static final String CUSTOM_SCHEME = "prileria";

    // ── State ───────────────────────────────────────────────────────

    private final Context context;
    /** path → Class (Activity route) */
    private final Map<String, Class<?>> nativeRoutes = new LinkedHashMap<>();
    /** path → action (custom handler) */
    private final Map<String, Runnable> actionRoutes = new LinkedHashMap<>();

    private static DeepLinkRouter instance;

    // ── Singleton ───────────────────────────────────────────────────

    public static synchronized DeepLinkRouter getInstance(Context context) {
        if (instance == null) {
            // Keeps the application context, so the singleton never holds on to the Activity
            // passed in; later calls ignore their context argument.
            instance = new DeepLinkRouter(context.getApplicationContext());
        }
        return instance;
    }

    private DeepLinkRouter(Context context) {
        this.context = context;
        // Runs once per process; routes added or removed later persist for its lifetime.
        registerDefaultRoutes();
    }

    // ── Route Registration ──────────────────────────────────────────

    /**
     * Register a path → Activity route.
     *
     * @param path  The path to match (e.g. "/settings"). Case-insensitive.
     * @param cls   The Activity class to launch.
     */
    public void registerNativeRoute(String path, Class<?> cls) {
        // Keys are normalized, so "/Settings/", "settings" and "/settings?x=1" share one entry;
        // registering again replaces the class.
        nativeRoutes.put(normalizePath(path), cls);
    }

    /**
     * Register a path → custom action route.
     *
     * @param path    The path to match.
     * @param action  The action to execute.
     */
    public void registerActionRoute(String path, Runnable action) {
        // If a path is in both maps, resolve returns the native route and this action never runs.
        actionRoutes.put(normalizePath(path), action);
    }

    /**
     * Remove a registered route.
     */
    public void removeRoute(String path) {
        String normalized = normalizePath(path);
        // Removes the path from both maps, whichever kind it was.
        nativeRoutes.remove(normalized);
        actionRoutes.remove(normalized);
    }

    /**
     * Register all default routes.
     */
    private void registerDefaultRoutes() {
        registerNativeRoute("/settings", SettingsActivity.class);
        // Both spellings open the same screen.
        registerNativeRoute("/devtools", DevToolsActivity.class);
        registerNativeRoute("/dev-tools", DevToolsActivity.class);
        registerNativeRoute("/sync", SyncActivity.class);
    }

    // ── Core Resolution ─────────────────────────────────────────────

    /**
     * Resolve a path or full URL into a RouteResult.
     *
     * ┌──────────────────────────────────────────────────┐
     * │ Resolution Order:                                 │
     * │   1. Extract normalized path from the input       │
     * │   2. Native activity routes                       │
     * │   3. Action routes                                │
     * │   4. Full http(s) URL on an app host → as-is      │
     * │   5. Otherwise → build web URL with the path      │
     * └──────────────────────────────────────────────────┘
     *
     * @param input The path (e.g. "/settings"), a full URL, or a custom-scheme URI.
     * @return RouteResult describing what to do.
     */
    public RouteResult resolve(String input) {
        // Null or blank input resolves to NONE without logging.
        if (input == null || input.trim().isEmpty()) {
            return RouteResult.none();
        }

        String trimmed = input.trim();
        // The path comes from the trimmed input, while the log shows the raw input.
        String path = extractPath(trimmed);
        Log.d(TAG, "resolve: input=\"" + input + "\" → path=\"" + path + "\"");

        // Empty only when a URL or custom-scheme URI failed to parse or had no host; plain paths
        // always normalize to at least "/".
        if (path.isEmpty()) {
            return RouteResult.none();
        }

        // ── Check native activity routes ────────────────────────────
        Class<?> activityClass = nativeRoutes.get(path);
        // Native routes are checked before action routes.
        if (activityClass != null) {
            Log.d(TAG, "→ NATIVE_ACTIVITY: " + activityClass.getSimpleName());
            return RouteResult.nativeActivity(activityClass, path);
        }

        // ── Check action routes ─────────────────────────────────────
        Runnable action = actionRoutes.get(path);
        if (action != null) {
            Log.d(TAG, "→ ACTION: " + path);
            return RouteResult.action(action, path);
        }

        // ── Fallback: build web URL ─────────────────────────────────
        // If the input was already a full http(s):// URL on an app host, use it as-is
        if ((trimmed.startsWith("http://") || trimmed.startsWith("https://")) && isAppHost(trimmed)) {
            // A full URL is returned unchanged only if its host is the deep-link host, the web
            // base host or the server host; other hosts fall through and get their path rebuilt
            // onto the web base.
            Log.d(TAG, "→ WEB_URL (full): " + trimmed);
            return RouteResult.webUrl(trimmed, path);
        }

        // Otherwise construct a web URL from the base + the input's own path, query and fragment
        String webUrl = getWebBaseUrl() + webPathOf(trimmed);
        Log.d(TAG, "→ WEB_URL: " + webUrl);
        return RouteResult.webUrl(webUrl, path);
    }

    /**
     * Resolve an Intent into a RouteResult.
     *
     * Extracts the URL/path from:
     *   - Intent data URI (deep links)
     *   - Intent string extra "fcm_route_url"
     *
     * @param intent The Intent to resolve.
     * @return RouteResult describing what to do.
     */
    public RouteResult resolveIntent(Intent intent) {
        if (intent == null) return RouteResult.none();

        // Try Intent data URI first (deep links)
        Uri data = intent.getData();
        // A data URI wins over the fcm_route_url extra when both are present.
        if (data != null) {
            String uri = data.toString();
            Log.d(TAG, "resolveIntent: data URI = " + uri);
            return resolve(uri);
        }

        // Try FCM route URL extra
        String fcmRouteUrl = intent.getStringExtra("fcm_route_url");
        if (fcmRouteUrl != null && !fcmRouteUrl.isEmpty()) {
            Log.d(TAG, "resolveIntent: fcm_route_url = " + fcmRouteUrl);
            return resolve(fcmRouteUrl);
        }

        return RouteResult.none();
    }

    // ── Path Extraction Logic ───────────────────────────────────────

    /**
     * Extract the route path from various input formats.
     *
     * Handles:
     *   "/settings"                               → "/settings"
     *   "settings"                                → "/settings"
     *   "prileria://settings"                  → "/settings"
     *   "https://link.web.example/settings"       → "/settings"
     *   "https://web.example/settings"            → "/settings"
     *
     * @param input The raw input string.
     * @return Normalized path starting with "/", or "" if it cannot be parsed.
     */
    private String extractPath(String input) {
        // Full URL? Parse and extract path
        if (input.startsWith("http://") || input.startsWith("https://")) {
            return extractPathFromUrl(input);
        }

        // Custom scheme? Convert to path
        if (input.startsWith(CUSTOM_SCHEME + "://")) {
            return extractPathFromCustomScheme(input);
        }

        // Already a path? Normalize it
        return normalizePath(input);
    }

    /**
     * Extract the path from a full URL.
     *
     * For "https://link.web.example/settings":
     *   → uri.getHost() = "link.web.example"
     *   → uri.getPath() = "/settings"
     *   → return "/settings"
     *
     * For "https://web.example/settings":
     *   → returns "/settings"
     *
     * @param url A full HTTP(S) URL.
     * @return The extracted path.
     */
    private String extractPathFromUrl(String url) {
        try {
            Uri uri = Uri.parse(url);
            String host = uri.getHost();

            // Deep-link host → just use the path directly
            if (DEEP_LINK_HOST.equals(host)) {
                // Both branches take the same path; the host only matters later, in isAppHost.
                String path = uri.getPath();
                return normalizePath(path != null ? path : "/");
            }

            // Other host → extract full path (including any sub-paths)
            String path = uri.getPath();
            return normalizePath(path != null ? path : "/");

        } catch (Exception e) {
            Log.w(TAG, "extractPath: bad URL: " + url);
            // Returning "" makes resolve answer NONE.
            return "";
        }
    }

    /**
     * Extract the path from a custom scheme URI.
     *
     * For "prileria://settings":
     *   → host = "settings"
     *   → return "/settings"
     *
     * Returns "" if the URI has no host or cannot be parsed.
     *
     * @param uri A custom-scheme URI (e.g. prileria://settings).
     * @return The extracted path.
     */
    private String extractPathFromCustomScheme(String uri) {
        try {
            Uri parsed = Uri.parse(uri);
            String host = parsed.getHost();
            String path = parsed.getPath();

            // Combine host + path: prileria://settings/sub → "/settings/sub"
            if (host != null) {
                String fullPath = "/" + host + (path != null ? path : "");
                return normalizePath(fullPath);
            }

        } catch (Exception e) {
            Log.w(TAG, "extractPath: bad custom scheme: " + uri);
        }
        // A custom-scheme URI with no host yields "", and so NONE.
        return "";
    }

    /**
     * Normalize a path to standard form.
     *
     *   "" or null     → "/"
     *   "settings"     → "/settings"
     *   "/settings"    → "/settings"
     *   "/settings/"   → "/settings"   (trailing slash removed)
     *   "/API/Key"     → "/api/key"    (lowercased)
     *
     * @param path The raw path.
     * @return Normalized path.
     */
    private static String normalizePath(String path) {
        // Lowercasing and trimming happen after the empty check, so "  " still becomes "/" through
        // the prefix step below.
        if (path == null || path.isEmpty()) return "/";
        path = path.toLowerCase(Locale.ROOT).trim();
        if (!path.startsWith("/")) path = "/" + path;
        // Remove query string and fragment for matching
        int q = path.indexOf('?');
        // Query and fragment are cut after the "/" prefix, so "?x=1" becomes "/".
        if (q >= 0) path = path.substring(0, q);
        int f = path.indexOf('#');
        if (f >= 0) path = path.substring(0, f);
        // Remove trailing slash (except for root "/")
        if (path.length() > 1 && path.endsWith("/")) {
            // Only one trailing slash is removed: "/a//" → "/a/".
            path = path.substring(0, path.length() - 1);
        }
        return path;
    }

    /**
     * The input's path as given, with its case, query and fragment, for a web URL:
     * "https://host/Leads/7?tab=1" or "prileria://Leads/7?tab=1" → "/Leads/7?tab=1".
     */
    private static String webPathOf(String input) {
        if (input.startsWith("http://") || input.startsWith("https://")) {
            // Encoded accessors keep percent-escapes as given, so the rebuilt URL is not decoded
            // and re-sent differently.
            Uri uri = Uri.parse(input);
            String p = uri.getEncodedPath(), q = uri.getEncodedQuery(), f = uri.getEncodedFragment();
            input = (p != null ? p : "") + (q != null ? "?" + q : "") + (f != null ? "#" + f : "");
        } else if (isCustomScheme(input)) {
            // Only the scheme is stripped, so the URI's host becomes the first path segment.
            input = input.substring((CUSTOM_SCHEME + "://").length());
        }
        // A plain "leads" becomes "/leads".
        return input.startsWith("/") ? input : "/" + input;
    }

    // ── Web URL Helpers ─────────────────────────────────────────────

    /**
     * Get the base web URL from SettingsManager.
     * Prefers webUrl, falls back to serverUrl, then to the default server URL.
     */
    private String getWebBaseUrl() {
        // Read on every call, so a changed web or server URL takes effect without rebuilding the
        // router.
        SettingsManager sm = SettingsManager.getInstance(context);
        String webUrl = sm.getWebUrl();
        if (webUrl != null && !webUrl.isEmpty()) {
            return stripTrailingSlash(webUrl);
        }
        String serverUrl = sm.getServerUrl();
        if (serverUrl != null && !serverUrl.isEmpty()) {
            return stripTrailingSlash(serverUrl);
        }
        // Last fallback when neither web URL nor server URL is set.
        return stripTrailingSlash(SettingsManager.DEFAULT_SERVER_URL);
    }

    private static String stripTrailingSlash(String url) {
        // Strips a single trailing slash; null passes through as null.
        return (url != null && url.endsWith("/")) ? url.substring(0, url.length() - 1) : url;
    }

    private boolean isAppHost(String url) {
        // Only hosts are compared, case-insensitively; scheme and port are ignored, and an
        // unparseable URL is never an app host.
        String host = hostOf(url);
        if (host == null || host.isEmpty()) return false;
        if (DEEP_LINK_HOST.equalsIgnoreCase(host)) return true;
        if (host.equalsIgnoreCase(hostOf(getWebBaseUrl()))) return true;
        // A null or empty server URL has no host, and equalsIgnoreCase(null) is false.
        return host.equalsIgnoreCase(hostOf(SettingsManager.getInstance(context).getServerUrl()));
    }

    private static String hostOf(String url) {
        if (url == null) return null;
        try {
            return Uri.parse(url).getHost();
        } catch (Exception e) {
            return null;
        }
    }

    // ── Utility Methods ─────────────────────────────────────────────

    /**
     * Check if a URL is a deep-link URL (targets the deep-link subdomain).
     *
     * @param url The URL to check.
     * @return true if the URL host is DEEP_LINK_HOST
     */
    public static boolean isDeepLinkHost(String url) {
        if (url == null) return false;
        try {
            String host = Uri.parse(url).getHost();
            // Exact, case-sensitive match, unlike the case-insensitive comparison in isAppHost.
            return DEEP_LINK_HOST.equals(host);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Check if a URI uses our custom scheme (prileria://).
     */
    public static boolean isCustomScheme(String uri) {
        // Case-sensitive, the same prefix test extractPath uses.
        return uri != null && uri.startsWith(CUSTOM_SCHEME + "://");
    }
}
