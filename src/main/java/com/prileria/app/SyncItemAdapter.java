/*
 * Shows recording files in a RecyclerView. Each row gives the file's name, size, path and upload
 * status, plus a retry button. The adapter keeps its own list of SyncItem rows. setItems replaces
 * the whole list, while updateStatus and removeItem change one row by position and notify only
 * that row. Each bind reads the file from disk for its size and picks texts, colours and the retry
 * button's state from the status string. Retry taps go to the registered RetryListener.
 */
package com.prileria.app;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SyncItemAdapter extends RecyclerView.Adapter<SyncItemAdapter.ViewHolder> {

    // ── Data ──────────────────────────────────────────────────────
    public static class SyncItem {
        /**
         * Full path on disk. The row shows its last segment as the name and the whole string as
         * the path, and the retry listener receives it.
         */
        public final String filePath;
        /**
         * Binding switches on this string, so it must not be null. Any value other than SUCCESS,
         * FAILED or UPLOADING is drawn like PENDING.
         */
        public String status;       // PENDING | UPLOADING | SUCCESS | FAILED
        public String errorMessage;

        public SyncItem(String path) { this.filePath = path; this.status = "PENDING"; }
    }

    // ── Callbacks ─────────────────────────────────────────────────
    public interface RetryListener { void onRetry(String filePath, int position); }

    // ── State ─────────────────────────────────────────────────────
    private final List<SyncItem> items = new ArrayList<>();
    /**
     * Optional; while it is null, retry taps do nothing.
     */
    private RetryListener retryListener;

    public void setRetryListener(RetryListener l) { this.retryListener = l; }

    /**
     * Copies the elements into the internal list, so later changes to the caller's list are not
     * seen until setItems runs again. Every row is redrawn.
     */
    public void setItems(List<SyncItem> newItems) {
        items.clear();
        items.addAll(newItems);
        notifyDataSetChanged();
    }

    public void updateStatus(int position, String status, String error) {
        // An out-of-range position is ignored, so a stale index is dropped instead of throwing.
        if (position < 0 || position >= items.size()) return;
        items.get(position).status       = status;
        items.get(position).errorMessage = error;
        notifyItemChanged(position);
    }

    public void removeItem(int position) {
        if (position < 0 || position >= items.size()) return;
        items.remove(position);
        // Animates the removal, then rebinds rows from this position on so that their positions
        // are refreshed.
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, items.size());
    }

    @Override public int getItemCount() { return items.size(); }

    // ── RecyclerView.Adapter ──────────────────────────────────────
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_sync_recording, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder h, int pos) {
        SyncItem item = items.get(pos);
        File file = new File(item.filePath);

        // Name + size
        h.txtFileName.setText(file.getName());
        // Checked on every bind, so a file deleted after the list was set shows "File missing"
        // while its name and path still show.
        if (file.exists()) {
            h.txtFileSize.setText(formatSize(file.length()));
        } else {
            h.txtFileSize.setText("File missing");
        }

        // Path
        h.txtFilePath.setText(item.filePath);

        // Status badge + row colours
        switch (item.status) {
            case "SUCCESS":
                h.txtFileStatus.setText("Upload complete");
                h.txtFileStatus.setTextColor(0xFF28A745);
                h.badgeStatus.setText("DONE");
                h.badgeStatus.setBackgroundColor(0xFF28A745);
                // Finished and in-progress rows dim and disable retry. FAILED rows and pending
                // ones, including any unknown status, keep it enabled.
                h.btnRetryItem.setEnabled(false);
                h.btnRetryItem.setAlpha(0.5f);
                break;

            case "FAILED":
                // A FAILED row with no message still reads "Failed: Unknown error".
                String err = item.errorMessage != null ? item.errorMessage : "Unknown error";
                h.txtFileStatus.setText("Failed: " + err);
                h.txtFileStatus.setTextColor(0xFFDC3545);
                h.badgeStatus.setText("FAILED");
                h.badgeStatus.setBackgroundColor(0xFFDC3545);
                h.btnRetryItem.setEnabled(true);
                h.btnRetryItem.setAlpha(1f);
                break;

            case "UPLOADING":
                h.txtFileStatus.setText("Uploading…");
                h.txtFileStatus.setTextColor(0xFF2979FF);
                h.badgeStatus.setText("UPLOADING");
                h.badgeStatus.setBackgroundColor(0xFF2979FF);
                h.btnRetryItem.setEnabled(false);
                h.btnRetryItem.setAlpha(0.5f);
                break;

            default: // PENDING
                h.txtFileStatus.setText("Waiting to upload");
                h.txtFileStatus.setTextColor(0xFFFF6B35);
                h.badgeStatus.setText("PENDING");
                h.badgeStatus.setBackgroundColor(0xFFFF6B35);
                h.btnRetryItem.setEnabled(true);
                h.btnRetryItem.setAlpha(1f);
                break;
        }

        // Retry this item
        h.btnRetryItem.setOnClickListener(v -> {
            // The position is read at tap time, not bind time, because removals shift rows.
            // NO_POSITION means the row is being removed or is not laid out yet, and the tap is
            // dropped.
            int adapterPos = h.getAdapterPosition();
            if (adapterPos == RecyclerView.NO_POSITION) return;
            if (retryListener != null) retryListener.onRetry(item.filePath, adapterPos);
        });
    }

    // ── Helpers ───────────────────────────────────────────────────
    private String formatSize(long bytes) {
        // 500 gives "500 B", 1536 gives "1.5 KB" (1536/1024) and 3145728 gives "3.00 MB". The
        // decimal separator follows the default locale.
        if (bytes < 1024)        return bytes + " B";
        if (bytes < 1024 * 1024) return String.format("%.1f KB", bytes / 1024.0);
        return String.format("%.2f MB", bytes / (1024.0 * 1024));
    }

    // ── ViewHolder ────────────────────────────────────────────────
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView txtFileName, txtFileSize, txtFileStatus, txtFilePath, badgeStatus;
        Button btnRetryItem;

        ViewHolder(View v) {
            super(v);
            txtFileName   = v.findViewById(R.id.txtFileName);
            txtFileSize   = v.findViewById(R.id.txtFileSize);
            txtFileStatus = v.findViewById(R.id.txtFileStatus);
            txtFilePath   = v.findViewById(R.id.txtFilePath);
            badgeStatus   = v.findViewById(R.id.badgeStatus);
            btnRetryItem  = v.findViewById(R.id.btnRetryItem);
        }
    }
}
