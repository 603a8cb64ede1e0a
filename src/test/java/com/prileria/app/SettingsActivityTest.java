package com.prileria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.Switch;

import com.prileria.app.settings.SettingsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void showsCurrentSettingsAndSavesEdits() {
        // These values are written before the activity is built, because it fills its fields from
        // settings when created.
        SettingsManager settings = SettingsManager.getInstance(RuntimeEnvironment.getApplication());
        settings.setServerUrl("http://127.0.0.1:8089");
        settings.setAutoSyncEnabled(false);
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        EditText server = a.findViewById(R.id.editServerUrl);
        Switch autoSync = a.findViewById(R.id.switchAutoSync);
        assertEquals("http://127.0.0.1:8089", server.getText().toString());
        assertFalse(autoSync.isChecked());

        server.setText("http://127.0.0.1:9000");
        ((EditText) a.findViewById(R.id.editRecordingsFolder)).setText("/sdcard/Recordings");
        autoSync.setChecked(true);
        ((Switch) a.findViewById(R.id.switchDevTools)).setChecked(true);
        // Edits reach SettingsManager only through this click, so each value is checked after it.
        a.findViewById(R.id.btnSaveSettings).performClick();

        assertEquals("http://127.0.0.1:9000", settings.getServerUrl());
        assertEquals("/sdcard/Recordings", settings.getRecordingsFolder());
        assertTrue(settings.isAutoSyncEnabled());
        assertTrue(settings.isDevToolsEnabled());
    }
}
