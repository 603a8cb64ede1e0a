package com.prileria.app.services;

import android.content.Context;
import android.util.Log;

import com.prileria.app.AppDevLogger;
import com.prileria.app.settings.SettingsManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Client of the notification service.
 *
 * Base URL: SettingsManager.getNotificationServiceUrl(); every call but login sends
 * "Authorization: Bearer <notification JWT>". Every call is logged to AppDevLogger.
 * The *Async methods run on their own thread; the others block (callers use a thread).
 */
public class NotificationApiService {

    private static final String TAG = "NotificationApiService";

    private static final int TIMEOUT_MS = 15000;

    private final SettingsManager settings;

    public NotificationApiService(Context context) {
        this.settings = SettingsManager.getInstance(context);
    }

    // ── Auth + device registration ────────────────────────────────────

    /** Stores the JWT from the web login and registers the stored FCM token, if any. */
    public void setAuthAndRegisterAsync(String token, String userId, String role, String name) {
        Log.d(TAG, "setAuthAndRegister userId=" + userId + " role=" + role + " name=" + name);
        settings.setNotificationJwt(token);
        new Thread(this::registerStoredFcmToken).start();
    }

    /** Logs in at the notification service, stores the JWT it returns, registers the FCM token. */
    public void loginAndRegisterAsync(String email, String password, String name) {
        new Thread(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("email", email);
                body.put("password", password);
                body.put("name", name);
                Response r = request("POST", "/api/auth/login", body, null);
                if (r == null || !r.ok()) return;
                String jwt = new JSONObject(r.body).optString("token", "");
                if (jwt.isEmpty()) {
                    AppDevLogger.getInstance().w(TAG, "Login answered without a token");
                    return;
                }
                settings.setNotificationJwt(jwt);
                registerStoredFcmToken();
            } catch (Exception e) {
                Log.e(TAG, "loginAndRegister failed: " + e.getMessage());
            }
        }).start();
    }

    public void registerDeviceTokenAsync(String fcmToken) {
        new Thread(() -> registerDeviceToken(settings.getNotificationJwt(), fcmToken)).start();
    }

    /** Revokes the stored FCM token. JWT and token are read now: the caller clears the JWT next. */
    public void revokeDeviceTokenAsync() {
        final String jwt = settings.getNotificationJwt();
        final String fcmToken = settings.getFcmToken();
        new Thread(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("fcmToken", fcmToken != null ? fcmToken : "");
                request("POST", "/api/devices/revoke", body, jwt);
            } catch (Exception e) {
                Log.e(TAG, "revoke failed: " + e.getMessage());
            }
        }).start();
    }

    private void registerStoredFcmToken() {
        String fcmToken = settings.getFcmToken();
        if (fcmToken == null || fcmToken.isEmpty()) {
            AppDevLogger.getInstance().w(TAG, "No FCM token stored – device not registered");
            return;
        }
        registerDeviceToken(settings.getNotificationJwt(), fcmToken);
    }

    private void registerDeviceToken(String jwt, String fcmToken) {
        try {
            JSONObject body = new JSONObject();
            body.put("fcmToken", fcmToken);
            body.put("platform", "android");
            request("POST", "/api/devices/register", body, jwt);
        } catch (Exception e) {
            Log.e(TAG, "register failed: " + e.getMessage());
        }
    }

    // ── Notifications ─────────────────────────────────────────────────

    /** Unread notifications of the signed-in user; 0 on failure. */
    public int getUnreadCount() {
        Response r = request("GET", "/api/notifications/unread-count", null, settings.getNotificationJwt());
        if (r == null || !r.ok()) return 0;
        try {
            return new JSONObject(r.body).optInt("count", 0);
        } catch (Exception e) {
            return 0;
        }
    }

    /** One page of the user's notifications ({items, total, page, limit}); null on failure. */
    public JSONObject getMyNotifications(int page, int limit, String status) {
        try {
            String path = "/api/notifications/my?page=" + page + "&limit=" + limit;
            if (status != null && !status.isEmpty()) {
                path += "&status=" + URLEncoder.encode(status, "UTF-8");
            }
            Response r = request("GET", path, null, settings.getNotificationJwt());
            return r != null && r.ok() ? new JSONObject(r.body) : null;
        } catch (Exception e) {
            Log.e(TAG, "getMyNotifications failed: " + e.getMessage());
            return null;
        }
    }

    public boolean markAsRead(String id) {
        try {
            String path = "/api/notifications/" + URLEncoder.encode(id, "UTF-8") + "/read";
            Response r = request("POST", path, null, settings.getNotificationJwt());
            return r != null && r.ok();
        } catch (Exception e) {
            return false;
        }
    }

    // ── HTTP ──────────────────────────────────────────────────────────

    private static class Response {
        final int code;
        final String body;
        Response(int code, String body) { this.code = code; this.body = body; }
        boolean ok() { return code >= 200 && code < 300; }
    }

    /** Sends one request and logs it; null when it could not be sent or answered. */
    private Response request(String method, String path, JSONObject body, String jwt) {
        String base = settings.getNotificationServiceUrl();
        if (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        String url = base + path;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod(method);
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestProperty("Accept", "application/json");
            if (jwt != null && !jwt.isEmpty()) {
                conn.setRequestProperty("Authorization", "Bearer " + jwt);
            }
            if (body != null) {
                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream out = conn.getOutputStream()) { out.write(bytes); }
            }
            int code = conn.getResponseCode();
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            String text = readAll(in);
            AppDevLogger.getInstance().network(method, url, code, text);
            return new Response(code, text);
        } catch (Exception e) {
            Log.e(TAG, method + " " + url + " failed: " + e.getMessage());
            AppDevLogger.getInstance().networkError(method, url, String.valueOf(e.getMessage()));
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private static String readAll(InputStream in) throws java.io.IOException {
        if (in == null) return "";
        try (InputStream s = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = s.read(buf)) != -1) out.write(buf, 0, n);
            return out.toString("UTF-8");
        }
    }
}
