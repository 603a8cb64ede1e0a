package com.prileria.app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.prileria.app.config.AppConfig;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsManagerTest {

    private final SettingsManager settings = SettingsManager.getInstance(RuntimeEnvironment.getApplication());

    @Test
    public void typedGettersReadEntriesEditedAsStrings() throws Exception {
        assertTrue(settings.isAutoSyncEnabled());
        settings.setEntry("auto_sync_enabled", "false");
        settings.setEntry("dev_tools_enabled", "true");
        settings.setEntry("current_lead_id", "not a number");
        assertFalse(settings.isAutoSyncEnabled());
        assertTrue(settings.isDevToolsEnabled());
        assertEquals(-1, settings.getCurrentLeadId());

        settings.setAutoRecordCallsEnabled(true);
        JSONObject all = new JSONObject(settings.getAllEntries());
        assertEquals("true", all.getString("auto_record_calls"));
        assertEquals(false, new JSONObject(settings.toJson()).get("auto_sync_enabled"));

        settings.removeEntry("auto_sync_enabled");
        assertTrue(settings.isAutoSyncEnabled());
    }

    @Test
    public void defaultsAndClearing() {
        assertEquals(AppConfig.getServerUrl(), settings.getServerUrl());
        assertEquals(AppConfig.getWebUrl(), settings.getWebUrl());
        assertEquals(AppConfig.getNotificationServiceUrl(), settings.getNotificationServiceUrl());

        settings.setAuthToken("t");
        settings.setAuthUserData("{}");
        settings.setNotificationJwt("jwt");
        settings.clearAuthData();
        settings.setNotificationJwt(null);
        assertNull(settings.getAuthToken());
        assertNull(settings.getAuthUserData());
        assertNull(settings.getNotificationJwt());

        settings.addPendingUpload("/a.m4a", "{\"auth_token\":\"x\"}");
        settings.markFileSynced("/b.m4a");
        assertEquals("{\"auth_token\":\"x\"}", settings.getPendingUploadMeta("/a.m4a"));
        settings.removePendingUpload("/a.m4a");
        assertNull(settings.getPendingUploadMeta("/a.m4a"));
        assertTrue(settings.getPendingUploads().isEmpty());
        assertTrue(settings.isFileSynced("/b.m4a"));
    }
}
