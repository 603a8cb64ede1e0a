package com.prileria.app.modules;

import static android.telephony.TelephonyManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.CallLog;
import android.telephony.TelephonyManager;

import com.prileria.app.AppDevLogger;
import com.prileria.app.settings.SettingsManager;
import com.prileria.app.testing.StandIn;
import com.prileria.app.testing.TableProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class CallRecorderModuleTest {
    private Application app;
    private SettingsManager settings;
    private CallRecorderModule m;

    /** Stand-in for the phone's call log provider. */
    public static class CallLogProvider extends TableProvider {
        @Override protected String columns() { return "number TEXT, type INTEGER, date INTEGER, duration INTEGER"; }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        settings = SettingsManager.getInstance(app);
        settings.setAuthToken("call-token");
        AppDevLogger.getInstance().clear();
        m = new CallRecorderModule(app);
    }

    @Test
    public void recordsAndHandsOffTheFile() throws Exception {
        settings.setAutoSyncEnabled(false);
        String path = new JSONObject(m.startRecording("+1 555 0100")).getString("filePath");
        assertEquals(m.getRecordingsDirectory(), new File(path).getParentFile());
        assertTrue(m.isRecording());
        assertEquals(path, m.getCurrentRecordingPath());
        assertThrows(IllegalStateException.class, () -> m.startRecording("+1 555 0199"));
        SystemClock.sleep(3000);
        JSONObject stopped = new JSONObject(m.stopRecording());
        assertEquals(path, stopped.getString("filePath"));
        assertEquals(3, stopped.getInt("duration"));
        assertFalse(m.isRecording());
        assertThrows(IllegalStateException.class, m::stopRecording);
        assertTrue(settings.getPendingUploads().contains(path));
        assertEquals("call-token", new JSONObject(settings.getPendingUploadMeta(path)).getString("auth_token"));

        settings.setServerUrl(StandIn.url());
        settings.setAutoSyncEnabled(true);
        String p2 = new JSONObject(m.startRecording("+1 555 0101")).getString("filePath");
        Files.write(new File(p2).toPath(), new byte[4096]);
        m.stopRecording();
        for (int i = 0; i < 100 && !settings.isFileSynced(p2); i++) Thread.sleep(100);
        assertTrue(settings.isFileSynced(p2));
        assertFalse(settings.getPendingUploads().contains(p2));
    }

    @Test
    public void playsAudio() throws Exception {
        File f = new File(app.getFilesDir(), "rec.m4a");
        Files.write(f.toPath(), new byte[16]);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        assertEquals(60000, new JSONObject(m.playAudio(f.getAbsolutePath())).getInt("duration"));
        JSONObject paused = new JSONObject(m.pauseAudio());
        assertEquals(0, paused.getInt("position"));
        assertFalse(paused.getBoolean("isPlaying"));
        assertTrue(new JSONObject(m.resumeAudio()).getBoolean("isPlaying"));
        m.seekTo(1500);
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject status = new JSONObject(m.getPlaybackStatus());
        assertEquals(1500, status.getInt("position"));
        assertEquals(60000, status.getInt("duration"));
        assertTrue(status.getBoolean("isPlaying"));
        m.stopAudio();
        assertFalse(new JSONObject(m.getPlaybackStatus()).getBoolean("isPlaying"));
        assertThrows(IllegalStateException.class, m::pauseAudio);
        assertThrows(FileNotFoundException.class, () -> m.playAudio(f.getPath() + ".gone"));
    }

    @Test
    public void readsNewestCallLogs() throws Exception {
        Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
        long[] dates = {2000, 3000, 1000};
        for (int i = 0; i < 3; i++) {
            ContentValues v = new ContentValues();
            v.put(CallLog.Calls.NUMBER, "+1 555 010" + i);
            v.put(CallLog.Calls.TYPE, i == 1 ? CallLog.Calls.INCOMING_TYPE : CallLog.Calls.OUTGOING_TYPE);
            v.put(CallLog.Calls.DATE, dates[i]);
            v.put(CallLog.Calls.DURATION, 10 + i);
            app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, v);
        }
        JSONArray calls = new JSONObject(m.getCallLogs(2)).getJSONArray("calls");
        assertEquals(2, calls.length());
        JSONObject first = calls.getJSONObject(0);
        assertEquals("+1 555 0101", first.getString("number"));
        assertEquals("incoming", first.getString("type"));
        assertEquals(3000, first.getLong("date"));
        assertEquals(11, first.getInt("duration"));
        assertEquals("+1 555 0100", calls.getJSONObject(1).getString("number"));
    }

    @Test
    public void listsFolders() throws Exception {
        File dir = new File(app.getFilesDir(), "calls");
        dir.mkdirs();
        Files.write(new File(dir, "a.mp3").toPath(), new byte[10]);
        Files.write(new File(dir, "b.amr").toPath(), new byte[20]);
        Files.write(new File(dir, "notes.txt").toPath(), new byte[5]);
        JSONArray files = new JSONObject(m.listAudioFiles(dir.getPath())).getJSONArray("files");
        assertEquals(2, files.length());
        for (int i = 0; i < 2; i++) {
            JSONObject f = files.getJSONObject(i);
            assertEquals(f.getString("name").equals("a.mp3") ? "audio/mpeg" : "audio/amr", f.getString("mimeType"));
            assertEquals(f.getString("name").equals("a.mp3") ? 10 : 20, f.getLong("size"));
        }
        assertTrue(new JSONObject(m.checkDirectoryExists(dir.getPath())).getBoolean("exists"));
        assertFalse(new JSONObject(m.checkDirectoryExists(dir + "/none")).getBoolean("exists"));
        assertThrows(FileNotFoundException.class, () -> m.listAudioFiles(dir + "/none"));

        File root = Environment.getExternalStorageDirectory();
        assertEquals(root.getAbsolutePath(), new JSONObject(m.getExternalStoragePath()).getString("path"));
        new File(root, "MIUI/sound_recorder/call_rec").mkdirs();
        JSONArray folders = new JSONObject(m.getCommonRecordingFolders()).getJSONArray("folders");
        for (int i = 0; i < folders.length(); i++) {
            JSONObject f = folders.getJSONObject(i);
            assertEquals(f.getString("name").equals("MIUI/sound_recorder/call_rec"), f.getBoolean("exists"));
        }
    }

    @Test
    public void monitorsCallState() throws Exception {
        ShadowTelephonyManager tm = shadowOf(app.getSystemService(TelephonyManager.class));
        m.startCallStateMonitoring();
        tm.setCallState(CALL_STATE_RINGING, "+1 555 0100");
        assertTrue(AppDevLogger.getInstance().getByType(AppDevLogger.TYPE_CALL).isEmpty());
        assertTrue(AppDevLogger.getInstance().getAll().get(0).message.endsWith("READ_PHONE_STATE, READ_CALL_LOG"));

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG);
        settings.setAutoRecordCallsEnabled(true);
        settings.setAutoSyncEnabled(false);
        m.startCallStateMonitoring();
        AppDevLogger.getInstance().clear();
        tm.setCallState(CALL_STATE_RINGING, "+1 555 0100");
        tm.setCallState(CALL_STATE_OFFHOOK);
        assertTrue(m.isRecording());
        String path = m.getCurrentRecordingPath();
        tm.setCallState(CALL_STATE_IDLE);
        assertFalse(m.isRecording());
        assertEquals("incoming", new JSONObject(settings.getPendingUploadMeta(path)).getString("call_type"));
        StringBuilder states = new StringBuilder();
        for (AppDevLogger.LogEntry e : AppDevLogger.getInstance().getByType(AppDevLogger.TYPE_CALL)) {
            if (e.message.startsWith("CALL_STATE")) states.append(e.message.substring(13)).append(' ');
        }
        assertEquals("RINGING OFFHOOK IDLE ", states.toString());

        m.stopCallStateMonitoring();
        tm.setCallState(CALL_STATE_OFFHOOK);
        assertFalse(m.isRecording());
    }
}
