package com.prileria.app.services;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class CallAccessibilityServiceTest {
    @Test
    public void runningWhileConnected() {
        ServiceController<CallAccessibilityService> c =
                Robolectric.buildService(CallAccessibilityService.class).create().bind();
        assertFalse(CallAccessibilityService.isServiceRunning());
        c.get().onServiceConnected();
        assertTrue(CallAccessibilityService.isServiceRunning());
        c.unbind();
        assertFalse(CallAccessibilityService.isServiceRunning());
    }
}
