/*
 * Chooses the bearer token for uploading one recording, preferring the token saved with that
 * path's pending-upload metadata. bearerHeader then wraps it as an Authorization header map.
 */
package com.prileria.app.helpers;

import com.prileria.app.settings.SettingsManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Resolves the token used to authorize a recording upload.
 *
 * Precedence:
 *   1. auth_token in the pending upload metadata for the given path
 *   2. SettingsManager.getCurrentCallAuthToken()
 *   3. SettingsManager.getAuthToken()
 */
public final class AuthTokenResolver {

    private AuthTokenResolver() {}

    /** Returns the resolved token, or "" if none is available. */
    public static String resolve(SettingsManager settings, String normalizedPath) {
        if (normalizedPath != null) {
            String pendingMeta = settings.getPendingUploadMeta(normalizedPath);
            if (pendingMeta != null && !pendingMeta.isEmpty()) {
                // Metadata that is not valid JSON, or that lacks a non-empty auth_token, falls
                // through to the next source instead of failing.
                try {
                    JSONObject meta = new JSONObject(pendingMeta);
                    String tok = meta.optString("auth_token", "");
                    if (tok != null && !tok.isEmpty()) return tok;
                } catch (Exception ignored) {}
            }
        }

        String currentCallToken = settings.getCurrentCallAuthToken();
        if (currentCallToken != null && !currentCallToken.isEmpty()) return currentCallToken;

        String fallback = settings.getAuthToken();
        return fallback != null ? fallback : "";
    }

    public static Map<String, String> bearerHeader(SettingsManager settings, String normalizedPath) {
        String token = resolve(settings, normalizedPath);
        // Returns null rather than an empty map when no token resolves, so callers must check
        // before adding headers.
        if (token == null || token.isEmpty()) return null;
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + token);
        return headers;
    }
}
