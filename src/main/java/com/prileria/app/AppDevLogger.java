package com.prileria.app;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * AppDevLogger — central singleton that collects app events for the
 * in-app Developer Mode panel.
 *
 * Log it from anywhere: AppDevLogger.getInstance().log(...)
 *
 * Entries are stored in a thread-safe list and can be read back with
 * getAll() / getByType().
 */
public class AppDevLogger {

    private static final String TAG = "AppDevLogger";
    private static final int    MAX_ENTRIES = 500;

    // ─── Entry types ────────────────────────────────────────────────────────
    public static final int TYPE_LOG     = 0;   // regular app event
    public static final int TYPE_NETWORK = 1;   // HTTP request / response
    public static final int TYPE_CALL    = 2;   // call lifecycle event
    public static final int TYPE_ERROR   = 3;   // error / exception

    // ─── Level for regular entries ──────────────────────────────────────────
    public static final int LEVEL_DEBUG   = 0;
    public static final int LEVEL_INFO    = 1;
    public static final int LEVEL_WARN    = 2;
    public static final int LEVEL_ERROR   = 3;
    public static final int LEVEL_SUCCESS = 4;

    // ─── Singleton ──────────────────────────────────────────────────────────
    private static volatile AppDevLogger instance;

    // ─── Data model ─────────────────────────────────────────────────────────
    public static class LogEntry {
        public final long   timestamp;
        public final String time;
        public final int    type;
        public final int    level;
        public final String tag;
        public final String message;
        /** Optional extra detail, e.g. the request/response summary of network entries. */
        public final String detail;

        public LogEntry(int type, int level, String tag, String message, String detail) {
            this.timestamp = System.currentTimeMillis();
            // A new formatter is built for each entry because SimpleDateFormat instances are not
            // thread-safe and entries can be created from any thread. Locale.US keeps the digits
            // ASCII regardless of the device locale, e.g. "14:03:07.042".
            this.time      = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US)
                                 .format(new Date(timestamp));
            this.type      = type;
            this.level     = level;
            this.tag       = tag;
            this.message   = message;
            this.detail    = detail;
        }
    }

    // ─── Listener (called on the thread that logged the entry) ──────────────
    public interface OnNewEntryListener {
        void onNewEntry(LogEntry entry);
    }

    // ─── Internal state ─────────────────────────────────────────────────────
    private final CopyOnWriteArrayList<LogEntry> entries = new CopyOnWriteArrayList<>();
    private final List<OnNewEntryListener>       listeners = new CopyOnWriteArrayList<>();

    private AppDevLogger() {}

    public static AppDevLogger getInstance() {
        if (instance == null) {
            synchronized (AppDevLogger.class) {
                // The second null check inside the lock stops two threads that both saw null from
                // each creating an instance. The volatile field makes the fully built instance
                // visible to other threads.
                if (instance == null) instance = new AppDevLogger();
            }
        }
        return instance;
    }

    // ════════════════════════════════════════════════════════════════════════
    //  PUBLIC LOGGING API
    // ════════════════════════════════════════════════════════════════════════

    public void log(int type, int level, String tag, String message, String detail) {
        LogEntry entry = new LogEntry(type, level, tag, message, detail);
        // The new entry is appended first and the oldest is trimmed afterwards. Each call adds one
        // entry and removes at most one, so the list does not grow past MAX_ENTRIES through this
        // path.
        entries.add(entry);
        // Trim oldest entries to keep memory bounded
        if (entries.size() > MAX_ENTRIES) entries.remove(0);

        // Also mirror to Android Log so adb logcat still works
        String logMsg = "[" + tag + "] " + message
                + (detail != null && !detail.isEmpty() ? " | " + detail : "");
        // An unrecognised level writes nothing to logcat, but the entry is still stored and still
        // delivered to listeners.
        switch (level) {
            case LEVEL_ERROR:   Log.e(TAG, logMsg); break;
            case LEVEL_WARN:    Log.w(TAG, logMsg); break;
            case LEVEL_INFO:    Log.i(TAG, logMsg); break;
            case LEVEL_SUCCESS: Log.i(TAG, "✔ " + logMsg); break;
            case LEVEL_DEBUG:   Log.d(TAG, logMsg); break;
        }

        // Notify registered listeners
        for (OnNewEntryListener l : listeners) {
            // Exceptions from a listener are swallowed so that one failing listener neither stops
            // the others from being notified nor propagates into the code that called log().
            try { l.onNewEntry(entry); } catch (Exception ignored) {}
        }
    }

    // Convenience overloads
    public void d(String tag, String msg)  { log(TYPE_LOG, LEVEL_DEBUG,   tag, msg, null); }
    public void i(String tag, String msg)  { log(TYPE_LOG, LEVEL_INFO,    tag, msg, null); }
    public void w(String tag, String msg)  { log(TYPE_LOG, LEVEL_WARN,    tag, msg, null); }
    public void e(String tag, String msg)  { log(TYPE_LOG, LEVEL_ERROR,   tag, msg, null); }
    public void ok(String tag, String msg) { log(TYPE_LOG, LEVEL_SUCCESS, tag, msg, null); }

    /**
     * Log a network request / response in a structured way.
     *
     * @param method  "GET" / "POST" etc.
     * @param url     full URL
     * @param code    HTTP response code
     * @param detail  optional extra info (error message, response snippet, etc.)
     */
    public void network(String method, String url, int code, String detail) {
        // HTTP status maps to level as follows: 200–299 is SUCCESS, 400 and above is ERROR, and
        // everything else is INFO. For example, 204 gives SUCCESS, 304 gives INFO, 503 gives
        // ERROR, and a code of 0 or -1 falls through to INFO.
        int level = (code >= 200 && code < 300) ? LEVEL_SUCCESS
                  : (code >= 400)                ? LEVEL_ERROR : LEVEL_INFO;
        log(TYPE_NETWORK, level, "Network",
                method + " " + url + " → " + code,
                detail);
    }

    /**
     * Log a network request with full request/response details.
     * Produces a single log entry with a structured detail block.
     *
     * @param method          HTTP method
     * @param url             full URL
     * @param requestHeaders  formatted headers string (one per line)
     * @param requestBody     body / fields snippet (optional)
     * @param responseCode    HTTP status code
     * @param responseHeaders formatted response headers (one per line)
     * @param responseBody    response body snippet (optional)
     */
    public void networkFull(String method, String url,
                             String requestHeaders, String requestBody,
                             int responseCode, String responseHeaders,
                             String responseBody) {
        // This uses the same status-to-level mapping as network(), so both variants colour a given
        // status code identically.
        int level = (responseCode >= 200 && responseCode < 300) ? LEVEL_SUCCESS
                  : (responseCode >= 400)                        ? LEVEL_ERROR : LEVEL_INFO;

        StringBuilder sb = new StringBuilder();
        sb.append("══════ REQUEST ══════\n");
        sb.append(method).append(" ").append(url).append("\n\n");
        if (requestHeaders != null && !requestHeaders.isEmpty()) {
            sb.append("── Headers ──\n").append(requestHeaders).append("\n");
        }
        if (requestBody != null && !requestBody.isEmpty()) {
            sb.append("── Body / Fields ──\n").append(requestBody).append("\n");
        }
        // The leading newline leaves a blank line between the request and response sections even
        // when no request body was appended.
        sb.append("\n══════ RESPONSE ══════\n");
        sb.append("Status: ").append(responseCode).append("\n\n");
        if (responseHeaders != null && !responseHeaders.isEmpty()) {
            sb.append("── Headers ──\n").append(responseHeaders).append("\n");
        }
        if (responseBody != null && !responseBody.isEmpty()) {
            sb.append("── Body ──\n").append(responseBody).append("\n");
        }

        // The title has the same "METHOD url → code" shape as network(), so the two kinds of
        // entries list alike.
        String title = method + " " + url + " → " + responseCode;
        log(TYPE_NETWORK, level, "Network", title, sb.toString());
    }

    /**
     * Log a failed network request.
     */
    public void networkError(String method, String url, String error) {
        // If error is null or empty, the logcat mirror shows only the title line.
        log(TYPE_NETWORK, LEVEL_ERROR, "Network",
                method + " " + url + " → ERROR", error);
    }

    /** Log a call-lifecycle event. */
    public void callEvent(String event, String state, String detail) {
        // The message takes the form "event | state", and detail is passed through unchanged.
        log(TYPE_CALL, LEVEL_INFO, "Call", event + " | " + state, detail);
    }

    // ════════════════════════════════════════════════════════════════════════
    //  READ API
    // ════════════════════════════════════════════════════════════════════════

    public List<LogEntry> getAll() {
        // This returns a copy, so callers may sort or modify the result without touching the
        // stored entries.
        return new ArrayList<>(entries);
    }

    public List<LogEntry> getByType(int type) {
        List<LogEntry> out = new ArrayList<>();
        // Iterating a CopyOnWriteArrayList walks a snapshot, so concurrent log() calls cannot
        // cause a ConcurrentModificationException here.
        for (LogEntry e : entries) if (e.type == type) out.add(e);
        return out;
    }

    public void clear() {
        // Only the stored entries are cleared; registered listeners stay attached.
        entries.clear();
    }

    // ════════════════════════════════════════════════════════════════════════
    //  LISTENER MANAGEMENT
    // ════════════════════════════════════════════════════════════════════════

    public void addListener(OnNewEntryListener l) {
        // A listener that is already present, as judged by equals(), is not added again, so it is
        // notified once per entry.
        if (!listeners.contains(l)) listeners.add(l);
    }

    public void removeListener(OnNewEntryListener l) {
        listeners.remove(l);
    }
}
