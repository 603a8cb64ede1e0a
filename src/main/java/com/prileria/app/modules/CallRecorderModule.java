package com.prileria.app.modules;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.CallLog;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.prileria.app.AppDevLogger;
import com.prileria.app.helpers.AudioMimeHelper;
import com.prileria.app.helpers.CallTrackingPermissions;
import com.prileria.app.services.AutoUploadService;
import com.prileria.app.settings.SettingsManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Call recording, playback, call log and recording-folder access for {@code AndroidBridge}.
 *
 * Every method that answers the web front end returns a JSON string; failures throw and the
 * bridge turns them into its error JSON. A stopped recording is uploaded in the background
 * through {@link AutoUploadService} when auto sync is on, otherwise queued as a pending upload.
 */
public class CallRecorderModule {
    private static final String TAG = "CallRecorderModule";

    /** Folders (under external storage) where phones and recorder apps keep call recordings. */
    private static final String[] COMMON_RECORDING_FOLDERS = {
            "Recordings",
            "Recordings/Call",
            "Call",
            "CallRecordings",
            "Call Recordings",
            "MIUI/sound_recorder/call_rec",
            "Music/Recordings",
            "Sounds/CallRecord",
            "Record/Call",
            "PhoneRecord",
    };

    private final Context         context;
    private final SettingsManager settings;

    // Recording state
    private MediaRecorder mediaRecorder;
    private String        currentRecordingPath;
    private String        currentPhoneNumber;
    private String        currentCallType = "outgoing";
    private long          recordingStartTime;     // wall clock, for the upload's call times
    private long          recordingStartElapsed;  // monotonic, for the duration

    // Playback state
    private MediaPlayer mediaPlayer;
    private String      currentPlaybackPath;

    // Call-state monitoring
    private TelephonyManager  telephonyManager;
    private Object            callStateListener;   // PhoneStateListener or TelephonyCallback
    private int               lastCallState = TelephonyManager.CALL_STATE_IDLE;
    private String            lastIncomingNumber;

    public CallRecorderModule(Context context) {
        this.context  = context.getApplicationContext();
        this.settings = SettingsManager.getInstance(context);
    }

    // =========================================================
    // Recording
    // =========================================================

    public synchronized String startRecording(String phoneNumber) throws Exception {
        if (mediaRecorder != null) {
            throw new IllegalStateException("Recording already in progress");
        }
        File dir = getRecordingsDirectory();
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IllegalStateException("Cannot create recordings directory: " + dir);
        }
        String number = phoneNumber != null ? phoneNumber : "";
        String stamp  = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        String safe   = number.replaceAll("[^0-9+]", "");
        File file = new File(dir, "call_" + (safe.isEmpty() ? "unknown" : safe) + "_" + stamp + ".m4a");

        MediaRecorder recorder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? new MediaRecorder(context) : new MediaRecorder();
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setAudioEncodingBitRate(128000);
            recorder.setAudioSamplingRate(44100);
            recorder.setOutputFile(file.getAbsolutePath());
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            recorder.release();
            throw e;
        }

        mediaRecorder        = recorder;
        currentRecordingPath = file.getAbsolutePath();
        currentPhoneNumber   = number;
        recordingStartTime   = System.currentTimeMillis();
        recordingStartElapsed = SystemClock.elapsedRealtime();
        settings.setCurrentCallAuthToken(settings.getAuthToken());
        settings.setCallStartTime(recordingStartTime);

        Log.d(TAG, "Recording started: " + currentRecordingPath);
        AppDevLogger.getInstance().callEvent("RECORDING_STARTED", number, currentRecordingPath);

        JSONObject result = new JSONObject();
        result.put("success", true);
        result.put("filePath", currentRecordingPath);
        result.put("fileName", file.getName());
        result.put("phoneNumber", number);
        result.put("startTime", recordingStartTime);
        return result.toString();
    }

    public synchronized String stopRecording() throws Exception {
        if (mediaRecorder == null) {
            throw new IllegalStateException("No recording in progress");
        }
        MediaRecorder recorder = mediaRecorder;
        String path     = currentRecordingPath;
        String number   = currentPhoneNumber;
        String callType = currentCallType;
        long   start    = recordingStartTime;
        long   started  = recordingStartElapsed;
        mediaRecorder        = null;
        currentRecordingPath = null;
        currentPhoneNumber   = null;
        currentCallType      = "outgoing";
        try {
            recorder.stop();
        } finally {
            recorder.release();
        }

        long end      = System.currentTimeMillis();
        int  duration = (int) ((SystemClock.elapsedRealtime() - started) / 1000);
        File file     = new File(path);
        long size     = file.length();

        Log.d(TAG, "Recording stopped: " + path + " (" + duration + "s, " + size + " bytes)");
        AppDevLogger.getInstance().callEvent("RECORDING_STOPPED", number,
                path + " | " + duration + "s");

        handOff(path, number, callType, duration, start, end, size);

        JSONObject result = new JSONObject();
        result.put("success", true);
        result.put("filePath", path);
        result.put("fileName", file.getName());
        result.put("duration", duration);
        result.put("fileSize", size);
        return result.toString();
    }

    /** Uploads the stopped recording (auto sync on) or queues it as a pending upload. */
    private void handOff(String path, String number, String callType, int duration,
                         long start, long end, long size) throws Exception {
        if (settings.isAutoSyncEnabled()) {
            AutoUploadService uploader = new AutoUploadService(context);
            uploader.setCallback(new AutoUploadService.UploadCallback() {
                @Override
                public void onUploadSuccess(String filePath, JSONObject response) {
                    AppDevLogger.getInstance().ok(TAG, "Auto upload done: " + filePath);
                }
                @Override
                public void onUploadFailed(String filePath, String error) {
                    AppDevLogger.getInstance().w(TAG, "Auto upload failed, queued: " + error);
                }
            });
            new Thread(() -> uploader.uploadRecording(path, "Unknown", callType, number,
                    duration, start, end, size), "RecordingUpload").start();
        } else {
            // Queued with the call's auth token (AuthTokenResolver: the current call token)
            new AutoUploadService(context).queuePending(path, "Unknown", callType, number, duration,
                    start, end, size, settings.getCurrentLeadId(), settings.getCurrentSessionId());
            AppDevLogger.getInstance().i(TAG, "Auto sync off, queued for upload: " + path);
        }
    }

    public synchronized boolean isRecording() {
        return mediaRecorder != null;
    }

    public synchronized String getCurrentRecordingPath() {
        return currentRecordingPath;
    }

    /** The recordings folder setting if set, else the app's own external "Recordings" folder. */
    public File getRecordingsDirectory() {
        String folder = settings.getRecordingsFolder();
        if (folder != null && !folder.isEmpty()) return new File(folder);
        File dir = context.getExternalFilesDir("Recordings");
        return dir != null ? dir : new File(context.getFilesDir(), "Recordings");
    }

    // =========================================================
    // Playback
    // =========================================================

    public synchronized String playAudio(String filePath) throws Exception {
        File file = new File(filePath != null ? filePath : "");
        if (!file.isFile()) throw new FileNotFoundException("File not found: " + filePath);
        stopAudio();

        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(file.getAbsolutePath());
            player.prepare();
        } catch (Exception e) {
            player.release();
            throw e;
        }
        player.setOnCompletionListener(mp -> {
            AppDevLogger.getInstance().d(TAG, "Playback completed: " + currentPlaybackPath);
        });
        player.start();
        mediaPlayer         = player;
        currentPlaybackPath = file.getAbsolutePath();

        JSONObject result = new JSONObject();
        result.put("success", true);
        result.put("filePath", currentPlaybackPath);
        result.put("duration", player.getDuration());
        return result.toString();
    }

    public synchronized String pauseAudio() throws Exception {
        requirePlayer().pause();
        return positionJson();
    }

    public synchronized String resumeAudio() throws Exception {
        requirePlayer().start();
        return positionJson();
    }

    public synchronized void stopAudio() {
        if (mediaPlayer == null) return;
        try {
            if (mediaPlayer.isPlaying()) mediaPlayer.stop();
        } catch (IllegalStateException e) {
            Log.w(TAG, "stopAudio: " + e.getMessage());
        }
        mediaPlayer.release();
        mediaPlayer         = null;
        currentPlaybackPath = null;
    }

    public synchronized String seekTo(int positionMs) throws Exception {
        // Seeking completes asynchronously: answer with the requested position.
        requirePlayer().seekTo(positionMs);
        JSONObject result = new JSONObject();
        result.put("success", true);
        result.put("position", positionMs);
        return result.toString();
    }

    public synchronized String getPlaybackStatus() throws Exception {
        JSONObject status = new JSONObject();
        if (mediaPlayer == null) {
            status.put("isPlaying", false);
            status.put("position", 0);
            status.put("duration", 0);
            return status.toString();
        }
        status.put("isPlaying", mediaPlayer.isPlaying());
        status.put("position", mediaPlayer.getCurrentPosition());
        status.put("duration", mediaPlayer.getDuration());
        status.put("filePath", currentPlaybackPath);
        return status.toString();
    }

    private MediaPlayer requirePlayer() {
        if (mediaPlayer == null) throw new IllegalStateException("No audio loaded");
        return mediaPlayer;
    }

    private String positionJson() throws Exception {
        JSONObject result = new JSONObject();
        result.put("success", true);
        result.put("position", mediaPlayer.getCurrentPosition());
        result.put("isPlaying", mediaPlayer.isPlaying());
        return result.toString();
    }

    // =========================================================
    // Call Log
    // =========================================================

    /** The newest {@code limit} calls from the call log. */
    public String getCallLogs(int limit) throws Exception {
        String[] projection = {
                CallLog.Calls.NUMBER, CallLog.Calls.TYPE, CallLog.Calls.DATE, CallLog.Calls.DURATION
        };
        JSONArray calls = new JSONArray();
        try (Cursor c = context.getContentResolver().query(CallLog.Calls.CONTENT_URI,
                projection, null, null, CallLog.Calls.DATE + " DESC")) {
            while (c != null && calls.length() < limit && c.moveToNext()) {
                JSONObject call = new JSONObject();
                call.put("number", c.getString(0));
                call.put("type", callTypeName(c.getInt(1)));
                call.put("date", c.getLong(2));
                call.put("duration", c.getLong(3));
                calls.put(call);
            }
        }
        JSONObject result = new JSONObject();
        result.put("success", true);
        result.put("calls", calls);
        result.put("count", calls.length());
        return result.toString();
    }

    private static String callTypeName(int type) {
        switch (type) {
            case CallLog.Calls.INCOMING_TYPE: return "incoming";
            case CallLog.Calls.OUTGOING_TYPE: return "outgoing";
            case CallLog.Calls.MISSED_TYPE:   return "missed";
            case CallLog.Calls.REJECTED_TYPE: return "rejected";
            case CallLog.Calls.BLOCKED_TYPE:  return "blocked";
            default:                          return "unknown";
        }
    }

    // =========================================================
    // File Operations
    // =========================================================

    public String listAudioFiles(String directoryPath) throws Exception {
        File dir = new File(directoryPath != null ? directoryPath : "");
        if (!dir.isDirectory()) throw new FileNotFoundException("Directory not found: " + directoryPath);
        File[] files = dir.listFiles();
        JSONArray list = new JSONArray();
        if (files != null) {
            Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
            for (File f : files) {
                if (!f.isFile() || !AudioMimeHelper.isAudioFile(f.getName())) continue;
                JSONObject item = new JSONObject();
                item.put("name", f.getName());
                item.put("path", f.getAbsolutePath());
                item.put("size", f.length());
                item.put("mimeType", AudioMimeHelper.getMimeType(f.getName()));
                item.put("lastModified", f.lastModified());
                list.put(item);
            }
        }
        JSONObject result = new JSONObject();
        result.put("success", true);
        result.put("files", list);
        result.put("count", list.length());
        return result.toString();
    }

    public String getCommonRecordingFolders() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        JSONArray folders = new JSONArray();
        for (String name : COMMON_RECORDING_FOLDERS) {
            File dir = new File(root, name);
            JSONObject item = new JSONObject();
            item.put("name", name);
            item.put("path", dir.getAbsolutePath());
            item.put("exists", dir.isDirectory());
            folders.put(item);
        }
        JSONObject result = new JSONObject();
        result.put("success", true);
        result.put("folders", folders);
        return result.toString();
    }

    public String getExternalStoragePath() throws Exception {
        JSONObject result = new JSONObject();
        result.put("success", true);
        result.put("path", Environment.getExternalStorageDirectory().getAbsolutePath());
        return result.toString();
    }

    public String checkDirectoryExists(String path) throws Exception {
        File dir = new File(path != null ? path : "");
        JSONObject result = new JSONObject();
        result.put("success", true);
        result.put("path", dir.getAbsolutePath());
        result.put("exists", dir.isDirectory());
        result.put("readable", dir.isDirectory() && dir.canRead());
        return result.toString();
    }

    // =========================================================
    // Call-State Monitoring
    // =========================================================

    public synchronized void startCallStateMonitoring() {
        if (callStateListener != null) return;
        if (!CallTrackingPermissions.hasAllPermissions(context)) {
            AppDevLogger.getInstance().w(TAG, "Call monitoring not started, missing permissions: "
                    + CallTrackingPermissions.getMissingPermissions(context));
            return;
        }
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            AppDevLogger.getInstance().e(TAG, "Call monitoring not started: no TelephonyManager");
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            CallStateCallback callback = new CallStateCallback();
            telephonyManager.registerTelephonyCallback(context.getMainExecutor(), callback);
            callStateListener = callback;
        } else {
            PhoneStateListener listener = new PhoneStateListener() {
                @Override
                public void onCallStateChanged(int state, String phoneNumber) {
                    onCallState(state, phoneNumber);
                }
            };
            telephonyManager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
            callStateListener = listener;
        }
        AppDevLogger.getInstance().callEvent("MONITORING_STARTED", "IDLE", null);
    }

    public synchronized void stopCallStateMonitoring() {
        if (callStateListener == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && callStateListener instanceof TelephonyCallback) {
            telephonyManager.unregisterTelephonyCallback((TelephonyCallback) callStateListener);
        } else {
            telephonyManager.listen((PhoneStateListener) callStateListener,
                    PhoneStateListener.LISTEN_NONE);
        }
        callStateListener = null;
        lastCallState     = TelephonyManager.CALL_STATE_IDLE;
        AppDevLogger.getInstance().callEvent("MONITORING_STOPPED", "IDLE", null);
    }

    private class CallStateCallback extends TelephonyCallback
            implements TelephonyCallback.CallStateListener {
        @Override
        public void onCallStateChanged(int state) {
            onCallState(state, null);
        }
    }

    /** Logs the call state; with auto record on, off-hook starts and idle stops a recording. */
    private synchronized void onCallState(int state, String phoneNumber) {
        String number = phoneNumber != null && !phoneNumber.isEmpty() ? phoneNumber : lastIncomingNumber;
        switch (state) {
            case TelephonyManager.CALL_STATE_RINGING:
                lastIncomingNumber = phoneNumber;
                AppDevLogger.getInstance().callEvent("CALL_STATE", "RINGING", number);
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                AppDevLogger.getInstance().callEvent("CALL_STATE", "OFFHOOK", number);
                if (settings.isAutoRecordCallsEnabled() && mediaRecorder == null) {
                    try {
                        startRecording(number);
                        currentCallType = lastCallState == TelephonyManager.CALL_STATE_RINGING
                                ? "incoming" : "outgoing";
                    } catch (Exception e) {
                        AppDevLogger.getInstance().e(TAG, "Auto record start failed: " + e.getMessage());
                    }
                }
                break;
            case TelephonyManager.CALL_STATE_IDLE:
                AppDevLogger.getInstance().callEvent("CALL_STATE", "IDLE", number);
                if (settings.isAutoRecordCallsEnabled() && mediaRecorder != null) {
                    try {
                        stopRecording();
                    } catch (Exception e) {
                        AppDevLogger.getInstance().e(TAG, "Auto record stop failed: " + e.getMessage());
                    }
                }
                lastIncomingNumber = null;
                break;
        }
        lastCallState = state;
    }
}
