package com.prileria.app.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import org.json.JSONObject;

/**
 * Keeps a per-host copy of the web front end's localStorage / sessionStorage,
 * fed by the storage hook MainActivity injects (through AndroidBridge.onStorageChanged),
 * so the web session survives WebView data loss. MainActivity restores it on each
 * page load; sign-out clears it.
 *
 * Stored in its own SharedPreferences file: host → {"local":{k:v}, "session":{k:v}}.
 */
public class WebSessionPersistence {

    private static final String TAG = "WebSessionPersistence";
    private static final String PREFS_NAME = "prileria_web_session";

    private final SharedPreferences prefs;

    public WebSessionPersistence(Context context) {
        this.prefs = context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** Host of an http(s) URL, or null for anything else. */
    public static String allowedHostFor(String webUrl) {
        if (webUrl == null) return null;
        try {
            Uri uri = Uri.parse(webUrl.trim());
            String scheme = uri.getScheme();
            if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) return null;
            String host = uri.getHost();
            return host != null && !host.isEmpty() ? host.toLowerCase() : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Applies one change reported by the hook.
     * payload: {"storage":"local"|"session", "action":"set"|"remove"|"clear", "key":..., "value":...}
     */
    public synchronized void onStorageChangedFromJs(String host, String payload) {
        if (host == null || payload == null) return;
        try {
            JSONObject change = new JSONObject(payload);
            String storage = change.optString("storage");
            if (!"local".equals(storage) && !"session".equals(storage)) return;
            String action = change.optString("action");
            String key = change.isNull("key") ? null : change.optString("key");

            JSONObject kept = getStoredJson(host);
            JSONObject area = kept.optJSONObject(storage);
            if (area == null) area = new JSONObject();

            switch (action) {
                case "set":
                    if (key == null) return;
                    area.put(key, change.isNull("value") ? "" : change.optString("value"));
                    break;
                case "remove":
                    if (key == null) return;
                    area.remove(key);
                    break;
                case "clear":
                    area = new JSONObject();
                    break;
                default:
                    return;
            }
            kept.put(storage, area);
            prefs.edit().putString(host, kept.toString()).apply();
            Log.d(TAG, host + " " + storage + " " + action + (key != null ? " " + key : ""));
        } catch (Exception e) {
            Log.w(TAG, "onStorageChangedFromJs: bad payload: " + e.getMessage());
        }
    }

    /** What is kept for the host: {"local":{...}, "session":{...}} (empty object if nothing). */
    public synchronized JSONObject getStoredJson(String host) {
        String json = host != null ? prefs.getString(host, null) : null;
        if (json != null) {
            try {
                return new JSONObject(json);
            } catch (Exception e) {
                Log.w(TAG, "getStoredJson: dropping unreadable copy for " + host);
            }
        }
        return new JSONObject();
    }

    /** Forgets everything kept for the host (sign-out). */
    public synchronized void clear(String host) {
        if (host != null) prefs.edit().remove(host).apply();
    }
}
