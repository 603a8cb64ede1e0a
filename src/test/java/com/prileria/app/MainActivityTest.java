package com.prileria.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.prileria.app.bridges.AndroidBridge;
import com.prileria.app.helpers.DeepLinkRouter;
import com.prileria.app.settings.SettingsManager;
import com.prileria.app.testing.StandIn;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;
    private SettingsManager s;
    private String web;

    /** Resets the router, points the URLs at the stand-in. */
    public static String pointAtStandIn(SettingsManager s) throws Exception {
        // Clears DeepLinkRouter's static instance through reflection, so each test builds a fresh
        // router against the URLs set below.
        Field f = DeepLinkRouter.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        String url = StandIn.url();
        // Server, web and notification URLs all point at the one StandIn.url().
        s.setServerUrl(url);
        s.setWebUrl(url);
        s.setNotificationServiceUrl(url);
        return url;
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        s = SettingsManager.getInstance(app);
        web = pointAtStandIn(s);
    }

    private ActivityController<MainActivity> launch(String link) {
        Intent i = link == null ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        return Robolectric.buildActivity(MainActivity.class, i.setClass(app, MainActivity.class)).setup();
    }

    private static WebView webView(MainActivity a) { return a.findViewById(R.id.webView); }

    private static String opened(MainActivity a) {
        Intent next = shadowOf(a).getNextStartedActivity();
        return next == null ? null : next.getComponent().getShortClassName();
    }

    @Test
    public void launchAndDeepLinks() throws Exception {
        MainActivity a = launch(null).get();
        WebView w = webView(a);
        // A plain launch loads the web URL, with AndroidBridge registered and JavaScript and DOM
        // storage on.
        assertEquals(web, shadowOf(w).getLastLoadedUrl());
        assertTrue(shadowOf(w).getJavascriptInterface("AndroidBridge") instanceof AndroidBridge);
        assertTrue(w.getSettings().getJavaScriptEnabled() && w.getSettings().getDomStorageEnabled());

        String[] links = {"prileria://settings", "https://link.web.example/devtools", "prileria://sync"};
        String[] screens = {".SettingsActivity", ".DevToolsActivity", ".SyncActivity"};
        // Each link must resolve to MainActivity through the manifest, open its native screen, and
        // still load the web URL.
        for (int i = 0; i < links.length; i++) {
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(links[i]));
            assertEquals(MainActivity.class.getName(), app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
            a = launch(links[i]).get();
            assertEquals(screens[i], opened(a));
            assertEquals(web, shadowOf(webView(a)).getLastLoadedUrl());
        }
        // A link under the web URL is loaded in the WebView, and no native screen opens.
        a = launch(web + "/leads/7").get();
        assertEquals(web + "/leads/7", shadowOf(webView(a)).getLastLoadedUrl());
        assertNull(opened(a));

        ActivityController<MainActivity> c = launch(null);
        // A link delivered to the running activity is routed the same way.
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("prileria://sync")));
        assertEquals(".SyncActivity", opened(c.get()));
    }

    @Test
    public void floatingDevToolsFollowsSetting() {
        // The setting is read at launch and again on resume: enabled starts the service, and
        // disabled then pause and resume stops it.
        s.setDevToolsEnabled(true);
        ActivityController<MainActivity> c = launch(null);
        assertEquals(FloatingDevToolsService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        s.setDevToolsEnabled(false);
        c.pause().resume();
        assertEquals(FloatingDevToolsService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
