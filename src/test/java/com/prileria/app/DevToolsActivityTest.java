package com.prileria.app;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DevToolsActivityTest {
    @Test
    public void opensWithEntries() {
        AppDevLogger.getInstance().clear();
        AppDevLogger.getInstance().i("T", "hello");
        DevToolsActivity a = Robolectric.buildActivity(DevToolsActivity.class).setup().get();
        TextView count = a.findViewById(R.id.txtLogCount);
        assertEquals("1 entries", count.getText().toString());
    }
}
