package com.prileria.app;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.prileria.app.settings.SettingsManager;

/**
 * Native settings screen: shows the current settings and saves the edits
 * through SettingsManager.
 */
public class SettingsActivity extends AppCompatActivity {

    private SettingsManager settings;
    private EditText editServerUrl, editWebUrl, editRecordingMethod, editRecordingsFolder;
    private Switch switchAutoSync, switchAutoRecord, switchFallbackRecording,
            switchCallNotifications, switchSyncNotifications, switchDevTools;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("Settings");
        }

        settings = SettingsManager.getInstance(this);

        editServerUrl           = findViewById(R.id.editServerUrl);
        editWebUrl              = findViewById(R.id.editWebUrl);
        editRecordingMethod     = findViewById(R.id.editRecordingMethod);
        editRecordingsFolder    = findViewById(R.id.editRecordingsFolder);
        switchAutoSync          = findViewById(R.id.switchAutoSync);
        switchAutoRecord        = findViewById(R.id.switchAutoRecord);
        switchFallbackRecording = findViewById(R.id.switchFallbackRecording);
        switchCallNotifications = findViewById(R.id.switchCallNotifications);
        switchSyncNotifications = findViewById(R.id.switchSyncNotifications);
        switchDevTools          = findViewById(R.id.switchDevTools);

        editServerUrl.setText(settings.getServerUrl());
        editWebUrl.setText(settings.getWebUrl());
        editRecordingMethod.setText(settings.getRecordingMethod());
        String folder = settings.getRecordingsFolder();
        editRecordingsFolder.setText(folder != null ? folder : "");
        switchAutoSync.setChecked(settings.isAutoSyncEnabled());
        switchAutoRecord.setChecked(settings.isAutoRecordCallsEnabled());
        switchFallbackRecording.setChecked(settings.isFallbackRecordingEnabled());
        switchCallNotifications.setChecked(settings.isCallNotificationsEnabled());
        switchSyncNotifications.setChecked(settings.isSyncNotificationsEnabled());
        switchDevTools.setChecked(settings.isDevToolsEnabled());

        findViewById(R.id.btnSaveSettings).setOnClickListener(v -> save());
    }

    private void save() {
        settings.setServerUrl(editServerUrl.getText().toString().trim());
        settings.setWebUrl(editWebUrl.getText().toString().trim());
        settings.setRecordingMethod(editRecordingMethod.getText().toString().trim());
        String folder = editRecordingsFolder.getText().toString().trim();
        settings.setRecordingsFolder(folder.isEmpty() ? null : folder);
        settings.setAutoSyncEnabled(switchAutoSync.isChecked());
        settings.setAutoRecordCallsEnabled(switchAutoRecord.isChecked());
        settings.setFallbackRecordingEnabled(switchFallbackRecording.isChecked());
        settings.setCallNotificationsEnabled(switchCallNotifications.isChecked());
        settings.setSyncNotificationsEnabled(switchSyncNotifications.isChecked());
        settings.setDevToolsEnabled(switchDevTools.isChecked());
        AppDevLogger.getInstance().i("SettingsActivity", "Settings saved");
        Toast.makeText(this, "Settings saved", Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) { finish(); return true; }
        return super.onOptionsItemSelected(item);
    }
}
