package com.prileria.app;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LogEntryAdapterTest {

    @Test
    public void filterMatchesMessageTagOrDetailIgnoringCase() {
        LogEntryAdapter adapter = new LogEntryAdapter();
        adapter.setEntries(Arrays.asList(
                new AppDevLogger.LogEntry(0, 1, "Sync", "started", null),
                new AppDevLogger.LogEntry(1, 4, "Network", "GET /api", "Body: Upload OK"),
                new AppDevLogger.LogEntry(2, 1, "Call", "RINGING | +1555", null)));
        // Padding and case are ignored, and the tag "Sync" matches.
        adapter.setFilter("  SYNC ");
        assertEquals(1, adapter.getItemCount());
        // Matches only the detail "Body: Upload OK".
        adapter.setFilter("upload");
        assertEquals(1, adapter.getItemCount());
        // Added entries pass through the active filter: "uploaded" matches, "other" does not,
        // which gives 2.
        adapter.addEntry(new AppDevLogger.LogEntry(0, 1, "Up", "uploaded", null));
        adapter.addEntry(new AppDevLogger.LogEntry(0, 1, "X", "other", null));
        assertEquals(2, adapter.getItemCount());
        // A null filter shows all five entries.
        adapter.setFilter(null);
        assertEquals(5, adapter.getItemCount());
    }
}
