package com.prileria.app.services;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.prileria.app.helpers.AudioMimeHelper;
import com.prileria.app.settings.SettingsManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Works on the recordings folder chosen in settings (recordings_folder):
 * uploads the audio files not yet synced, lists their MediaStore URIs, deletes them.
 */
public class StorageRecordingManager {

    private static final String TAG = "StorageRecordingMgr";

    private final Context context;
    private final SettingsManager settings;

    public StorageRecordingManager(Context context) {
        this.context = context;
        this.settings = SettingsManager.getInstance(context);
    }

    // ── Sync ──────────────────────────────────────────────────────────

    /** Uploads every audio file in the folder not yet synced; returns how many were uploaded. */
    public int syncAllNewRecordings() {
        int[] uploaded = {0};
        AutoUploadService uploader = new AutoUploadService(context);
        uploader.setCallback(new AutoUploadService.UploadCallback() {
            @Override public void onUploadSuccess(String fp, JSONObject r) { uploaded[0]++; }
            @Override public void onUploadFailed(String fp, String err) {
                Log.e(TAG, "Sync failed: " + fp + " | " + err);
            }
        });
        for (File f : audioFiles()) {
            if (settings.isFileSynced(f.getAbsolutePath())) continue;
            uploader.uploadRecording(f.getAbsolutePath(), "Unknown", "unknown", null, 0,
                    f.lastModified(), f.lastModified(), f.length());
        }
        Log.d(TAG, "Synced " + uploaded[0] + " recording(s)");
        return uploaded[0];
    }

    // ── MediaStore ────────────────────────────────────────────────────

    /** The MediaStore URIs of the audio rows inside the recordings folder. */
    public List<Uri> collectAllRecordingUris() {
        File dir = folder();
        Uri collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        List<Uri> uris = new ArrayList<>();
        try (Cursor c = context.getContentResolver().query(collection,
                new String[]{MediaStore.Audio.Media._ID},
                MediaStore.Audio.Media.DATA + " LIKE ?",
                new String[]{dir.getAbsolutePath() + "/%"}, null)) {
            if (c != null) {
                while (c.moveToNext()) uris.add(ContentUris.withAppendedId(collection, c.getLong(0)));
            }
        }
        return uris;
    }

    // ── Delete ────────────────────────────────────────────────────────

    /** Deletes the folder's audio files, clears synced/pending bookkeeping; returns how many. */
    public int deleteAllRecordings() {
        int deleted = 0;
        for (File f : audioFiles()) {
            if (f.delete()) deleted++;
            else Log.w(TAG, "Could not delete " + f.getAbsolutePath());
        }
        settings.clearSyncedFiles();
        settings.clearPendingUploads();
        return deleted;
    }

    // ── Helpers ───────────────────────────────────────────────────────

    private File folder() {
        String path = settings.getRecordingsFolder();
        if (path == null || path.isEmpty()) {
            throw new IllegalStateException("No recordings folder configured");
        }
        File dir = new File(path);
        if (!dir.isDirectory()) {
            throw new IllegalStateException("Recordings folder is not a directory: " + path);
        }
        return dir;
    }

    private List<File> audioFiles() {
        List<File> result = new ArrayList<>();
        File[] files = folder().listFiles();
        if (files == null) return result;
        for (File f : files) {
            if (f.isFile() && AudioMimeHelper.isAudioFile(f.getName())) result.add(f);
        }
        return result;
    }
}
