package com.prileria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.prileria.app.settings.SettingsManager;
import com.prileria.app.testing.StandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SyncActivityTest {
    private SettingsManager s;
    private File dir;
    /**
     * A random suffix keeps the tokens unique, so each server recordings list holds only this
     * test's uploads.
     */
    private final String n = UUID.randomUUID().toString();

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        s = SettingsManager.getInstance(app);
        s.setServerUrl(StandIn.url());
        dir = new File(app.getFilesDir(), "rec");
        dir.mkdirs();
    }

    /**
     * Writes size zero bytes, so the file's length is exactly size.
     */
    private String file(String name, int size) throws Exception {
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) { out.write(new byte[size]); }
        return f.getAbsolutePath();
    }

    /**
     * Polls for up to 400 × 25 ms = 10 s, idling the main looper each time so posted results reach
     * the views. It fails if the condition is still false at the end.
     */
    static void await(BooleanSupplier cond) throws Exception {
        for (int i = 0; i < 400 && !cond.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(cond.getAsBoolean());
    }

    /**
     * RecyclerView creates view holders only after measure and layout. Without them
     * findViewHolderForAdapterPosition returns null.
     */
    private static View row(SyncActivity a, int pos) {
        RecyclerView rv = a.findViewById(R.id.recyclerPending);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        return rv.findViewHolderForAdapterPosition(pos).itemView;
    }

    private static String text(View v, int id) { return ((TextView) v.findViewById(id)).getText().toString(); }

    /**
     * Lists the recordings the server holds under this bearer token.
     */
    public static JSONArray received(String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(StandIn.url() + "/api/recordings").openConnection();
        c.setRequestProperty("Authorization", "Bearer " + token);
        String body = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
        return new JSONObject(body).getJSONArray("recordings");
    }

    @Test
    public void listsSyncsAllAndRetriesMissing() throws Exception {
        String a = file("a.m4a", 100), b = file("b.mp3", 200);
        // This file never exists on disk. It is queued first but is shown last with FAILED, and
        // the total counts only the real files: 100 + 200 = 300 B.
        s.addPendingUpload(new File(dir, "0gone.m4a").getAbsolutePath(), null);
        s.addPendingUpload(a, "{\"auth_token\":\"meta-" + n + "\"}");
        s.addPendingUpload(b, null);
        s.setAuthToken("auth-" + n);
        SyncActivity act = Robolectric.buildActivity(SyncActivity.class).setup().get();
        View root = act.getWindow().getDecorView();

        assertEquals("3", text(root, R.id.txtPendingCount));
        assertEquals("300 B", text(root, R.id.txtTotalSize));
        assertEquals("a.m4a", text(row(act, 0), R.id.txtFileName));
        assertEquals("0gone.m4a", text(row(act, 2), R.id.txtFileName));
        assertEquals("FAILED", text(row(act, 2), R.id.badgeStatus));

        // Retrying a missing file drops it from the queue, so the count goes from 3 to 2.
        row(act, 2).findViewById(R.id.btnRetryItem).performClick();
        assertEquals("2", text(root, R.id.txtPendingCount));

        act.findViewById(R.id.btnSyncAll).performClick();
        await(() -> text(root, R.id.txtSyncStatus).equals("All 2 recording(s) uploaded ✅"));
        assertTrue(s.getPendingUploads().isEmpty());
        SyncActivity empty = Robolectric.buildActivity(SyncActivity.class).setup().get();
        assertEquals(View.VISIBLE, empty.findViewById(R.id.emptyState).getVisibility());
        assertTrue(text(empty.getWindow().getDecorView(), R.id.txtSyncStatus).startsWith("Nothing to upload"));
        // The auth_token in a's metadata wins over the session token, so a is filed under the meta
        // token and b under the auth token.
        assertEquals("a.m4a", received("meta-" + n).getJSONObject(0).getString("file_name"));
        assertEquals("b.mp3", received("auth-" + n).getJSONObject(0).getString("file_name"));
        assertEquals(200, received("auth-" + n).getJSONObject(0).getInt("bytes"));
    }

    @Test
    public void refusedOrUnreachableUploadStaysQueued() throws Exception {
        // No auth token is set here, so the server refuses the upload with 401.
        String c = file("c.m4a", 50);
        s.addPendingUpload(c, null);
        s.addPendingUpload(file("d.m4a", 60), null);
        SyncActivity act = Robolectric.buildActivity(SyncActivity.class).setup().get();

        row(act, 0).findViewById(R.id.btnRetryItem).performClick();
        // A refused file stays queued, and its metadata gains a default contact_name of "Unknown".
        await(() -> text(row(act, 0), R.id.txtFileStatus).startsWith("Failed: HTTP 401"));
        assertTrue(s.getPendingUploads().contains(c));
        assertEquals("Unknown", new JSONObject(s.getPendingUploadMeta(c)).getString("contact_name"));

        // With the server unreachable, the error mentions the connection. The file still stays
        // queued, and its metadata now carries an auth_token.
        s.setServerUrl("http://127.0.0.1:1");
        row(act, 0).findViewById(R.id.btnRetryItem).performClick();
        await(() -> text(row(act, 0), R.id.txtFileStatus).contains("Connect"));
        assertTrue(s.getPendingUploads().contains(c));
        assertTrue(new JSONObject(s.getPendingUploadMeta(c)).has("auth_token"));

        // Sync All keeps showing its progress, with itself off, until the last answer; a missing file answers at once.
        s.addPendingUpload(new File(dir, "ghost.m4a").getAbsolutePath(), null);
        View root = act.getWindow().getDecorView(), syncAll = act.findViewById(R.id.btnSyncAll);
        syncAll.performClick();
        assertEquals("Uploading 1 / 3…", text(root, R.id.txtSyncStatus));
        assertFalse(syncAll.isEnabled());
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Runs the main looper one task at a time rather than idling it, so the status can be seen
        // between items. The loop stops once the status moves past the first item.
        for (int i = 0; i < 400 && text(root, R.id.txtSyncStatus).equals("Uploading 1 / 3…"); i++) {
            if (main.isIdle()) Thread.sleep(25); else main.runOneTask();
        }
        assertEquals("Uploading 2 / 3…", text(root, R.id.txtSyncStatus));
        assertFalse(syncAll.isEnabled());
        // All three fail: two on the connection, and the missing file at once. The button is
        // enabled again only after the last answer.
        await(() -> text(root, R.id.txtSyncStatus).equals("0 uploaded, 3 failed – tap to retry"));
        assertTrue(syncAll.isEnabled());
    }
}
