package com.prileria.app;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppDevLoggerTest {

    /**
     * A shared singleton, so each test clears it before counting.
     */
    private final AppDevLogger log = AppDevLogger.getInstance();

    @Test
    public void keepsTheNewest500Entries() {
        log.clear();
        // 505 writes against a 500 cap drop the oldest five, so the first kept is "m5".
        for (int i = 0; i < 505; i++) log.d("T", "m" + i);
        List<AppDevLogger.LogEntry> all = log.getAll();
        assertEquals(500, all.size());
        assertEquals("m5", all.get(0).message);
        assertEquals("m504", all.get(499).message);

        // A listener that removes itself while notified doesn't cost the next one its entry.
        AppDevLogger.OnNewEntryListener[] once = new AppDevLogger.OnNewEntryListener[1];
        List<String> seen = new java.util.ArrayList<>();
        // The one-element array lets the lambda refer to itself in order to remove itself.
        once[0] = e -> log.removeListener(once[0]);
        log.addListener(once[0]);
        log.addListener(e -> seen.add(e.message));
        log.d("T", "after");
        assertEquals(Arrays.asList("after"), seen);
    }

    @Test
    public void statusCodeMapsToLevel() {
        log.clear();
        // Statuses 204, 304, 503 and 0 are expected as success, info, error and info. The 401 and
        // the transport error follow as errors.
        for (int code : new int[] {204, 304, 503, 0}) log.network("GET", "u", code, null);
        log.networkFull("POST", "u", null, null, 401, null, null);
        log.networkError("GET", "u", "boom");
        // Sized for exactly the six network entries logged above.
        int[] levels = new int[6];
        List<AppDevLogger.LogEntry> all = log.getByType(AppDevLogger.TYPE_NETWORK);
        for (int i = 0; i < all.size(); i++) levels[i] = all.get(i).level;
        assertEquals(Arrays.toString(new int[] {AppDevLogger.LEVEL_SUCCESS, AppDevLogger.LEVEL_INFO,
                AppDevLogger.LEVEL_ERROR, AppDevLogger.LEVEL_INFO, AppDevLogger.LEVEL_ERROR,
                AppDevLogger.LEVEL_ERROR}), Arrays.toString(levels));
        assertEquals("POST u → 401", all.get(4).message);
    }
}
