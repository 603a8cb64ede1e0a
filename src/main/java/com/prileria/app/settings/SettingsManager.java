package com.prileria.app.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.prileria.app.config.AppConfig;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * SettingsManager – the app's settings store (one SharedPreferences file).
 *
 * Every value is stored as a string, so the Dev Tools storage panel and the
 * JS storage bridge can show and edit any key; the typed getters parse it.
 */
public class SettingsManager {

    /**
     * Evaluated once when the class loads, so a later change in AppConfig is not seen here.
     */
    public static final String DEFAULT_SERVER_URL = AppConfig.getServerUrl();

    private static final String PREFS_NAME = "prileria_settings";

    // ── Keys (the names AndroidBridge.setSetting uses) ────────────────
    public static final String KEY_RECORDING_METHOD          = "recording_method";
    public static final String KEY_SERVER_URL                = "server_url";
    public static final String KEY_AUTO_SYNC_ENABLED         = "auto_sync_enabled";
    public static final String KEY_FALLBACK_RECORDING        = "fallback_recording_enabled";
    public static final String KEY_CALL_NOTIFICATIONS        = "call_notifications";
    public static final String KEY_SYNC_NOTIFICATIONS        = "sync_notifications";
    public static final String KEY_DEV_TOOLS_ENABLED         = "dev_tools_enabled";
    public static final String KEY_RECORDINGS_FOLDER         = "recordings_folder";
    public static final String KEY_WEB_URL                   = "web_url";
    public static final String KEY_AUTH_TOKEN                = "auth_token";
    public static final String KEY_AUTH_USER_DATA            = "auth_user_data";
    public static final String KEY_AUTO_RECORD_CALLS         = "auto_record_calls";
    public static final String KEY_CURRENT_LEAD_ID           = "current_lead_id";
    public static final String KEY_CURRENT_SESSION_ID        = "current_session_id";
    public static final String KEY_CURRENT_CALL_AUTH_TOKEN   = "current_call_auth_token";
    public static final String KEY_CALL_START_TIME           = "call_start_time";
    public static final String KEY_NOTIFICATION_JWT          = "notification_jwt";
    public static final String KEY_FCM_TOKEN                 = "fcm_token";
    public static final String KEY_NOTIFICATION_SERVICE_URL  = "notification_service_url";
    public static final String KEY_PENDING_UPLOADS           = "pending_uploads";
    public static final String KEY_PENDING_UPLOAD_META       = "pending_upload_meta";
    public static final String KEY_SYNCED_FILES              = "synced_files";

    public static final String DEFAULT_RECORDING_METHOD = "native";

    private static SettingsManager instance;

    private final Context context;
    private final SharedPreferences prefs;

    /** One instance per application context. */
    public static synchronized SettingsManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        // Compared by reference: a different application context, such as a fresh one per
        // Robolectric test, replaces the instance.
        if (instance == null || instance.context != app) {
            instance = new SettingsManager(app);
        }
        return instance;
    }

    private SettingsManager(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    // ── Raw string access ─────────────────────────────────────────────

    private String get(String key) {
        // Reads through getAll() rather than getString(), so a value stored under another type,
        // such as a boolean, comes back in string form instead of throwing ClassCastException.
        Object value = prefs.getAll().get(key);
        return value != null ? String.valueOf(value) : null;
    }

    private String get(String key, String def) {
        String value = get(key);
        // An empty string counts as unset, so a key emptied through setEntry falls back to the
        // default.
        return value != null && !value.isEmpty() ? value : def;
    }

    /**
     * null removes the key. apply() writes to disk later, but SharedPreferences updates its
     * in-memory map at once, so a following get sees the new value.
     */
    private synchronized void put(String key, String value) {
        if (value == null) prefs.edit().remove(key).apply();
        else prefs.edit().putString(key, value).apply();
    }

    private boolean getBoolean(String key, boolean def) {
        String value = get(key);
        // A blank value gives the default. Anything but "true" (case ignored) parses to false, so
        // "yes" reads as false.
        if (value == null || value.trim().isEmpty()) return def;
        return Boolean.parseBoolean(value.trim());
    }

    private long getLong(String key, long def) {
        try {
            String value = get(key);
            // An empty or non-numeric value, e.g. "12a", throws NumberFormatException and gives
            // the default.
            return value != null ? Long.parseLong(value.trim()) : def;
        } catch (NumberFormatException e) {
            return def;
        }
    }

    // ── Storage bridge (Dev Tools panel, JS storage bridge) ───────────

    /** Every stored key with its value, as a JSON object string. */
    public String getAllEntries() {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, ?> e : prefs.getAll().entrySet()) {
                // Values of every type are rendered as strings, so a stored boolean shows as
                // "true". A failure part way leaves the entries read so far.
                json.put(e.getKey(), String.valueOf(e.getValue()));
            }
        } catch (Exception ignored) {}
        return json.toString();
    }

    public void setEntry(String key, String value) {
        // An empty key is ignored. A null value is stored as "" rather than removed, so the key
        // stays listed while the typed getters treat it as unset.
        if (key == null || key.isEmpty()) return;
        put(key, value != null ? value : "");
    }

    public void removeEntry(String key) {
        if (key != null) put(key, null);
    }

    // ── Settings ──────────────────────────────────────────────────────

    public String getRecordingMethod() { return get(KEY_RECORDING_METHOD, DEFAULT_RECORDING_METHOD); }
    /**
     * Like every setter taking a String, null removes the key.
     */
    public void setRecordingMethod(String method) { put(KEY_RECORDING_METHOD, method); }

    public String getServerUrl() { return get(KEY_SERVER_URL, DEFAULT_SERVER_URL); }
    public void setServerUrl(String url) { put(KEY_SERVER_URL, url); }

    public String getWebUrl() { return get(KEY_WEB_URL, AppConfig.getWebUrl()); }
    public void setWebUrl(String url) { put(KEY_WEB_URL, url); }

    public String getNotificationServiceUrl() {
        return get(KEY_NOTIFICATION_SERVICE_URL, AppConfig.getNotificationServiceUrl());
    }
    public void setNotificationServiceUrl(String url) { put(KEY_NOTIFICATION_SERVICE_URL, url); }

    public boolean isAutoSyncEnabled() { return getBoolean(KEY_AUTO_SYNC_ENABLED, true); }
    public void setAutoSyncEnabled(boolean enabled) { put(KEY_AUTO_SYNC_ENABLED, String.valueOf(enabled)); }

    public boolean isFallbackRecordingEnabled() { return getBoolean(KEY_FALLBACK_RECORDING, false); }
    public void setFallbackRecordingEnabled(boolean enabled) { put(KEY_FALLBACK_RECORDING, String.valueOf(enabled)); }

    public boolean isCallNotificationsEnabled() { return getBoolean(KEY_CALL_NOTIFICATIONS, true); }
    public void setCallNotificationsEnabled(boolean enabled) { put(KEY_CALL_NOTIFICATIONS, String.valueOf(enabled)); }

    public boolean isSyncNotificationsEnabled() { return getBoolean(KEY_SYNC_NOTIFICATIONS, true); }
    public void setSyncNotificationsEnabled(boolean enabled) { put(KEY_SYNC_NOTIFICATIONS, String.valueOf(enabled)); }

    public boolean isDevToolsEnabled() { return getBoolean(KEY_DEV_TOOLS_ENABLED, false); }
    public void setDevToolsEnabled(boolean enabled) { put(KEY_DEV_TOOLS_ENABLED, String.valueOf(enabled)); }

    public boolean isAutoRecordCallsEnabled() { return getBoolean(KEY_AUTO_RECORD_CALLS, false); }
    public void setAutoRecordCallsEnabled(boolean enabled) { put(KEY_AUTO_RECORD_CALLS, String.valueOf(enabled)); }

    /** Absolute path of the recordings folder, or null when none is set. */
    public String getRecordingsFolder() { return get(KEY_RECORDINGS_FOLDER, null); }
    public void setRecordingsFolder(String path) { put(KEY_RECORDINGS_FOLDER, path); }

    // ── Auth ──────────────────────────────────────────────────────────

    public String getAuthToken() { return get(KEY_AUTH_TOKEN); }
    public void setAuthToken(String token) { put(KEY_AUTH_TOKEN, token); }

    public String getAuthUserData() { return get(KEY_AUTH_USER_DATA); }
    public void setAuthUserData(String json) { put(KEY_AUTH_USER_DATA, json); }

    /**
     * Also drops the current call's token. The notification JWT and FCM token are kept.
     */
    public void clearAuthData() {
        put(KEY_AUTH_TOKEN, null);
        put(KEY_AUTH_USER_DATA, null);
        put(KEY_CURRENT_CALL_AUTH_TOKEN, null);
    }

    public String getNotificationJwt() { return get(KEY_NOTIFICATION_JWT); }
    /** null removes the stored JWT. */
    public void setNotificationJwt(String jwt) { put(KEY_NOTIFICATION_JWT, jwt); }

    public String getFcmToken() { return get(KEY_FCM_TOKEN); }
    public void setFcmToken(String token) { put(KEY_FCM_TOKEN, token); }

    // ── Current call ──────────────────────────────────────────────────

    /** The lead of the current call, or -1 when none. */
    public long getCurrentLeadId() { return getLong(KEY_CURRENT_LEAD_ID, -1); }
    public void setCurrentLeadId(long leadId) { put(KEY_CURRENT_LEAD_ID, String.valueOf(leadId)); }
    public void clearCurrentLeadId() { put(KEY_CURRENT_LEAD_ID, null); }

    public String getCurrentSessionId() { return get(KEY_CURRENT_SESSION_ID); }
    public void setCurrentSessionId(String sessionId) { put(KEY_CURRENT_SESSION_ID, sessionId); }
    public void clearCurrentSessionId() { put(KEY_CURRENT_SESSION_ID, null); }

    public String getCurrentCallAuthToken() { return get(KEY_CURRENT_CALL_AUTH_TOKEN); }
    public void setCurrentCallAuthToken(String token) { put(KEY_CURRENT_CALL_AUTH_TOKEN, token); }

    /** Start of the current call in epoch millis, or 0 when none. */
    public long getCallStartTime() { return getLong(KEY_CALL_START_TIME, 0); }
    public void setCallStartTime(long millis) { put(KEY_CALL_START_TIME, String.valueOf(millis)); }
    public void clearCallStartTime() { put(KEY_CALL_START_TIME, null); }

    // ── Upload bookkeeping ────────────────────────────────────────────

    private Set<String> getSet(String key) {
        Set<String> set = new LinkedHashSet<>();
        try {
            // An unparseable value gives an empty set, and a bad element keeps the ones read
            // before it. LinkedHashSet keeps stored order and drops duplicates.
            JSONArray array = new JSONArray(get(key, "[]"));
            for (int i = 0; i < array.length(); i++) set.add(array.getString(i));
        } catch (Exception ignored) {}
        return set;
    }

    private void putSet(String key, Set<String> set) {
        put(key, new JSONArray(set).toString());
    }

    private JSONObject getPendingMetaAll() {
        try {
            // An unparseable value gives an empty object, and the next write overwrites it.
            return new JSONObject(get(KEY_PENDING_UPLOAD_META, "{}"));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /** Paths of recordings waiting to be uploaded. */
    public synchronized Set<String> getPendingUploads() { return getSet(KEY_PENDING_UPLOADS); }

    /** Queues a path for upload; metaJson (the call fields, auth_token) may be null. */
    public synchronized void addPendingUpload(String path, String metaJson) {
        Set<String> set = getSet(KEY_PENDING_UPLOADS);
        set.add(path);
        putSet(KEY_PENDING_UPLOADS, set);
        if (metaJson != null) {
            try {
                JSONObject all = getPendingMetaAll();
                all.put(path, metaJson);
                put(KEY_PENDING_UPLOAD_META, all.toString());
            } catch (Exception ignored) {}
        }
    }

    public synchronized void removePendingUpload(String path) {
        Set<String> set = getSet(KEY_PENDING_UPLOADS);
        set.remove(path);
        putSet(KEY_PENDING_UPLOADS, set);
        // Metadata is removed and rewritten even when the path was not queued.
        JSONObject all = getPendingMetaAll();
        all.remove(path);
        put(KEY_PENDING_UPLOAD_META, all.toString());
    }

    /** The metadata JSON stored with a pending upload, or null. */
    public synchronized String getPendingUploadMeta(String path) {
        // optString gives "" for a missing path, so a stored empty string is also reported as
        // null.
        String meta = getPendingMetaAll().optString(path, "");
        return meta.isEmpty() ? null : meta;
    }

    /**
     * Queue and metadata are cleared together so no metadata outlives its path.
     */
    public synchronized void clearPendingUploads() {
        put(KEY_PENDING_UPLOADS, null);
        put(KEY_PENDING_UPLOAD_META, null);
    }

    public synchronized Set<String> getSyncedFiles() { return getSet(KEY_SYNCED_FILES); }

    /**
     * Parses the whole stored list on every call.
     */
    public synchronized boolean isFileSynced(String path) { return getSet(KEY_SYNCED_FILES).contains(path); }

    public synchronized void markFileSynced(String path) {
        Set<String> set = getSet(KEY_SYNCED_FILES);
        set.add(path);
        putSet(KEY_SYNCED_FILES, set);
    }

    public synchronized void clearSyncedFiles() { put(KEY_SYNCED_FILES, null); }

    // ── JSON for the web front end ────────────────────────────────────

    /** The settings, typed, for AndroidBridge.getSettings(). */
    public String toJson() {
        // Unlike getAllEntries, flags are written as JSON booleans. The folder falls back to ""
        // because org.json's put with null removes the key.
        try {
            JSONObject json = new JSONObject();
            json.put(KEY_RECORDING_METHOD, getRecordingMethod());
            json.put(KEY_SERVER_URL, getServerUrl());
            json.put(KEY_WEB_URL, getWebUrl());
            json.put(KEY_NOTIFICATION_SERVICE_URL, getNotificationServiceUrl());
            json.put(KEY_AUTO_SYNC_ENABLED, isAutoSyncEnabled());
            json.put(KEY_AUTO_RECORD_CALLS, isAutoRecordCallsEnabled());
            json.put(KEY_FALLBACK_RECORDING, isFallbackRecordingEnabled());
            json.put(KEY_CALL_NOTIFICATIONS, isCallNotificationsEnabled());
            json.put(KEY_SYNC_NOTIFICATIONS, isSyncNotificationsEnabled());
            json.put(KEY_DEV_TOOLS_ENABLED, isDevToolsEnabled());
            json.put(KEY_RECORDINGS_FOLDER, getRecordingsFolder() != null ? getRecordingsFolder() : "");
            return json.toString();
        } catch (Exception e) {
            return "{}";
        }
    }
}
