package com.prileria.app.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.prileria.app.settings.SettingsManager;
import com.prileria.app.testing.StandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AutoUploadServiceTest {
    private SettingsManager s;
    private AutoUploadService up;
    private JSONObject ok;
    private String error;
    private final String n = UUID.randomUUID().toString();

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        s = SettingsManager.getInstance(app);
        s.setServerUrl(StandIn.url());
        up = new AutoUploadService(app);
        up.setCallback(new AutoUploadService.UploadCallback() {
            @Override public void onUploadSuccess(String p, JSONObject r) { ok = r; }
            @Override public void onUploadFailed(String p, String e) { error = e; }
        });
    }

    private String token(String path) throws Exception {
        ok = null;
        up.uploadRecording(path, "Ann", "incoming", "555", 42, 1000L, 43000L, 3);
        return ok.getJSONObject("recording").getString("token");
    }

    @Test
    public void uploadsWithTheTokenAuthTokenResolverPicks() throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), "call.m4a");
        try (FileOutputStream out = new FileOutputStream(f)) { out.write(new byte[]{1, 2, 3}); }
        String p = f.getAbsolutePath();
        s.setCurrentLeadId(7);
        s.setCurrentSessionId("sess-" + n);

        s.setAuthToken("auth-" + n);
        assertEquals("auth-" + n, token(p));
        s.setCurrentCallAuthToken("call-" + n);
        assertEquals("call-" + n, token(p));
        s.addPendingUpload(p, "{\"auth_token\":\"meta-" + n + "\"}");
        assertEquals("meta-" + n, token(p));

        JSONObject rec = ok.getJSONObject("recording"), fields = rec.getJSONObject("fields");
        assertEquals(3, rec.getInt("bytes"));
        assertEquals("7", fields.getString("lead_id"));
        assertEquals("sess-" + n, fields.getString("session_id"));
        assertEquals("555", fields.getString("phone_number"));
        assertTrue(fields.has("device_info"));
        assertTrue(s.getPendingUploads().isEmpty() && s.isFileSynced(p));
    }

    @Test
    public void missingFileIsQueuedWithMetadata() throws Exception {
        s.setAuthToken("auth-" + n);
        String p = "/nowhere/gone.m4a";
        up.uploadRecording(p, "Ann", "incoming", "555", 42, 1000L, 43000L, 3);
        assertTrue(error.startsWith("File not found"));
        JSONObject meta = new JSONObject(s.getPendingUploadMeta(p));
        assertEquals("Ann", meta.getString("contact_name"));
        assertEquals(42, meta.getInt("duration"));
        assertEquals("auth-" + n, meta.getString("auth_token"));
    }
}
