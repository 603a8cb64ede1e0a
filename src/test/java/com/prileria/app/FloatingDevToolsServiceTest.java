package com.prileria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FloatingDevToolsServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private ServiceController<FloatingDevToolsService> startService() {
        // start() only issues the intent. The service is built from the captured intent so the
        // test drives its lifecycle.
        FloatingDevToolsService.start(app);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(FloatingDevToolsService.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildService(FloatingDevToolsService.class, started).create().startCommand(0, 1);
    }

    private List<View> overlayViews(FloatingDevToolsService service) {
        WindowManager wm = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    private static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void bubbleTapOpensDevToolsDragMovesItDismissStops() {
        // Overlay permission is set before the service starts, since that is when the bubble is
        // added.
        ShadowSettings.setCanDrawOverlays(true);
        ServiceController<FloatingDevToolsService> controller = startService();
        FloatingDevToolsService service = controller.get();
        List<View> views = overlayViews(service);
        assertEquals(1, views.size());
        View bubble = views.get(0).findViewById(R.id.btnFloat);

        // A one-pixel move still counts as a tap and opens DevToolsActivity.
        touch(bubble, MotionEvent.ACTION_DOWN, 100, 100);
        touch(bubble, MotionEvent.ACTION_UP, 101, 101);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(DevToolsActivity.class.getName(), opened.getComponent().getClassName());

        // The finger moves 60 right and 80 down. The bubble must end at x 80, y 280 and open
        // nothing.
        touch(bubble, MotionEvent.ACTION_DOWN, 100, 100);
        touch(bubble, MotionEvent.ACTION_MOVE, 160, 180);
        touch(bubble, MotionEvent.ACTION_UP, 160, 180);
        assertNull(shadowOf(app).getNextStartedActivity());
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) views.get(0).getLayoutParams();
        assertEquals(80, lp.x);
        assertEquals(280, lp.y);

        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals("Dismiss", n.actions[0].title.toString());
        // The Dismiss action's intent is delivered as a second start command, startId 2.
        Intent dismiss = shadowOf(n.actions[0].actionIntent).getSavedIntent();
        controller.withIntent(dismiss).startCommand(0, 2);
        assertTrue(shadowOf(service).isStoppedBySelf());
        // Destroying the service must also remove the overlay view.
        controller.destroy();
        assertTrue(overlayViews(service).isEmpty());
    }

    @Test
    public void withoutOverlayPermissionOnlyTheNotification() {
        // Without overlay permission, no view is added, but the foreground notification is still
        // posted.
        ShadowSettings.setCanDrawOverlays(false);
        FloatingDevToolsService service = startService().get();
        assertTrue(overlayViews(service).isEmpty());
        assertEquals("Dev Tools active", shadowOf(service).getLastForegroundNotification()
                .extras.getString(Notification.EXTRA_TITLE));
    }
}
