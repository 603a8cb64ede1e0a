/*
 * Runs a foreground service that draws a draggable floating button over other apps and opens
 * DevToolsActivity when the button is tapped. On creation it creates the notification channel,
 * calls startForeground with a low-priority ongoing notification, then adds the overlay if overlay
 * permission is granted. The notification's Dismiss action sends ACTION_STOP back to this service,
 * which stops it, and onDestroy then removes the overlay. A single touch listener tells a tap from
 * a drag using a small movement threshold.
 */
package com.prileria.app;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.core.app.NotificationCompat;

/**
 * Floating Dev Tools button — shown as a draggable overlay.
 *
 * Requires SYSTEM_ALERT_WINDOW ("Draw over other apps") permission.
 * Tap the bubble to open DevToolsActivity.
 * The bubble can be dragged anywhere on screen.
 */
public class FloatingDevToolsService extends Service {

    /**
     * Fixed id of the foreground notification, used once in startForeground.
     */
    private static final int NOTIF_ID = 9901;
    private static final String CHANNEL_ID = "floating_dev_tools";

    private WindowManager windowManager;
    private View floatView;

    @Override
    public void onCreate() {
        super.onCreate();
        createNotificationChannel();
        // startForeground is called in onCreate, before the overlay is built, so the service
        // becomes foreground on every start, even when overlay permission is missing.
        startForeground(NOTIF_ID, buildNotification());
        showFloatingButton();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // "Dismiss" notification action
        if (intent != null && "ACTION_STOP".equals(intent.getAction())) {
            // ACTION_STOP comes from the notification's Dismiss action; the service stops itself
            // and asks not to be restarted.
            stopSelf();
            return START_NOT_STICKY;
        }
        // Every other start asks the system to recreate the service if it is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Without this removal the overlay view would stay attached to the WindowManager after the
        // service is gone.
        removeFloatingButton();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    // ── Floating button ───────────────────────────────────────────────────

    @SuppressLint("ClickableViewAccessibility")
    private void showFloatingButton() {
        // Without overlay permission the method returns before any view is made, leaving
        // windowManager and floatView null; the service then runs with only its notification.
        if (!canDrawOverlays()) return;

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        LayoutInflater inflater = LayoutInflater.from(this);
        floatView = inflater.inflate(R.layout.layout_floating_dev_btn, null);

        // API 26 and later need TYPE_APPLICATION_OVERLAY for windows drawn over other apps; older
        // versions use TYPE_PHONE.
        int layoutFlag = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;

        // The window is not focusable, so key input and the keyboard stay with the app underneath.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                layoutFlag,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        // With TOP|START gravity, x and y are pixel offsets from the top-left corner, so the
        // bubble begins 20 px from the left and 200 px from the top.
        params.gravity = Gravity.TOP | Gravity.START;
        params.x = 20;
        params.y = 200;

        windowManager.addView(floatView, params);

        // Drag + tap logic
        View btn = floatView.findViewById(R.id.btnFloat);
        // Single-element arrays act as mutable state the lambda can change, since captured locals
        // must be effectively final.
        final int[] init = new int[2];
        final float[] touch = new float[2];
        final boolean[] moved = new boolean[]{false};

        btn.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // ACTION_DOWN records the window's start position and the raw screen touch
                    // point that later moves are measured from.
                    init[0] = params.x;
                    init[1] = params.y;
                    touch[0] = event.getRawX();
                    touch[1] = event.getRawY();
                    moved[0] = false;
                    return true;

                case MotionEvent.ACTION_MOVE:
                    int dx = (int) (event.getRawX() - touch[0]);
                    int dy = (int) (event.getRawY() - touch[1]);
                    // Movement over 5 px on either axis marks the gesture as a drag; the flag is
                    // not cleared if the finger returns, so that gesture is no longer a tap.
                    if (Math.abs(dx) > 5 || Math.abs(dy) > 5) moved[0] = true;
                    // Example: start at (20,200), press at raw (100,300), move to (130,290);
                    // dx=30, dy=-10, and the window goes to (50,190).
                    params.x = init[0] + dx;
                    params.y = init[1] + dy;
                    // Errors from updating the layout are ignored, for instance when the view has
                    // already been removed.
                    try { windowManager.updateViewLayout(floatView, params); }
                    catch (Exception ignored) {}
                    return true;

                case MotionEvent.ACTION_UP:
                    // Only an up event with no drag counts as a tap; a drag ends without opening
                    // anything.
                    if (!moved[0]) {
                        // It was a tap — open Dev Tools
                        AppDevLogger.getInstance().i("FloatingBtn", "Floating dev button tapped");
                        Intent i = new Intent(this, DevToolsActivity.class);
                        // NEW_TASK is required to start an activity from a service context;
                        // SINGLE_TOP reuses the Dev Tools screen if it is already on top.
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(i);
                    }
                    return true;
            }
            return false;
        });
    }

    private void removeFloatingButton() {
        if (windowManager != null && floatView != null) {
            // Removal errors are ignored, and floatView is cleared so a second call does nothing.
            try { windowManager.removeView(floatView); } catch (Exception ignored) {}
            floatView = null;
        }
    }

    // ── Notification channel / foreground ────────────────────────────────

    private void createNotificationChannel() {
        // Channels exist only from API 26; minimum importance keeps the required foreground
        // notification quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel(
                    CHANNEL_ID, "Dev Tools Overlay",
                    NotificationManager.IMPORTANCE_MIN);
            ch.setDescription("Floating Dev Tools button");
            ch.setShowBadge(false);
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm != null) nm.createNotificationChannel(ch);
        }
    }

    private Notification buildNotification() {
        Intent stopIntent = new Intent(this, FloatingDevToolsService.class);
        stopIntent.setAction("ACTION_STOP");
        // The immutable PendingIntent starts this service again with ACTION_STOP, which
        // onStartCommand handles.
        PendingIntent stopPi = PendingIntent.getService(this, 0, stopIntent,
                PendingIntent.FLAG_IMMUTABLE);

        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("Dev Tools active")
                .setContentText("Tap 🛠 bubble to open App Dev Tools")
                .setSmallIcon(android.R.drawable.ic_menu_info_details)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setOngoing(true)
                .addAction(android.R.drawable.ic_delete, "Dismiss", stopPi)
                .build();
    }

    // ── Helpers ───────────────────────────────────────────────────────────

    private boolean canDrawOverlays() {
        return Settings.canDrawOverlays(this);
    }

    /**
     * Starts the floating service, as a foreground service on Android O and later.
     */
    public static void start(Context ctx) {
        Intent i = new Intent(ctx, FloatingDevToolsService.class);
        // From API 26 a service started this way must call startForeground soon after, which
        // onCreate does.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ctx.startForegroundService(i);
        } else {
            ctx.startService(i);
        }
    }

    /**
     * stopService leads to onDestroy, which removes the overlay.
     */
    public static void stop(Context ctx) {
        ctx.stopService(new Intent(ctx, FloatingDevToolsService.class));
    }
}
