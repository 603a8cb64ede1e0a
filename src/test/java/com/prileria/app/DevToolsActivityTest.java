package com.prileria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.prileria.app.settings.SettingsManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DevToolsActivityTest {

    private final AppDevLogger log = AppDevLogger.getInstance();
    private SettingsManager settings;
    private DevToolsActivity activity;
    private RecyclerView list;

    @Before
    public void setUp() {
        // Three entries of different types, logged before the activity starts, give the initial "3
        // entries".
        log.clear();
        log.i("Boot", "app started");
        log.network("GET", "http://127.0.0.1/api/ping", 200, "pong body");
        log.callEvent("RINGING", "+15550100", null);
        settings = SettingsManager.getInstance(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(DevToolsActivity.class).setup().get();
        list = activity.findViewById(R.id.recyclerLogs);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Runs the posted UI updates before the test asserts on them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String count() {
        return ((TextView) activity.findViewById(R.id.txtLogCount)).getText().toString();
    }

    @Test
    public void logListTabsFilterLiveAndClear() {
        assertEquals("3 entries", count()); // opens on ALL, highlighted; live entries of any type appear
        assertEquals(0xFF58A6FF, ((TextView) activity.findViewById(R.id.tabLogs)).getCurrentTextColor());
        // Logged after the activity opened: a live entry must appear without reopening the screen.
        log.network("POST", "http://127.0.0.1/api/x", 500, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("4 entries", count());
        click(R.id.tabLogs);
        assertEquals(5, list.getAdapter().getItemCount()); // the 4 above + "Dev Tools opened"
        click(R.id.tabNetwork);
        // The two network entries, ping and the POST.
        assertEquals("2 entries", count());
        click(R.id.tabCalls);
        // Only the RINGING call event.
        assertEquals("1 entries", count());

        click(R.id.tabLogs);
        ((EditText) activity.findViewById(R.id.etFilter)).setText("PONG");
        // The filter ignores case and also matches the detail "pong body".
        assertEquals("1 entries", count());
        ((EditText) activity.findViewById(R.id.etFilter)).setText("");

        log.i("Test", "live one");
        shadowOf(Looper.getMainLooper()).idle();
        // The five listed entries plus "live one".
        assertEquals("6 entries", count());
        click(R.id.btnLiveToggle);
        assertEquals("○ PAUSED", ((TextView) activity.findViewById(R.id.btnLiveToggle)).getText().toString());
        log.i("Test", "while paused");
        shadowOf(Looper.getMainLooper()).idle();
        // While paused, new entries are not added to the list.
        assertEquals("6 entries", count());
        click(R.id.btnLiveToggle);

        click(R.id.btnClear);
        assertEquals("1 entries", count()); // only "Logs cleared", logged after the clear
        assertEquals("Logs cleared", log.getAll().get(0).message);
    }

    @Test
    public void tappingEntryWithDetailShowsIt() {
        click(R.id.tabNetwork);
        // Without measure and layout the RecyclerView creates no view holders, and
        // findViewHolderForAdapterPosition returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        View detail = row.findViewById(R.id.detailScroll);
        assertEquals(View.GONE, detail.getVisibility());
        row.performClick();
        assertEquals(View.VISIBLE, detail.getVisibility());
        assertEquals("pong body", ((TextView) row.findViewById(R.id.txtDetail)).getText().toString());
    }

    private AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void confirm() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void addEntry(String key, String value) {
        click(R.id.btnAddStorage);
        ((EditText) dialog().findViewById(R.id.editKey)).setText(key);
        ((EditText) dialog().findViewById(R.id.editValue)).setText(value);
        confirm();
    }

    private String keyAt(LinearLayout rows, int i) {
        return ((TextView) rows.getChildAt(i).findViewById(R.id.txtStorageKey)).getText().toString();
    }

    @Test
    public void storagePanelAddEditDelete() throws Exception {
        // Stored out of order: the panel must list rows in key order whatever order they were
        // added in.
        settings.setEntry("b_key", "2");
        settings.setEntry("A_key", "1");
        click(R.id.tabStorage);
        LinearLayout rows = activity.findViewById(R.id.storageItemsContainer);
        assertEquals(2, rows.getChildCount());
        assertEquals("A_key", keyAt(rows, 0));
        assertEquals("b_key", keyAt(rows, 1));

        // A blank key is rejected, so the store still holds two entries.
        addEntry("  ", "ignored");
        assertEquals(2, new JSONObject(settings.getAllEntries()).length());
        addEntry("c_key", "3");
        assertEquals("3", new JSONObject(settings.getAllEntries()).getString("c_key"));
        assertEquals("3 items", ((TextView) activity.findViewById(R.id.txtStorageCount)).getText().toString());

        rows.getChildAt(0).findViewById(R.id.btnEditEntry).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The key field is disabled when editing, so an edit cannot rename a key.
        assertFalse(dialog().findViewById(R.id.editKey).isEnabled());
        ((EditText) dialog().findViewById(R.id.editValue)).setText("edited");
        confirm();
        assertEquals("edited", new JSONObject(settings.getAllEntries()).getString("A_key"));
        // The existing row is updated in place.
        assertEquals("edited", ((TextView) rows.getChildAt(0).findViewById(R.id.txtStorageValue)).getText().toString());

        // Row 1 is b_key, with rows A_key, b_key, c_key. Deleting asks first, and confirm()
        // accepts.
        rows.getChildAt(1).findViewById(R.id.btnDeleteEntry).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        confirm();
        assertFalse(new JSONObject(settings.getAllEntries()).has("b_key"));
        assertEquals(2, rows.getChildCount());
    }

    @Test
    public void infoPanelShowsDeviceSettingsAndPermissions() {
        settings.setServerUrl("http://127.0.0.1:9");
        // Only RECORD_AUDIO is granted, so READ_CALL_LOG must show as denied.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        click(R.id.tabAppInfo);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.panelAppInfo).getVisibility());
        String device = ((TextView) activity.findViewById(R.id.txtInfoDevice)).getText().toString();
        String prefs = ((TextView) activity.findViewById(R.id.txtInfoSettings)).getText().toString();
        String perms = ((TextView) activity.findViewById(R.id.txtInfoPermissions)).getText().toString();
        assertTrue(device.contains("Package      : com.prileria.app"));
        assertTrue(prefs.contains("Server URL      : http://127.0.0.1:9"));
        assertTrue(perms.contains("✔ RECORD_AUDIO"));
        assertTrue(perms.contains("✖ READ_CALL_LOG"));
    }
}
