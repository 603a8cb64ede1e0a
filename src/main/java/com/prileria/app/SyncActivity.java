/*
 * Lists recordings whose paths are in the pending-upload set held by SettingsManager, and lets the
 * user retry one or upload them all. loadPendingList rebuilds the rows from settings on create, on
 * resume and after every upload result; it sums the sizes of files that exist and marks missing
 * ones FAILED. A single retry reuses the activity's AutoUploadService by replacing its callback.
 * Sync All gives each file its own service and counts answers on the UI thread with atomic
 * counters until the last answer finalizes. Uploads run on plain threads, and results are posted
 * back with runOnUiThread.
 */
package com.prileria.app;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prileria.app.services.AutoUploadService;
import com.prileria.app.settings.SettingsManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * Shows all recordings pending upload (the pendingUploads set in SettingsManager).
 *
 * Two ways to upload:
 *   "Sync All"  – tries every file at once
 *   retry a row – retries just that one
 */
public class SyncActivity extends AppCompatActivity {

    private static final String TAG = "SyncActivity";

    private TextView        txtPendingCount;
    private TextView        txtTotalSize;
    private TextView        txtSyncStatus;
    private Button          btnSyncAll;
    private RecyclerView    recyclerPending;
    private LinearLayout    emptyState;

    private SyncItemAdapter  adapter;
    /**
     * Used for single-file retries; its callback is replaced on each retry, and the path check
     * inside that callback ignores results for any other path.
     */
    private AutoUploadService autoUploadService;
    private SettingsManager   settings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sync);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("Pending Uploads");
        }

        settings            = SettingsManager.getInstance(this);
        autoUploadService   = new AutoUploadService(this);
        // This first callback only logs; retryOne replaces it before each upload.
        autoUploadService.setCallback(new AutoUploadService.UploadCallback() {
            @Override public void onUploadSuccess(String fp, JSONObject r) {
                Log.d(TAG, "Upload success: " + fp);
            }
            @Override public void onUploadFailed(String fp, String err) {
                Log.e(TAG, "Upload failed: " + fp + " | " + err);
            }
        });

        txtPendingCount = findViewById(R.id.txtPendingCount);
        txtTotalSize    = findViewById(R.id.txtTotalSize);
        txtSyncStatus   = findViewById(R.id.txtSyncStatus);
        btnSyncAll      = findViewById(R.id.btnSyncAll);
        recyclerPending = findViewById(R.id.recyclerPending);
        emptyState      = findViewById(R.id.emptyState);

        adapter = new SyncItemAdapter();
        // The listener gets the adapter position of the tapped row along with its path.
        adapter.setRetryListener((filePath, position) -> retryOne(filePath, position));

        recyclerPending.setLayoutManager(new LinearLayoutManager(this));
        recyclerPending.setAdapter(adapter);

        btnSyncAll.setOnClickListener(v -> syncAll());

        loadPendingList();
    }

    @Override
    protected void onResume() { super.onResume(); loadPendingList(); }

    // -------------------------------------------------------------------------
    // Load + display
    // -------------------------------------------------------------------------

    /** Builds the list from settings, verifies each file still exists, sorts, updates UI. */
    private void loadPendingList() {
        // Settings are the source of truth: the rows are rebuilt from them every time instead of
        // being edited in place.
        Set<String> paths    = settings.getPendingUploads();
        List<SyncItemAdapter.SyncItem> items = new ArrayList<>();
        long totalBytes      = 0;

        for (String path : paths) {
            SyncItemAdapter.SyncItem item = new SyncItemAdapter.SyncItem(path);
            File f = new File(path);
            if (f.exists()) {
                // Only existing files add to the total; e.g. files of 2,000 and 3,000 bytes plus
                // one missing file give 5,000 bytes, shown as "4.9 KB".
                totalBytes += f.length();
            } else {
                // File is gone – mark it so the user can clear it
                item.status = "FAILED";
                item.errorMessage = "File not found on device";
            }
            items.add(item);
        }

        // Sort: files that still exist first, missing ones last
        items.sort((a, b) -> {
            // Existence is checked again on disk for every comparison instead of reusing the
            // status set above.
            boolean aExists = new File(a.filePath).exists();
            boolean bExists = new File(b.filePath).exists();
            // Existing files sort before missing ones; within each group, names compare
            // case-insensitively, so "a.m4a" comes before "B.m4a".
            if (aExists != bExists) return aExists ? -1 : 1;
            return new File(a.filePath).getName().compareToIgnoreCase(new File(b.filePath).getName());
        });

        adapter.setItems(items);
        // The count includes missing files, so the status still reports recordings waiting even
        // when none of the files exists.
        updateStats(items.size(), totalBytes);
        toggleEmptyState(items.isEmpty());
    }

    private void updateStats(int count, long bytes) {
        txtPendingCount.setText(String.valueOf(count));
        txtTotalSize.setText(formatSize(bytes));

        // With no rows, Sync All is disabled and dimmed to half opacity.
        if (count == 0) {
            txtSyncStatus.setText("Nothing to upload – all synced ✅");
            btnSyncAll.setEnabled(false);
            btnSyncAll.setAlpha(0.5f);
        } else {
            // The plural depends on the count, e.g. 1 gives "1 recording waiting to upload" and 3
            // gives "3 recordings waiting to upload".
            txtSyncStatus.setText(count + " recording" + (count == 1 ? "" : "s") + " waiting to upload");
            btnSyncAll.setEnabled(true);
            btnSyncAll.setAlpha(1f);
        }
    }

    private void toggleEmptyState(boolean empty) {
        recyclerPending.setVisibility(empty ? View.GONE  : View.VISIBLE);
        emptyState.setVisibility(     empty ? View.VISIBLE : View.GONE);
    }

    // -------------------------------------------------------------------------
    // Retry a single file
    // -------------------------------------------------------------------------

    /**
     * Retries one file. If the file was deleted from device storage, removes it
     * from pendingUploads and the list. Otherwise marks it UPLOADING and fires upload.
     */
    private void retryOne(String filePath, int position) {
        File f = new File(filePath);
        // A path whose file is gone cannot be uploaded, so it is dropped from settings and from
        // the list instead of being retried.
        if (!f.exists()) {
            settings.removePendingUpload(filePath);
            adapter.removeItem(position);
            recalcStatsFromAdapter();
            Toast.makeText(this, "File no longer exists – removed from queue",
                    Toast.LENGTH_SHORT).show();
            return;
        }

        // The row shows UPLOADING at once, before the background upload starts.
        adapter.updateStatus(position, "UPLOADING", null);
        txtSyncStatus.setText("Uploading 1 file…");

        // Once replaced, any result for another path, such as an earlier retry still running, is
        // ignored by the path check below.
        autoUploadService.setCallback(new AutoUploadService.UploadCallback() {
            @Override
            public void onUploadSuccess(String fp, JSONObject r) {
                if (!filePath.equals(fp)) return;
                runOnUiThread(() -> {
                    // position was captured when the row was tapped; recalcStatsFromAdapter then
                    // rebuilds every row from settings, so the final list follows the pending set.
                    adapter.removeItem(position);
                    recalcStatsFromAdapter();
                    Toast.makeText(SyncActivity.this, "Uploaded: " + f.getName(),
                            Toast.LENGTH_SHORT).show();
                });
            }
            @Override
            public void onUploadFailed(String fp, String err) {
                if (!filePath.equals(fp)) return;
                runOnUiThread(() -> {
                    recalcStatsFromAdapter();
                    // The status is set after the rebuild, so the FAILED label and its error land
                    // on the freshly loaded row at the same position.
                    adapter.updateStatus(position, "FAILED", err);
                    Toast.makeText(SyncActivity.this, "Failed: " + err,
                            Toast.LENGTH_LONG).show();
                });
            }
        });

        // Only the path and the file length come from the file; the other upload arguments are
        // fixed values.
        new Thread(() ->
                autoUploadService.uploadRecording(filePath, "Unknown", "unknown",
                        null, 0, 0L, 0L, f.length())).start();
    }

    // -------------------------------------------------------------------------
    // Sync All
    // -------------------------------------------------------------------------

    /**
     * Tries every file in pendingUploads in one pass, each upload on its own thread.
     * After all files finish, reloads the list to show the final state.
     */
    private void syncAll() {
        // Take a snapshot so modifications inside the loop don't cause a ConcurrentModificationException
        Set<String> paths = new HashSet<>(settings.getPendingUploads());
        // The set is copied before the loop, so an empty snapshot stops here without disabling the
        // button.
        if (paths.isEmpty()) {
            Toast.makeText(this, "Nothing to sync", Toast.LENGTH_SHORT).show();
            return;
        }

        btnSyncAll.setEnabled(false);
        btnSyncAll.setAlpha(0.5f);

        // total never changes. The counters are atomic because succeeded is incremented on
        // whichever thread delivers the callback, while completed is incremented on the UI thread.
        AtomicInteger total     = new AtomicInteger(paths.size());
        AtomicInteger completed = new AtomicInteger(0);
        AtomicInteger succeeded = new AtomicInteger(0);

        txtSyncStatus.setText("Uploading 0 / " + total.get() + "…");

        // Submit each upload and count completions via the callback
        for (String fp : paths) {
            File f = new File(fp);
            // Any answer: counted on the UI thread, so the last answer to run here is the one that finalizes.
            Runnable answered = () -> {
                // With 3 paths, the first two answers bring done to 1 and 2 and refresh the list
                // and the progress text; the third calls finalizeSyncAll instead.
                final int done = completed.incrementAndGet();
                if (done == total.get()) { finalizeSyncAll(succeeded.get(), total.get()); return; }
                loadPendingList();
                txtSyncStatus.setText("Uploading " + done + " / " + total.get() + "…");
                // loadPendingList enables Sync All again whenever rows remain, so it is disabled
                // here once more while uploads are still running.
                btnSyncAll.setEnabled(false);
                btnSyncAll.setAlpha(0.5f);
            };
            if (!f.exists()) {
                // A missing file counts as answered but not as succeeded, so it is included in the
                // failed total.
                settings.removePendingUpload(fp);
                answered.run(); // the loop runs on the UI thread
                continue;
            }

            AutoUploadService uploader = new AutoUploadService(this); // one per upload: each keeps its callback
            uploader.setCallback(new AutoUploadService.UploadCallback() {
                @Override
                public void onUploadSuccess(String cbPath, JSONObject r) {
                    if (!fp.equals(cbPath)) return;
                    // succeeded is incremented before answered is posted, so finalizeSyncAll reads
                    // a count that includes this upload.
                    succeeded.incrementAndGet();
                    runOnUiThread(answered);
                }
                @Override
                public void onUploadFailed(String cbPath, String err) {
                    if (!fp.equals(cbPath)) return;
                    runOnUiThread(answered);
                }
            });

            new Thread(() ->
                    uploader.uploadRecording(fp, "Unknown", "unknown",
                            null, 0, 0L, 0L, f.length())).start();
        }
    }

    private void finalizeSyncAll(int ok, int total) {
        // E.g. 5 in total with 3 succeeded gives failed 2 and the text "3 uploaded, 2 failed – tap
        // to retry".
        int failed = total - ok;
        btnSyncAll.setEnabled(true);
        btnSyncAll.setAlpha(1f);
        // A final rebuild from settings shows whatever is still pending after every answer has
        // arrived.
        loadPendingList();

        if (failed == 0) {
            txtSyncStatus.setText("All " + total + " recording(s) uploaded ✅");
        } else {
            txtSyncStatus.setText(ok + " uploaded, " + failed + " failed – tap to retry");
        }
    }

    // -------------------------------------------------------------------------
    // Helpers
    // -------------------------------------------------------------------------

    private void recalcStatsFromAdapter() {
        // Re-read from settings so the count is always accurate
        loadPendingList();
    }

    /**
     * The limits 1024 and 1,048,576 are 1 KB and 1 MB; e.g. 1,536 bytes gives "1.5 KB" and
     * 3,145,728 gives "3.00 MB". String.format uses the default locale, so the decimal separator
     * may be a comma.
     */
    private String formatSize(long b) {
        if (b < 1024)       return b + " B";
        if (b < 1_048_576)  return String.format("%.1f KB", b / 1024.0);
        return               String.format("%.2f MB", b / 1_048_576.0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow in the action bar just finishes this screen, returning to whatever launched
        // it.
        if (item.getItemId() == android.R.id.home) { finish(); return true; }
        return super.onOptionsItemSelected(item);
    }
}
