/*
 * Displays log entries in a RecyclerView. Every entry received is kept in allEntries, and only the
 * subset that matches a lowercase substring filter is kept in filtered. setEntries and setFilter
 * rebuild filtered from scratch through applyFilter and refresh the whole list. addEntry appends
 * to allEntries and notifies a single insertion only when the new entry matches. Rows are bound
 * from filtered, so item positions always index that list; each row colours its level label and
 * message by level and shows its detail block only after a tap.
 */
package com.prileria.app;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class LogEntryAdapter extends RecyclerView.Adapter<LogEntryAdapter.VH> {

    /**
     * Holds every entry handed in; filtering never removes from it, so clearing the filter brings
     * the full log back.
     */
    private final List<AppDevLogger.LogEntry> allEntries  = new ArrayList<>();
    /**
     * Entries currently shown, in the same relative order as allEntries; adapter positions index
     * into this list.
     */
    private final List<AppDevLogger.LogEntry> filtered    = new ArrayList<>();
    /**
     * Kept lowercased and trimmed by setFilter; an empty value matches every entry.
     */
    private String filterText = "";

    // Text colour per log level
    private static int levelColor(int level) {
        // Unknown levels fall back to white instead of failing, so a level not listed here still
        // renders.
        switch (level) {
            case AppDevLogger.LEVEL_DEBUG:   return Color.parseColor("#8B949E");
            case AppDevLogger.LEVEL_INFO:    return Color.parseColor("#58A6FF");
            case AppDevLogger.LEVEL_WARN:    return Color.parseColor("#D29922");
            case AppDevLogger.LEVEL_ERROR:   return Color.parseColor("#F85149");
            case AppDevLogger.LEVEL_SUCCESS: return Color.parseColor("#3FB950");
            default: return Color.WHITE;
        }
    }

    /**
     * Labels are three characters so the level column keeps a fixed width; SUCCESS is padded to "
     * OK" to match, and unknown levels show "???".
     */
    private static String levelLabel(int level) {
        switch (level) {
            case AppDevLogger.LEVEL_DEBUG:   return "DBG";
            case AppDevLogger.LEVEL_INFO:    return "INF";
            case AppDevLogger.LEVEL_WARN:    return "WRN";
            case AppDevLogger.LEVEL_ERROR:   return "ERR";
            case AppDevLogger.LEVEL_SUCCESS: return " OK";
            default: return "???";
        }
    }

    // ── ViewHolder ────────────────────────────────────────────────────────────

    static class VH extends RecyclerView.ViewHolder {
        TextView txtTime, txtTag, txtLevel, txtMessage, txtDetail;
        View     detailScroll;

        /**
         * Each child view is looked up once per holder, so rebinding a recycled row does not
         * repeat findViewById.
         */
        VH(@NonNull View v) {
            super(v);
            txtTime    = v.findViewById(R.id.txtTime);
            txtTag     = v.findViewById(R.id.txtTag);
            txtLevel   = v.findViewById(R.id.txtLevel);
            txtMessage = v.findViewById(R.id.txtMessage);
            txtDetail  = v.findViewById(R.id.txtDetail);
            detailScroll = v.findViewById(R.id.detailScroll);
        }
    }

    // ── RecyclerView.Adapter ──────────────────────────────────────────────────

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_log_entry, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH h, int position) {
        // position is relative to filtered, not allEntries, so filtered must be current before any
        // notify call.
        AppDevLogger.LogEntry e = filtered.get(position);

        h.txtTime.setText(e.time);
        // The tag is shown inside square brackets, e.g. tag "Net" appears as "[Net]".
        h.txtTag.setText("[" + e.tag + "]");
        h.txtLevel.setText(levelLabel(e.level));
        h.txtLevel.setTextColor(levelColor(e.level));
        h.txtMessage.setText(e.message);
        h.txtMessage.setTextColor(levelColor(e.level));

        // The detail text is set only when present, and the scroll container is hidden in both
        // branches, so a recycled row that was expanded for another entry comes back collapsed.
        if (e.detail != null && !e.detail.isEmpty()) {
            h.txtDetail.setText(e.detail);
            h.detailScroll.setVisibility(View.GONE);
        } else {
            h.detailScroll.setVisibility(View.GONE);
        }

        // Tap to toggle detail
        h.itemView.setOnClickListener(v -> {
            // The toggle reads the view's current visibility instead of stored state; an entry
            // without detail never expands.
            if (h.detailScroll.getVisibility() == View.VISIBLE) {
                h.detailScroll.setVisibility(View.GONE);
            } else if (e.detail != null && !e.detail.isEmpty()) {
                h.detailScroll.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public int getItemCount() { return filtered.size(); }

    // ── Public API ────────────────────────────────────────────────────────────

    public void setEntries(List<AppDevLogger.LogEntry> entries) {
        // The adapter keeps its own list, so later adds or removals on the caller's list do not
        // change what is shown.
        allEntries.clear();
        allEntries.addAll(entries);
        applyFilter();
    }

    public void addEntry(AppDevLogger.LogEntry e) {
        // The entry goes into allEntries whatever the filter, so a later setFilter can reveal it.
        allEntries.add(e);
        if (matchesFilter(e)) {
            filtered.add(e);
            // The match is appended last in filtered, so its index is size - 1; e.g. with 4 rows
            // shown, the new row is inserted at position 4.
            notifyItemInserted(filtered.size() - 1);
        }
    }

    public void setFilter(String text) {
        // Null becomes empty, which turns filtering off; e.g. "  Net " becomes "net" and matches
        // an entry tagged "Network".
        filterText = (text == null) ? "" : text.toLowerCase().trim();
        applyFilter();
    }

    private void applyFilter() {
        filtered.clear();
        for (AppDevLogger.LogEntry e : allEntries) {
            if (matchesFilter(e)) filtered.add(e);
        }
        // The whole list is refreshed because any subset of rows may have appeared or vanished.
        notifyDataSetChanged();
    }

    private boolean matchesFilter(AppDevLogger.LogEntry e) {
        // Each field is lowercased before the contains check, which makes matching
        // case-insensitive; message and tag are always searched, while detail is optional.
        if (TextUtils.isEmpty(filterText)) return true;
        return e.message.toLowerCase().contains(filterText)
                || e.tag.toLowerCase().contains(filterText)
                || (e.detail != null && e.detail.toLowerCase().contains(filterText));
    }
}
