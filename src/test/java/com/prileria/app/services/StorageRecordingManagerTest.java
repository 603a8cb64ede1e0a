package com.prileria.app.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;

import com.prileria.app.SyncActivityTest;
import com.prileria.app.settings.SettingsManager;
import com.prileria.app.testing.StandIn;
import com.prileria.app.testing.TableProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StorageRecordingManagerTest {
    private Application app;
    private SettingsManager s;
    private File dir, a, b, txt;
    private final String n = UUID.randomUUID().toString();

    /** The phone's MediaStore, reduced to an audio table with _id and _data. */
    public static class MediaProvider extends TableProvider {
        @Override protected String columns() { return "_data TEXT"; }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        s = SettingsManager.getInstance(app);
        s.setServerUrl(StandIn.url());
        s.setAuthToken("srm-" + n);
        dir = new File(app.getFilesDir(), "calls");
        dir.mkdirs();
        s.setRecordingsFolder(dir.getAbsolutePath());
        a = write("a.m4a");
        b = write("b.WAV");
        txt = write("notes.txt");
    }

    private File write(String name) throws Exception {
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) { out.write(name.getBytes()); }
        return f;
    }

    @Test
    public void syncsNewAudioFilesOnce() throws Exception {
        StorageRecordingManager m = new StorageRecordingManager(app);
        assertEquals(2, m.syncAllNewRecordings());
        assertEquals(0, m.syncAllNewRecordings());
        assertEquals(2, SyncActivityTest.received("srm-" + n).length());
        s.setRecordingsFolder(null);
        assertThrows(IllegalStateException.class, m::syncAllNewRecordings);
    }

    @Test
    public void collectsUrisAndDeletesRecordings() {
        MediaProvider provider = Robolectric.setupContentProvider(MediaProvider.class, "media");
        Uri media = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Uri[] rows = new Uri[3];
        int i = 0;
        for (File f : new File[]{a, b, new File(app.getCacheDir(), "other.m4a")}) {
            ContentValues v = new ContentValues();
            v.put(MediaStore.Audio.Media.DATA, f.getAbsolutePath());
            rows[i++] = app.getContentResolver().insert(media, v);
        }
        StorageRecordingManager m = new StorageRecordingManager(app);
        assertEquals(Arrays.asList(rows[0], rows[1]), m.collectAllRecordingUris());

        s.markFileSynced(a.getAbsolutePath());
        s.addPendingUpload(b.getAbsolutePath(), "{}");
        assertEquals(2, m.deleteAllRecordings());
        assertFalse(a.exists() || b.exists());
        assertTrue(txt.exists());
        assertTrue(s.getSyncedFiles().isEmpty() && s.getPendingUploads().isEmpty());
        provider.shutdown();
    }
}
