package com.prileria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.prileria.app.settings.SettingsManager;
import com.prileria.app.testing.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NotificationWebViewActivityTest {

    private static final String PAGE = "http://127.0.0.1:9/notifications/7";

    /**
     * Sets the shadow connectivity state. When going online it also calls onAvailable on every
     * registered NetworkCallback, because the activity reacts to that callback. Going offline only
     * changes the active network info, so it must happen before the activity is opened.
     */
    private static void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                online ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                online ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        if (online) {
            for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) {
                cb.onAvailable(ShadowNetwork.newInstance(1));
            }
        }
        // Drains the main looper so UI work posted by the callbacks runs before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Any of the three extras may be null. setup() drives the activity through create, start and
     * resume.
     */
    private static NotificationWebViewActivity open(String url, String title, String id) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), NotificationWebViewActivity.class)
                .putExtra(NotificationWebViewActivity.EXTRA_URL, url)
                .putExtra(NotificationWebViewActivity.EXTRA_TITLE, title)
                .putExtra(NotificationWebViewActivity.EXTRA_NOTIFICATION_ID, id);
        return Robolectric.buildActivity(NotificationWebViewActivity.class, i).setup().get();
    }


    @Test
    public void showsTitleLoadsUrlAndMarksTheNotificationRead() throws Exception {
        // A reader unique to this run, so the unread count covers only the notification posted
        // here and nothing from earlier runs on the same server.
        String reader = "reader" + System.nanoTime() + "@x";
        String sender = StandIn.login("sender@x");
        String id = StandIn.call("POST", "/api/notifications", sender,
                "{\"userId\":\"" + reader + "\",\"title\":\"Hi\",\"url\":\"" + PAGE + "\"}").getString("id");
        String jwt = StandIn.login(reader);
        SettingsManager settings = SettingsManager.getInstance(RuntimeEnvironment.getApplication());
        // The activity marks the notification read with this URL and JWT, so they must be set
        // before it opens.
        settings.setNotificationServiceUrl(StandIn.url());
        settings.setNotificationJwt(jwt);
        setOnline(true);

        NotificationWebViewActivity a = open(PAGE, "New lead assigned", id);
        assertEquals("New lead assigned", ((TextView) a.findViewById(R.id.notifToolbarTitle)).getText().toString());
        WebView web = a.findViewById(R.id.notifWebView);
        assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());
        // Marking read is asynchronous. Starting at 1 enters the loop, which polls for up to 100 ×
        // 50 ms = 5 s until the count reaches 0.
        int unread = 1;
        for (int i = 0; i < 100 && unread > 0; i++) {
            Thread.sleep(50);
            unread = StandIn.call("GET", "/api/notifications/unread-count", jwt, null).getInt("count");
        }
        assertEquals(0, unread);
    }

    @Test
    public void withoutUrlFinishesWithoutTitleSaysNotification() {
        setOnline(true);
        // A null URL makes the activity finish at once. A null title falls back to "Notification".
        assertTrue(open(null, "T", null).isFinishing());
        NotificationWebViewActivity a = open(PAGE, null, null);
        assertFalse(a.isFinishing());
        assertEquals("Notification", ((TextView) a.findViewById(R.id.notifToolbarTitle)).getText().toString());
    }

    @Test
    public void offlineOverlayRetryAndReconnect() {
        setOnline(false);
        NotificationWebViewActivity a = open(PAGE, "T", null);
        View overlay = a.findViewById(R.id.notifNoInternetView);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // Retrying while still offline keeps the overlay and only shows a toast.
        a.findViewById(R.id.notifBtnRetry).performClick();
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals("Still no internet connection…", ShadowToast.getTextOfLatestToast());

        // Going online fires onAvailable, which hides the overlay and loads the page with no extra
        // tap.
        setOnline(true);
        assertEquals(View.GONE, overlay.getVisibility());
        assertEquals(PAGE, shadowOf((WebView) a.findViewById(R.id.notifWebView)).getLastLoadedUrl());
    }

    @Test
    public void backGoesBackInHistoryElseHome() {
        setOnline(true);
        NotificationWebViewActivity a = open(PAGE, "T", null);
        WebView web = a.findViewById(R.id.notifWebView);
        // With history, back stays inside the WebView and starts nothing. Without it, back starts
        // MainActivity and finishes, and so does the toolbar back button.
        shadowOf(web).setCanGoBack(true);
        a.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertNull(shadowOf(a).getNextStartedActivity());

        shadowOf(web).setCanGoBack(false);
        a.onBackPressed();
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());

        NotificationWebViewActivity b = open(PAGE, "T", null);
        b.findViewById(R.id.notifBackBtn).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(b).getNextStartedActivity().getComponent().getClassName());
        assertTrue(b.isFinishing());
    }

    /**
     * A main-frame GET with a gesture, so shouldOverrideUrlLoading can be called directly.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void otherSchemesGoToAnOutsideAppHttpStaysInside() {
        setOnline(true);
        NotificationWebViewActivity a = open(PAGE, "T", null);
        WebView web = a.findViewById(R.id.notifWebView);
        // false means the WebView loads https itself. true for tel: means the activity handed it
        // on as an ACTION_VIEW intent.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request("https://web.example/x")));
        assertNull(shadowOf(a).getNextStartedActivity());
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request("tel:+15550100")));
        Intent out = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("tel:+15550100", out.getDataString());
    }
}
