package com.prileria.app.services;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;

import com.prileria.app.AppDevLogger;

/**
 * Accessibility service the user enables in system settings. AndroidBridge reports whether it
 * is enabled there and, through {@link #isServiceRunning()}, whether it is connected now.
 */
public class CallAccessibilityService extends AccessibilityService {
    private static final String TAG = "CallAccessibilitySvc";

    private static volatile boolean running = false;

    /** True from onServiceConnected until the service is unbound or destroyed. */
    public static boolean isServiceRunning() {
        return running;
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        running = true;
        Log.d(TAG, "Service connected");
        AppDevLogger.getInstance().i(TAG, "Accessibility service connected");
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // Nothing to do per event: the service only has to be connected.
    }

    @Override
    public void onInterrupt() {
        Log.d(TAG, "Service interrupted");
    }

    @Override
    public boolean onUnbind(Intent intent) {
        running = false;
        AppDevLogger.getInstance().i(TAG, "Accessibility service unbound");
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        running = false;
        super.onDestroy();
    }
}
