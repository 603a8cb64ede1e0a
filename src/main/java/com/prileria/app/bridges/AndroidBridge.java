/*
 * Connects a WebView page to native Android features: JavaScript calls these @JavascriptInterface
 * methods, which answer with a value or JSON string, and hand UI or long-running work to the
 * main-thread handler or a new worker thread. Most calls forward to the shared CallRecorderModule
 * or SettingsManager, or to a NotificationApiService built per call. Caught exceptions become
 * {"success":false,"error":CODE,"message":...} through errorJson. State shared between calls lives
 * in SettingsManager (lead and session ids, auth token, web URL, storage entries) and in
 * MainActivity's static folder-picker callback. Sync and delete-all return at once and report
 * their outcome later through activity.sendEventToWebView.
 */
package com.prileria.app.bridges;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.prileria.app.AppDevLogger;
import com.prileria.app.DevToolsActivity;
import com.prileria.app.MainActivity;
import com.prileria.app.SettingsActivity;
import com.prileria.app.helpers.WebSessionPersistence;
import com.prileria.app.modules.CallRecorderModule;
import com.prileria.app.services.CallAccessibilityService;
import com.prileria.app.services.NotificationApiService;
import com.prileria.app.services.StorageRecordingManager;
import com.prileria.app.settings.SettingsManager;

import java.lang.reflect.Method;
import java.util.List;

import org.json.JSONObject;

/**
 * WebView JavaScript Bridge
 * Exposes native Android functionality to the web frontend (pure WebView app).
 * Every @JavascriptInterface method MUST be thread-safe: @JavascriptInterface
 * methods are called from a background thread, so any UI work must be posted
 * to the main thread via {@link #mainHandler}.
 */
public class AndroidBridge {
    private static final String TAG = "AndroidBridge";

    /**
     * Serves as the Context for system services, toasts and intents. It is also the target for
     * WebView events, navigation and the delete-confirmation request.
     */
    private final MainActivity      activity;
    /**
     * Recording, playback, call-log, file and call-monitoring calls are forwarded here. Most
     * forwards map exceptions to an error code. isRecording, stopAudio, getCurrentRecordingPath,
     * getRecordingsDirectory and the monitoring calls have no try block, so anything the recorder
     * throws leaves the bridge method.
     */
    private final CallRecorderModule recorder;
    /**
     * Fetched once in the constructor. Lead id, session id, auth token, web URL and the generic
     * storage entries written through this bridge are all kept here.
     */
    private final SettingsManager   settings;
    /**
     * Bound to the main looper, so every runnable posted to it runs on the UI thread. Toasts,
     * activity launches and WebView reloads go through it because bridge methods arrive on a
     * different thread.
     */
    private final Handler           mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Needs a live MainActivity, because many methods use its context, its WebView event sending
     * and its navigation.
     */
    public AndroidBridge(MainActivity activity, CallRecorderModule recorder) {
        this.activity = activity;
        this.recorder = recorder;
        this.settings = SettingsManager.getInstance(activity);
    }

    // =========================================================
    // UI Helpers
    // =========================================================

    @JavascriptInterface
    public void showToast(String message) {
        // Posted rather than shown directly, because Toast.makeText on a thread without a Looper
        // throws.
        mainHandler.post(() ->
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show());
    }

    // =========================================================
    // Speaker Controls
    // =========================================================

    @JavascriptInterface
    public void enableSpeaker() {
        Log.d(TAG, "enableSpeaker() called from JS");
        // The audio change runs later on the UI thread, so an isSpeakerOn call made right after
        // this returns may still read false until the runnable has run. Communication mode is set
        // before routing to the speaker. A null AudioManager does nothing, and exceptions are only
        // logged.
        mainHandler.post(() -> {
            try {
                AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
                if (audioManager != null) {
                    audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                    audioManager.setSpeakerphoneOn(true);
                    Log.d(TAG, "Speaker enabled");
                    Toast.makeText(activity, "Speaker enabled", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                Log.e(TAG, "Failed to enable speaker: " + e.getMessage());
            }
        });
    }

    @JavascriptInterface
    public void disableSpeaker() {
        mainHandler.post(() -> {
            try {
                AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
                if (audioManager != null) {
                    // Reverses enableSpeaker's order: speaker routing is turned off first, then
                    // the mode returns to normal. Unlike the enable path, no toast is shown.
                    audioManager.setSpeakerphoneOn(false);
                    audioManager.setMode(AudioManager.MODE_NORMAL);
                    Log.d(TAG, "Speaker disabled");
                }
            } catch (Exception e) {
                Log.e(TAG, "Failed to disable speaker: " + e.getMessage());
            }
        });
    }

    @JavascriptInterface
    public boolean isSpeakerOn() {
        // Read directly on the calling thread without posting. A null AudioManager or any
        // exception reads as false.
        try {
            AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            return audioManager != null && audioManager.isSpeakerphoneOn();
        } catch (Exception e) {
            return false;
        }
    }

    // =========================================================
    // Recording
    // =========================================================

    @JavascriptInterface
    public String startRecording(String phoneNumber) {
        AppDevLogger.getInstance().i(TAG, "startRecording: " + phoneNumber);
        try {
            // The recorder's string is returned unchanged. Only an exception becomes START_FAILED
            // JSON carrying the exception message; a null message turns into Unknown error.
            String result = recorder.startRecording(phoneNumber);
            AppDevLogger.getInstance().ok(TAG, "Recording started → " + phoneNumber);
            return result;
        } catch (Exception e) {
            AppDevLogger.getInstance().e(TAG, "startRecording error: " + e.getMessage());
            Log.e(TAG, "startRecording error: " + e.getMessage());
            return errorJson("START_FAILED", e.getMessage());
        }
    }

    @JavascriptInterface
    public String stopRecording() {
        AppDevLogger.getInstance().i(TAG, "stopRecording called");
        try {
            // Same pattern as startRecording, with the STOP_FAILED code.
            String result = recorder.stopRecording();
            AppDevLogger.getInstance().ok(TAG, "Recording stopped");
            return result;
        } catch (Exception e) {
            AppDevLogger.getInstance().e(TAG, "stopRecording error: " + e.getMessage());
            Log.e(TAG, "stopRecording error: " + e.getMessage());
            return errorJson("STOP_FAILED", e.getMessage());
        }
    }

    @JavascriptInterface
    public boolean isRecording() {
        // No try block; the recorder's answer is returned as is.
        return recorder.isRecording();
    }

    @JavascriptInterface
    public void setSessionId(String sessionId) {
        // A null or empty id clears the stored session instead of storing an empty string, so
        // setSessionId('') acts as a reset.
        if (sessionId != null && !sessionId.isEmpty()) {
            settings.setCurrentSessionId(sessionId);
            Log.d(TAG, "setSessionId: stored sessionId=" + sessionId);
        } else {
            settings.clearCurrentSessionId();
        }
    }

    @JavascriptInterface
    public String getCurrentRecordingPath() {
        String path = recorder.getCurrentRecordingPath();
        // Null from the recorder becomes an empty string, so JS receives "" rather than null when
        // the recorder has no current path.
        return path != null ? path : "";
    }

    @JavascriptInterface
    public String getRecordingsDirectory() {
        return recorder.getRecordingsDirectory().getAbsolutePath();
    }

    // =========================================================
    // Audio Playback
    // =========================================================

    @JavascriptInterface
    public String playAudio(String filePath) {
        try {
            // Each playback call forwards to the recorder and maps a thrown exception to its own
            // code: PLAY_FAILED, PAUSE_FAILED, RESUME_FAILED, SEEK_FAILED or STATUS_ERROR.
            // stopAudio has no such wrapper.
            return recorder.playAudio(filePath);
        } catch (Exception e) {
            return errorJson("PLAY_FAILED", e.getMessage());
        }
    }

    @JavascriptInterface
    public String pauseAudio() {
        try {
            return recorder.pauseAudio();
        } catch (Exception e) {
            return errorJson("PAUSE_FAILED", e.getMessage());
        }
    }

    @JavascriptInterface
    public String resumeAudio() {
        try {
            return recorder.resumeAudio();
        } catch (Exception e) {
            return errorJson("RESUME_FAILED", e.getMessage());
        }
    }

    @JavascriptInterface
    public void stopAudio() {
        recorder.stopAudio();
    }

    @JavascriptInterface
    public String seekTo(int position) {
        try {
            // The position is forwarded untouched; the bridge does no range check.
            return recorder.seekTo(position);
        } catch (Exception e) {
            return errorJson("SEEK_FAILED", e.getMessage());
        }
    }

    @JavascriptInterface
    public String getPlaybackStatus() {
        try {
            return recorder.getPlaybackStatus();
        } catch (Exception e) {
            return errorJson("STATUS_ERROR", e.getMessage());
        }
    }

    // =========================================================
    // Phone Actions
    // =========================================================

    @JavascriptInterface
    public String makeCall(String phoneNumber) {
        // Delegates with a null lead and a null session. The three-argument version therefore
        // clears both stored ids instead of keeping earlier ones.
        return makeCall(phoneNumber, null, null);
    }

    @JavascriptInterface
    public String makeCall(String phoneNumber, String leadId) {
        // A null session id means the stored session is cleared for this call.
        return makeCall(phoneNumber, leadId, null);
    }

    @JavascriptInterface
    public String makeCall(String phoneNumber, String leadId, String sessionId) {
        try {
            // Null or empty input is rejected with INVALID_NUMBER before anything is stored.
            if (phoneNumber == null || phoneNumber.isEmpty()) {
                AppDevLogger.getInstance().log(AppDevLogger.TYPE_CALL, AppDevLogger.LEVEL_ERROR, TAG,
                        "makeCall: empty number", null);
                return errorJson("INVALID_NUMBER", "Phone number is required");
            }
            // Removes everything except digits, plus, star and hash, so the tel: URI carries only
            // dialable characters. For example, "(555) 123-4567" becomes "5551234567", and "*21#"
            // is kept as is.
            phoneNumber = phoneNumber.replaceAll("[^0-9+*#]", "");

            // Traced cases: "42" stores 42; "0" or "-3" clears, since only positive ids are kept;
            // "abc" throws NumberFormatException and also clears; null or empty clears. Each call
            // therefore sets or resets the lead id and never keeps one from an earlier call.
            if (leadId != null && !leadId.isEmpty()) {
                try {
                    long parsed = Long.parseLong(leadId);
                    if (parsed > 0) {
                        settings.setCurrentLeadId(parsed);
                        Log.d(TAG, "makeCall: stored leadId=" + parsed);
                    } else {
                        settings.clearCurrentLeadId();
                    }
                } catch (NumberFormatException e) {
                    settings.clearCurrentLeadId();
                }
            } else {
                settings.clearCurrentLeadId();
            }

            // Follows setSessionId's rule: a non-empty id is stored, null or empty clears.
            if (sessionId != null && !sessionId.isEmpty()) {
                settings.setCurrentSessionId(sessionId);
                Log.d(TAG, "makeCall: stored sessionId=" + sessionId);
            } else {
                settings.clearCurrentSessionId();
            }

            AppDevLogger.getInstance().callEvent("MAKE_CALL", phoneNumber,
                    "Initiating call" + (leadId != null ? " leadId=" + leadId : "")
                            + (sessionId != null ? " sessionId=" + sessionId : ""));

            // ACTION_CALL places the call without showing the dialer, which requires the
            // CALL_PHONE permission. Without it, startActivity throws the SecurityException caught
            // below.
            Intent intent = new Intent(Intent.ACTION_CALL);
            intent.setData(Uri.parse("tel:" + phoneNumber));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
            return successJson("Call initiated to " + phoneNumber);
        } catch (SecurityException e) {
            AppDevLogger.getInstance().log(AppDevLogger.TYPE_CALL, AppDevLogger.LEVEL_ERROR, TAG,
                    "makeCall: permission denied", e.getMessage());
            return errorJson("PERMISSION_DENIED", "CALL_PHONE permission not granted");
        } catch (Exception e) {
            AppDevLogger.getInstance().log(AppDevLogger.TYPE_CALL, AppDevLogger.LEVEL_ERROR, TAG,
                    "makeCall failed", e.getMessage());
            return errorJson("CALL_FAILED", e.getMessage());
        }
    }

    @JavascriptInterface
    public String openDialer(String phoneNumber) {
        try {
            // Unlike makeCall, null is accepted here and becomes an empty number, giving a bare
            // tel: URI. ACTION_DIAL only opens the dialer with the number filled in and needs no
            // call permission.
            if (phoneNumber != null) {
                phoneNumber = phoneNumber.replaceAll("[^0-9+*#]", "");
            } else {
                phoneNumber = "";
            }
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + phoneNumber));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
            return successJson("Dialer opened");
        } catch (Exception e) {
            return errorJson("DIALER_FAILED", e.getMessage());
        }
    }

    @JavascriptInterface
    public String getCallLogs(int limit) {
        try {
            // The limit is passed straight through with no bounds check in the bridge.
            return recorder.getCallLogs(limit);
        } catch (Exception e) {
            return errorJson("CALL_LOG_ERROR", e.getMessage());
        }
    }

    // =========================================================
    // File Operations
    // =========================================================

    @JavascriptInterface
    public String listAudioFiles(String directoryPath) {
        try {
            // File-operation calls forward the raw argument and return the recorder's JSON
            // unchanged on success. Any exception maps to the method's own error code.
            return recorder.listAudioFiles(directoryPath);
        } catch (Exception e) {
            return errorJson("LIST_FILES_ERROR", e.getMessage());
        }
    }

    @JavascriptInterface
    public String getCommonRecordingFolders() {
        try {
            return recorder.getCommonRecordingFolders();
        } catch (Exception e) {
            return errorJson("FOLDER_ERROR", e.getMessage());
        }
    }

    @JavascriptInterface
    public String getExternalStoragePath() {
        try {
            return recorder.getExternalStoragePath();
        } catch (Exception e) {
            return errorJson("STORAGE_ERROR", e.getMessage());
        }
    }

    @JavascriptInterface
    public String checkDirectoryExists(String path) {
        try {
            return recorder.checkDirectoryExists(path);
        } catch (Exception e) {
            return errorJson("DIR_CHECK_ERROR", e.getMessage());
        }
    }

    /** Opens the folder picker; the result is reported to JS as a WebView event. */
    @JavascriptInterface
    public void openFolderPicker() {
        // Building the intent and launching it both happen on the UI thread. The read and
        // persistable grant flags request lasting access to the chosen tree. EXTRA_INITIAL_URI
        // only exists from API 26, hence the version check, and sets where the picker starts.
        mainHandler.post(() -> {
            try {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                        Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    intent.putExtra(
                            DocumentsContract.EXTRA_INITIAL_URI,
                            Uri.parse("content://com.android.externalstorage.documents/tree/primary%3A"));
                }

                // Report the picked folder (or error) back to the WebView
                MainActivity.folderPickerCallback = new MainActivity.FolderPickerCallback() {
                    // The callback is a static field on MainActivity, so it is assigned before the
                    // picker launches, and a second openFolderPicker call replaces the first. Path
                    // and error are escaped with escapeJson because the JSON is built by
                    // concatenation. For example, a path a"b is sent as a\"b.
                    @Override
                    public void onResult(String path) {
                        activity.sendEventToWebView("onFolderPicked",
                                "{\"path\":\"" + escapeJson(path) + "\"}");
                    }
                    @Override
                    public void onError(String error) {
                        activity.sendEventToWebView("onFolderPickError",
                                "{\"error\":\"" + escapeJson(error) + "\"}");
                    }
                };

                // REQUEST_FOLDER_PICKER tags this request for the activity's result handling. A
                // failure while launching is only logged, and no onFolderPickError event is sent
                // for it.
                activity.startActivityForResult(intent, MainActivity.REQUEST_FOLDER_PICKER);
            } catch (Exception e) {
                Log.e(TAG, "openFolderPicker error: " + e.getMessage());
            }
        });
    }

    // =========================================================
    // Accessibility Service
    // =========================================================

    @JavascriptInterface
    public String isAccessibilityServiceEnabled() {
        try {
            // Builds the component name as package/fully.qualified.ClassName, the form used in the
            // ENABLED_ACCESSIBILITY_SERVICES secure setting. That setting is a colon-separated
            // list and can be null when nothing is enabled.
            String serviceName = activity.getPackageName() + "/" +
                    CallAccessibilityService.class.getCanonicalName();
            String enabledServices = Settings.Secure.getString(
                    activity.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            // Uses a plain substring test on that list. enabled comes from the system setting,
            // while running comes from the service's own static flag. The two are reported
            // separately and may disagree.
            boolean isEnabled = enabledServices != null && enabledServices.contains(serviceName);
            boolean isRunning = CallAccessibilityService.isServiceRunning();

            JSONObject result = new JSONObject();
            result.put("enabled", isEnabled);
            result.put("running", isRunning);
            return result.toString();
        } catch (Exception e) {
            return errorJson("CHECK_FAILED", e.getMessage());
        }
    }

    @JavascriptInterface
    public void openAccessibilitySettings() {
        // The settings screen is launched on the UI thread. Nothing reports back from here, so JS
        // must call isAccessibilityServiceEnabled again to see the outcome.
        mainHandler.post(() -> {
            try {
                Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
            } catch (Exception e) {
                Log.e(TAG, "Failed to open accessibility settings: " + e.getMessage());
            }
        });
    }

    @JavascriptInterface
    public void startCallStateMonitoring() {
        // Forwarded on the bridge thread with no try block and no thread switch.
        recorder.startCallStateMonitoring();
    }

    @JavascriptInterface
    public void stopCallStateMonitoring() {
        recorder.stopCallStateMonitoring();
    }

    // =========================================================
    // Settings
    // =========================================================

    @JavascriptInterface
    public String getSettings() {
        // Returns the settings manager's own JSON form unchanged.
        return settings.toJson();
    }

    @JavascriptInterface
    public void setSetting(String key, String value) {
        try {
            // Switching on a null key throws NullPointerException, which the catch below only
            // logs. Unknown keys match no case and are ignored without error. Boolean keys use
            // Boolean.parseBoolean, so only "true" in any letter case stores true; "1" or "yes"
            // store false.
            switch (key) {
                case "recording_method":
                    settings.setRecordingMethod(value);
                    break;
                case "server_url":
                    settings.setServerUrl(value);
                    break;
                case "auto_sync_enabled":
                    settings.setAutoSyncEnabled(Boolean.parseBoolean(value));
                    break;
                case "fallback_recording_enabled":
                    settings.setFallbackRecordingEnabled(Boolean.parseBoolean(value));
                    break;
                case "call_notifications":
                    settings.setCallNotificationsEnabled(Boolean.parseBoolean(value));
                    break;
                case "sync_notifications":
                    settings.setSyncNotificationsEnabled(Boolean.parseBoolean(value));
                    break;
                case "dev_tools_enabled":
                    // Besides storing the flag, the change is pushed to the page as
                    // onDevToolsChanged, for example {"enabled":true}.
                    settings.setDevToolsEnabled(Boolean.parseBoolean(value));
                    boolean devToolsEnabled = Boolean.parseBoolean(value);
                    activity.sendEventToWebView("onDevToolsChanged",
                            "{\"enabled\":" + devToolsEnabled + "}");
                    break;
                case "recordings_folder":
                    settings.setRecordingsFolder(value);
                    break;
                case "web_url":
                    settings.setWebUrl(value);
                    break;
                case "auth_token":
                    settings.setAuthToken(value);
                    break;
                case "auth_user_data":
                    settings.setAuthUserData(value);
                    break;
            }
        } catch (Exception e) {
            Log.e(TAG, "setSetting error: " + e.getMessage());
        }
    }

    @JavascriptInterface
    public String getServerUrl() {
        // Plain getters and setters on the settings manager, with no validation in the bridge.
        return settings.getServerUrl();
    }

    @JavascriptInterface
    public void setServerUrl(String url) {
        settings.setServerUrl(url);
    }

    @JavascriptInterface
    public String getRecordingMethod() {
        return settings.getRecordingMethod();
    }

    @JavascriptInterface
    public boolean isAutoSyncEnabled() {
        return settings.isAutoSyncEnabled();
    }

    // =========================================================
    // Recording Settings (auto-record toggle)
    // =========================================================

    @JavascriptInterface
    public boolean isAutoRecordEnabled() {
        // Reads and writes the settings manager's auto-record-calls flag directly.
        return settings.isAutoRecordCallsEnabled();
    }

    @JavascriptInterface
    public void setAutoRecordEnabled(boolean enabled) {
        settings.setAutoRecordCallsEnabled(enabled);
    }

    // =========================================================
    // Sync
    // =========================================================

    @JavascriptInterface
    public void syncNow() {
        // The first entry logs status 0 because no request has been made yet. The success entry
        // below logs 200 once syncing has finished.
        AppDevLogger.getInstance().network("POST", settings.getServerUrl() + "/sync", 0, "Sync started");
        mainHandler.post(() ->
                Toast.makeText(activity, "Starting sync...", Toast.LENGTH_SHORT).show());
        // Sync runs on a new thread so the bridge call returns at once. The count from
        // syncAllNewRecordings goes to the log, a toast and the onSyncComplete event.
        new Thread(() -> {
            try {
                StorageRecordingManager manager = new StorageRecordingManager(activity);
                int synced = manager.syncAllNewRecordings();
                AppDevLogger.getInstance().network("POST", settings.getServerUrl() + "/sync", 200,
                        "Synced " + synced + " recording(s)");
                mainHandler.post(() ->
                        Toast.makeText(activity, "Synced " + synced + " recording(s)",
                                Toast.LENGTH_SHORT).show());

                // Payload example: 3 synced gives {"success":true,"synced":3}. This event is sent
                // from the worker thread, not through the main handler.
                JSONObject event = new JSONObject();
                event.put("success", true);
                event.put("synced", synced);
                activity.sendEventToWebView("onSyncComplete", event.toString());
            } catch (Exception e) {
                // On failure the error goes to the dev logger and logcat, and the toast shows the
                // exception message.
                AppDevLogger.getInstance().networkError("POST", settings.getServerUrl() + "/sync", e.getMessage());
                Log.e(TAG, "Sync error: " + e.getMessage());
                mainHandler.post(() ->
                        Toast.makeText(activity, "Sync failed: " + e.getMessage(),
                                Toast.LENGTH_SHORT).show());
            }
        }).start();
    }

    // =========================================================
    // Delete Recordings
    // =========================================================

    /**
     * JS call: AndroidBridge.deleteAllRecordings()
     *
     * Returns an IMMEDIATE acknowledgement JSON so the WebView button never blocks.
     * The actual deletion runs on a background thread:
     *
     *   - API < 30 : StorageRecordingManager.deleteAllRecordings() runs directly,
     *     then "onDeleteAllRecordingsComplete" fires with the result.
     *
     *   - API 30+  : the collected recording URIs are handed to the activity, which
     *     asks the user to confirm the deletion. "onDeleteAllRecordingsComplete"
     *     fires via the result callback; if the user cancels, the event carries
     *     { cancelled: true } so the PWA can re-enable its button.
     *
     * Return value: {"success":true,"pendingConfirmation":true|false}
     */
    @JavascriptInterface
    public String deleteAllRecordings() {
        AppDevLogger.getInstance().i(TAG, "deleteAllRecordings called from JS");

        // With no configured folder, this path both fires a failure onDeleteAllRecordingsComplete
        // event and returns a NO_FOLDER error. JS sees the failure whether it reads the return
        // value or listens for the event.
        String folderPath = settings.getRecordingsFolder();
        if (folderPath == null || folderPath.isEmpty()) {
            AppDevLogger.getInstance().w(TAG, "deleteAllRecordings: no recordings folder configured");
            fireDeleteAllEvent(false, 0, false, "No recordings folder configured");
            return errorJson("NO_FOLDER", "No recordings folder configured");
        }

        // ── Android 11+ (API 30) ─────────────────────────────────────────────
        // Deletion goes through an OS confirmation request launched by the activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {

            // Step 1: collect URIs on a background thread
            mainHandler.post(() ->
                    Toast.makeText(activity, "Finding recordings…", Toast.LENGTH_SHORT).show());

            // URI collection runs on a worker thread. Its result is then posted to the main
            // handler, because the confirmation request is launched from the activity on the UI
            // thread.
            new Thread(() -> {
                try {
                    StorageRecordingManager manager = new StorageRecordingManager(activity);
                    List<Uri> uris = manager.collectAllRecordingUris();

                    mainHandler.post(() -> {
                        // An empty list is reported as success with 0 deleted plus a message, and
                        // no confirmation is requested.
                        if (uris.isEmpty()) {
                            Toast.makeText(activity, "No recordings found to delete.", Toast.LENGTH_SHORT).show();
                            fireDeleteAllEvent(true, 0, false, "No recordings found to delete");
                            return;
                        }

                        // Captured before the request so the callback can report how many URIs
                        // were submitted. On confirmation, this count is what the event lists as
                        // deleted.
                        final int totalCount = uris.size();

                        // Step 2: show OS delete-confirmation dialog
                        activity.launchDeleteRecordingsRequest(uris, confirmed -> {
                            // On confirm, the stored synced-file and pending-upload records are
                            // cleared. Event trace: 5 URIs confirmed gives
                            // {"success":true,"deleted":5}; a cancel gives
                            // {"success":false,"deleted":5,"cancelled":true}.
                            if (confirmed) {
                                // OS confirmed and deleted the files; clear app metadata
                                settings.clearSyncedFiles();
                                settings.clearPendingUploads();
                                AppDevLogger.getInstance().ok(TAG,
                                        "deleteAllRecordings: OS confirmed deletion of " + totalCount + " file(s)");
                            } else {
                                AppDevLogger.getInstance().w(TAG,
                                        "deleteAllRecordings: OS delete sheet cancelled");
                            }
                            // Always fire — PWA listens for the cancelled state too
                            fireDeleteAllEvent(confirmed, totalCount, !confirmed, null);
                        });
                    });

                } catch (Exception e) {
                    // Only failures during URI collection land here. Code that runs later, inside
                    // the posted runnable or the confirmation callback, is outside this try.
                    Log.e(TAG, "deleteAllRecordings (API30+) error: " + e.getMessage());
                    mainHandler.post(() -> {
                        Toast.makeText(activity, "Delete failed: " + e.getMessage(), Toast.LENGTH_LONG).show();
                        fireDeleteAllEvent(false, 0, false, e.getMessage());
                    });
                }
            }).start();

            // Return immediate ack so the PWA button is disabled while the dialog is open
            return ackDeleteJson(true);
        }

        // ── Android < 11 (API ≤ 29) ──────────────────────────────────────────
        // Delete directly.
        mainHandler.post(() ->
                Toast.makeText(activity, "Deleting recordings…", Toast.LENGTH_SHORT).show());

        // Below API 30, the manager deletes on this worker thread and returns the count. A count
        // of 0 is still success but carries a no-recordings message.
        new Thread(() -> {
            try {
                StorageRecordingManager manager = new StorageRecordingManager(activity);
                int deleted = manager.deleteAllRecordings();

                AppDevLogger.getInstance().ok(TAG, "deleteAllRecordings: deleted " + deleted + " file(s)");

                // Example: 4 deleted gives the toast "Deleted 4 recording(s)." and the event
                // {"success":true,"deleted":4}. 0 gives {"success":true,"deleted":0,"message":"No
                // recordings found to delete"}.
                mainHandler.post(() -> {
                    String toastMsg = (deleted == 0)
                            ? "No recordings found to delete."
                            : "Deleted " + deleted + " recording(s).";
                    Toast.makeText(activity, toastMsg, Toast.LENGTH_LONG).show();
                    fireDeleteAllEvent(true, deleted, false,
                            deleted == 0 ? "No recordings found to delete" : null);
                });

            } catch (IllegalStateException e) {
                // IllegalStateException and SecurityException are caught before Exception, as Java
                // requires the narrower catches first. Every failure path shows a long toast and
                // fires an event with success false and 0 deleted. The permission case uses a
                // fixed message.
                Log.w(TAG, "deleteAllRecordings: " + e.getMessage());
                mainHandler.post(() -> {
                    Toast.makeText(activity, "Delete failed: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    fireDeleteAllEvent(false, 0, false, e.getMessage());
                });
            } catch (SecurityException e) {
                Log.e(TAG, "deleteAllRecordings – permission denied: " + e.getMessage());
                mainHandler.post(() -> {
                    Toast.makeText(activity,
                            "Permission denied. Cannot access the recordings folder.",
                            Toast.LENGTH_LONG).show();
                    fireDeleteAllEvent(false, 0, false, "Permission denied");
                });
            } catch (Exception e) {
                Log.e(TAG, "deleteAllRecordings – unexpected error: " + e.getMessage());
                mainHandler.post(() -> {
                    Toast.makeText(activity, "Unexpected error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    fireDeleteAllEvent(false, 0, false, e.getMessage());
                });
            }
        }).start();

        // Returned before the worker finishes. pendingConfirmation false tells JS that no system
        // confirmation will appear.
        return ackDeleteJson(false);
    }

    @JavascriptInterface
    public void openSettingsScreen() {
        // Explicit intent to the settings screen, started from the activity itself on the UI
        // thread.
        mainHandler.post(() -> {
            try {
                Intent intent = new Intent(activity, SettingsActivity.class);
                activity.startActivity(intent);
            } catch (Exception e) {
                Log.e(TAG, "openSettingsScreen error: " + e.getMessage());
            }
        });
    }

    // =========================================================
    // Dev Tools
    // =========================================================

    /**
     * Opens the Dev Tools screen natively as a full Activity.
     * Called from the WebView when the user taps "Open Dev Tools".
     * The native screen always opens regardless of the devToolsEnabled setting.
     */
    @JavascriptInterface
    public void openDevTools() {
        // The open is logged inside the posted runnable, so the entry is written only when the
        // launch is about to be attempted.
        mainHandler.post(() -> {
            try {
                AppDevLogger.getInstance().i(TAG, "Dev Tools opened from WebView");
                Intent intent = new Intent(activity, DevToolsActivity.class);
                activity.startActivity(intent);
            } catch (Exception e) {
                Log.e(TAG, "openDevTools error: " + e.getMessage());
            }
        });
    }

    // =========================================================
    // Permissions & Settings
    // =========================================================

    @JavascriptInterface
    public void openAppSettings() {
        mainHandler.post(() -> {
            try {
                // Uri.fromParts yields package:<this app's package>, which points the system
                // app-details screen at this app.
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
            } catch (Exception e) {
                Log.e(TAG, "openAppSettings error: " + e.getMessage());
            }
        });
    }

    @JavascriptInterface
    public void requestPermissions() {
        mainHandler.post(() -> {
            try {
                // Looks up requestEssentialPermissions by name on the activity's runtime class.
                // getDeclaredMethod finds only methods declared in that exact class, private ones
                // included, and setAccessible lets a private one be invoked. If the method is
                // renamed or removed, nothing fails at compile time; the NoSuchMethodException is
                // only logged.
                Method method =
                        activity.getClass().getDeclaredMethod("requestEssentialPermissions");
                method.setAccessible(true);
                method.invoke(activity);
            } catch (Exception e) {
                Log.e(TAG, "requestPermissions error: " + e.getMessage());
            }
        });
    }

    // =========================================================
    // App Info
    // =========================================================

    @JavascriptInterface
    public String getDeviceInfo() {
        try {
            // A JSONException from put falls back to an empty object "{}".
            JSONObject info = new JSONObject();
            info.put("manufacturer", Build.MANUFACTURER);
            info.put("model",        Build.MODEL);
            info.put("sdkVersion",   Build.VERSION.SDK_INT);
            info.put("release",      Build.VERSION.RELEASE);
            info.put("packageName",  activity.getPackageName());
            return info.toString();
        } catch (Exception e) {
            return "{}";
        }
    }

    // =========================================================
    // In-app navigation (SPA deep-link / hash URL support)
    // =========================================================

    /**
     * Navigate the WebView to a given in-app route.
     * Called from JS: AndroidBridge.navigateTo('#/dashboard');
     *
     * @param route  Hash fragment (#/dashboard) or full URL
     */
    @JavascriptInterface
    public void navigateTo(String route) {
        Log.d(TAG, "navigateTo: " + route);
        // navigateTo and openDeepLink both pass their argument unchanged to the same activity
        // method, so the two entry points behave alike. loadUrl goes to loadWebUrl instead.
        activity.navigateTo(route);
    }

    /**
     * Deep-link entry point: handle an in-app URI or a full https:// URL.
     * In a pure WebView app this simply navigates the WebView.
     */
    @JavascriptInterface
    public void openDeepLink(String uri) {
        Log.d(TAG, "openDeepLink: " + uri);
        activity.navigateTo(uri);
    }

    /**
     * Load a URL into the WebView.
     */
    @JavascriptInterface
    public void loadUrl(String url) {
        Log.d(TAG, "loadUrl: " + url);
        activity.loadWebUrl(url);
    }

    // =========================================================
    // Notification Service
    // =========================================================

    /**
     * Call this after a successful web login to configure the notification
     * service and register the FCM token.
     *
     * @param token     JWT auth token from the web login response
     * @param userId    Current user's ID
     * @param userRole  Current user's role
     * @param userName  Current user's display name
     */
    @JavascriptInterface
    public void loginNotificationService(String token, String userId,
                                         String userRole, String userName) {
        Log.d(TAG, "loginNotificationService userId=" + userId);
        // Persist token first
        settings.setAuthToken(token);
        // A fresh NotificationApiService is built for each call here and in the methods below; no
        // instance is kept between calls.
        new NotificationApiService(activity)
                .setAuthAndRegisterAsync(token, userId, userRole, userName);
    }

    /**
     * @deprecated Kept for backward compatibility only — it does NOT store the auth
     * token.  Use {@link #loginNotificationService(String, String, String, String)} instead.
     */
    @JavascriptInterface
    @Deprecated
    public void loginNotificationServiceLegacy(String email, String password, String name) {
        Log.d(TAG, "loginNotificationService (legacy) userId=" + email);
        new NotificationApiService(activity)
                .loginAndRegisterAsync(email, password, name);
    }

    /**
     * Call this on logout: revokes the FCM token at the backend and clears the stored notification JWT.
     */
    @JavascriptInterface
    public void logoutNotificationService() {
        Log.d(TAG, "logoutNotificationService – revoking FCM token");
        // The revoke call is started before the stored notification JWT is set to null.
        new NotificationApiService(activity).revokeDeviceTokenAsync();
        settings.setNotificationJwt(null);
    }

    /** Get the stored FCM token. */
    @JavascriptInterface
    public String getFcmToken() {
        return settings.getFcmToken();
    }

    /** Re-register FCM token with current auth (manual trigger from JS). */
    @JavascriptInterface
    public void registerFcmToken() {
        String fcmToken = settings.getFcmToken();
        // A null or empty stored token means nothing is registered and only a warning is logged.
        if (fcmToken != null && !fcmToken.isEmpty()) {
            new NotificationApiService(activity).registerDeviceTokenAsync(fcmToken);
        } else {
            Log.w(TAG, "registerFcmToken: no FCM token available");
        }
    }

    /** Get unread notification count. */
    @JavascriptInterface
    public String getUnreadNotificationCount() {
        // Built by concatenation, so the count is inserted as returned; 3 gives {"count":3}. These
        // notification getters run synchronously on the bridge thread, and JS waits for their
        // result.
        return "{\"count\":" + new NotificationApiService(activity).getUnreadCount() + "}";
    }

    /** Get notifications for current user. */
    @JavascriptInterface
    public String getMyNotifications() {
        // Uses the fixed arguments 1, 20 and null. A null response becomes "{}" instead of null.
        JSONObject json = new NotificationApiService(activity)
                .getMyNotifications(1, 20, null);
        return json != null ? json.toString() : "{}";
    }

    /** Mark a notification as read. */
    @JavascriptInterface
    public String markNotificationRead(String notificationId) {
        // Whatever markAsRead returns is converted with String.valueOf, so JS receives its text
        // form.
        return String.valueOf(new NotificationApiService(activity).markAsRead(notificationId));
    }

    // =========================================================
    // Auth Token  (update JWT after web login so sync uploads work)
    // =========================================================

    /**
     * Called by web JS after login / token refresh to keep the Android
     * process in sync with the latest JWT.
     *
     * @param token     JWT access token
     * @param userData  JSON string with user object (may be null)
     */
    @JavascriptInterface
    public void setAuthToken(String token, String userData) {
        Log.d(TAG, "setAuthToken: storing JWT");
        // The token is always overwritten, even with null. User data is replaced only when
        // non-empty, so a refresh that passes null keeps the previous profile.
        settings.setAuthToken(token);
        if (userData != null && !userData.isEmpty()) {
            settings.setAuthUserData(userData);
        }
    }

    /** Retrieve the currently stored JWT token (may be null). */
    @JavascriptInterface
    public String getAuthToken() {
        return settings.getAuthToken();
    }

    /** Retrieve stored user profile JSON (may be null). */
    @JavascriptInterface
    public String getAuthUserData() {
        return settings.getAuthUserData();
    }

    // =========================================================
    // Sign-Out notification from web layer
    // =========================================================

    /**
     * Called by the web layer when the user signs out.
     *
     * Clears the native session state (lead, call start time, auth data),
     * logs out of the notification service and reloads the web URL.
     * The recorder is not stopped.
     */
    @JavascriptInterface
    public void onUserSignOut(String payload) {
        // onUserSignOut, handleSignOut and clearAuthData all end in handleNativeSignOut.
        // clearAuthData passes null, so its log line shows every field as (missing).
        handleNativeSignOut(payload);
    }

    @JavascriptInterface
    public void handleSignOut(String payload) {
        handleNativeSignOut(payload);
    }

    @JavascriptInterface
    public void clearAuthData() {
        handleNativeSignOut(null);
    }

    // ====================================================
    // Web-storage persistence bridge
    // ====================================================

    /**
     * Called by the JS hook injected into the WebView when
     * window.localStorage / window.sessionStorage is mutated. Hands the
     * payload off to {@link WebSessionPersistence} for the current web host.
     */
    @JavascriptInterface
    public void onStorageChanged(String payload) {
        try {
            // Changes are dropped when the activity has no persistence helper, or when
            // allowedHostFor returns null for the configured web URL. Exceptions are only logged
            // at warning level.
            WebSessionPersistence wsp = activity.getWebSessionPersistence();
            if (wsp == null) return;
            // Scope to the currently configured web origin
            String host = WebSessionPersistence.allowedHostFor(
                    settings.getWebUrl());
            if (host != null) wsp.onStorageChangedFromJs(host, payload);
        } catch (Exception e) {
            Log.w(TAG, "onStorageChanged error: " + e.getMessage());
        }
    }

    /**
     * Returns every stored key/value entry, used by the JS side to seed web storage.
     */
    @JavascriptInterface
    public String getAllStorageItems() {
        // These three storage calls go straight to the settings manager's generic entries with no
        // host scoping, unlike onStorageChanged.
        return settings.getAllEntries();
    }

    /**
     * Persist a single key/value pair via the JS hook.
     */
    @JavascriptInterface
    public void setStorageItem(String key, String value) {
        settings.setEntry(key, value);
    }

    /** Remove a single stored key. */
    @JavascriptInterface
    public void removeStorageItem(String key) {
        settings.removeEntry(key);
    }

    /**
     * put declares the checked JSONException, so a fixed minimal object serves as the fallback.
     */
    private String successJson(String message) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("success", true);
            obj.put("message", message);
            return obj.toString();
        } catch (Exception e) {
            return "{\"success\":true}";
        }
    }

    /**
     * Example: errorJson("PLAY_FAILED", null) gives
     * {"success":false,"error":"PLAY_FAILED","message":"Unknown error"}. The fallback string
     * inserts the code without escaping; every caller passes a constant code.
     */
    private String errorJson(String code, String message) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("success", false);
            obj.put("error", code);
            obj.put("message", message != null ? message : "Unknown error");
            return obj.toString();
        } catch (Exception e) {
            return "{\"success\":false,\"error\":\"" + code + "\"}";
        }
    }

    /**
     * Returns an immediate acknowledgement JSON for a deleteAllRecordings() call.
     *
     * @param pendingConfirmation {@code true} when the Android 11+ OS delete-confirmation
     *                            is requested and the PWA should disable its button
     *                            until the {@code onDeleteAllRecordingsComplete} event fires.
     *                            {@code false} = deletion runs directly in the background.
     */
    private String ackDeleteJson(boolean pendingConfirmation) {
        // Example: true gives an object with success true, pendingConfirmation true and the
        // message "Delete request accepted".
        try {
            JSONObject ack = new JSONObject();
            ack.put("success", true);
            ack.put("pendingConfirmation", pendingConfirmation);
            ack.put("message", "Delete request accepted");
            return ack.toString();
        } catch (Exception e) {
            return "{\"success\":true,\"pendingConfirmation\":" + pendingConfirmation + "}";
        }
    }

    /**
     * Fires the {@code onDeleteAllRecordingsComplete} event on the WebView so the
     * PWA JS can react (show a toast / update UI) without needing to parse the
     * immediate bridge return value.
     *
     * @param success   {@code true} when the operation succeeded
     * @param deleted   number of files deleted
     * @param cancelled {@code true} when the user dismissed the OS confirmation sheet
     * @param message   optional human-readable status
     */
    private void fireDeleteAllEvent(boolean success, int deleted,
                                    boolean cancelled, String message) {
        try {
            JSONObject event = new JSONObject();
            event.put("success", success);
            event.put("deleted", deleted);
            // Optional keys are added only when meaningful: cancelled only when true, message only
            // when non-empty. For example, (false, 0, false, "Permission denied") gives success
            // false, deleted 0 and that message, with no cancelled key.
            if (cancelled) event.put("cancelled", true);
            if (message != null && !message.isEmpty()) event.put("message", message);
            activity.sendEventToWebView("onDeleteAllRecordingsComplete", event.toString());
        } catch (Exception e) {
            Log.w(TAG, "fireDeleteAllEvent error: " + e.getMessage());
        }
    }

    private void handleNativeSignOut(String payload) {
        JSONObject info = null;
        // The payload is used only to build the log line. Blank or unparsable input leaves info
        // null and every field at its default, and sign-out still goes ahead.
        if (payload != null && !payload.trim().isEmpty()) {
            try {
                info = new JSONObject(payload);
            } catch (Exception e) {
                Log.w(TAG, "handleNativeSignOut: failed to parse payload: " + e.getMessage());
            }
        }

        // optString and optBoolean return defaults for absent keys instead of throwing. For
        // example, {"userId":"7"} logs userId=7 role=(missing) email=(missing) tokenPresent=false.
        String userId = info != null ? info.optString("userId", "") : "";
        String role = info != null ? info.optString("role", "") : "";
        String email = info != null ? info.optString("email", "") : "";
        boolean tokenPresent = info != null && info.optBoolean("tokenPresent", false);
        String timestamp = info != null ? info.optString("timestamp", "") : "";

        String logDetails = "userId=" + (userId.isEmpty() ? "(missing)" : userId)
                + " role=" + (role.isEmpty() ? "(missing)" : role)
                + " email=" + (email.isEmpty() ? "(missing)" : email)
                + " tokenPresent=" + tokenPresent
                + (timestamp.isEmpty() ? "" : " timestamp=" + timestamp);

        Log.d(TAG, "handleNativeSignOut: " + logDetails);
        AppDevLogger.getInstance().i(TAG, "SIGN_OUT " + logDetails);

        // Each cleanup step has its own try, so a failure in activity cleanup or notification
        // logout does not stop the lead id, call start time and auth data from being cleared.
        try { activity.handleNativeSignOut(); } catch (Exception e) { Log.w(TAG, "handleNativeSignOut: activity cleanup failed: " + e.getMessage()); }
        try { logoutNotificationService(); } catch (Exception e) { Log.w(TAG, "handleNativeSignOut: notification logout failed: " + e.getMessage()); }
        try {
            settings.clearCurrentLeadId();
            settings.clearCallStartTime();
            settings.clearAuthData();
        } catch (Exception e) {
            Log.w(TAG, "handleNativeSignOut: auth cleanup failed: " + e.getMessage());
        }

        // The reload is posted to the UI thread because the WebView must be driven from there. It
        // runs after the settings above are cleared, and the web URL is read when the runnable
        // executes.
        mainHandler.post(() -> {
            try {
                activity.loadWebUrl(settings.getWebUrl());
            } catch (Exception e) {
                Log.w(TAG, "handleNativeSignOut: failed to reload login state: " + e.getMessage());
            }
        });
    }

    private String escapeJson(String value) {
        // Null becomes an empty string. Backslashes are doubled first so the backslashes added for
        // quotes and line breaks are not doubled again. Input C:\a"b becomes C:\\a\"b. Only
        // backslash, quote, newline and carriage return are escaped.
        if (value == null) return "";
        return value.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "\\r");
    }
}
